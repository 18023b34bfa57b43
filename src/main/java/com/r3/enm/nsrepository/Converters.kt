/*
 * Turns stored network maps, parameters and updates into the payload types. Signatures are
 * dropped, but whether the parameters are signed is kept.
 */
package com.r3.enm.nsrepository

import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.NetworkParametersData
import com.r3.enm.servicesapi.networkmap.payload.ParametersUpdateData

// The stored forms as the socket protocol sends them.

fun NetworkMaps.toNetworkMapsData() = NetworkMapsData(publicNetworkMap?.networkMap, privateNetworkMap.mapValues { it.value.networkMap })

/**
 * Reads networkParameters, so the stored bytes are deserialized on each call.
 */
fun NetworkParametersEntity.toNetworkParametersData() = NetworkParametersData(networkParameters, hash, isSigned())

/**
 * Sends the database id and status next to the ParametersUpdate, which holds only the hash,
 * description and deadline.
 */
fun ParametersUpdateEntity.toParametersUpdateData() = ParametersUpdateData(id, toParametersUpdate(), status)
