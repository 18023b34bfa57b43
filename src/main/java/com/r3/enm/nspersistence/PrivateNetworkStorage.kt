/*
 * Declares the network map's view of private networks: lookup by id, creation that returns the new
 * network, and a list of every stored private network entity.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import com.r3.enm.nspersistence.networkmap.PrivateNetworkEntity
import java.util.UUID

/**
 * The network map's private networks.
 */
interface PrivateNetworkStorage {
    fun getPrivateNetwork(id: UUID): PrivateNetwork?
    fun createPrivateNetwork(id: UUID, name: String, allowAutoEnrollment: Boolean): PrivateNetwork
    fun getPrivateNetworks(): List<PrivateNetworkEntity>
}
