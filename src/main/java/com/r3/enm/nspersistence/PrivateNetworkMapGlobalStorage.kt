package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import net.sylarel.core.identity.CordaX500Name
import java.util.UUID

/**
 * The identity manager's private networks and which legal identity belongs to which.
 */
interface PrivateNetworkMapGlobalStorage {
    /**
     * Null when no private network has this id. createPrivateNetwork adds a network under an id
     * the caller chooses.
     */
    fun getPrivateNetwork(id: UUID): PrivateNetwork?
    fun createPrivateNetwork(id: UUID, name: String, allowAutoEnrollment: Boolean)
    /** Puts the legal identity in a private network, or the public one when privateNetworkId is null. */
    fun addLegalIdentityToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?)
}
