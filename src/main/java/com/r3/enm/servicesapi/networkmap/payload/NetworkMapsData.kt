/*
 * Serializable pair of an optional public network map and private network maps keyed by string.
 */
package com.r3.enm.servicesapi.networkmap.payload

import net.sylarel.core.serialization.CordaSerializable
import net.sylarel.nodeapi.internal.network.NetworkMap

@CordaSerializable
data class NetworkMapsData(val publicNetworkMap: NetworkMap?, val privateNetworkMaps: Map<String, NetworkMap>)
