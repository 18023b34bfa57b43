package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.nodeapi.internal.NodeInfoAndSigned
import net.sylarel.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey
import java.util.UUID

/**
 * Node infos: published (in the public or a private network), waiting in staging for their
 * network, or held in quarantine.
 */
interface NodeInfoStorage {
    /**
     * A published node info by hash, or null when the hash is unknown.
     */
    fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo?
    fun isCurrentNodeInfo(nodeInfoHash: SecureHash): Boolean
    /**
     * Looks in staging only.
     */
    fun getNodeInfoFromStaging(nodeInfoHash: SecureHash): SignedNodeInfo?
    fun getNodeInfoFromQuarantine(nodeInfoHash: SecureHash): NodeInfoQuarantineEntity?
    fun getNodeInfosFromStaging(): List<SignedNodeInfo>
    /**
     * Node infos that putNodeInfoToQuarantine moved out of staging.
     */
    val nodeInfosFromQuarantine: List<NodeInfoQuarantineEntity>

    /** The private network of a published node info, null for the public network; it must exist. */
    fun getPrivateNetworkMapping(nodeInfoHash: SecureHash): UUID?

    /** Publishes the node info in a private network, or the public one when privateNetworkId is null, replacing the node's earlier ones. */
    fun putNodeInfo(nodeInfoAndSigned: NodeInfoAndSigned, privateNetworkId: UUID?)
    /**
     * Holds the node info in staging until publishNodeInfoFromStaging or putNodeInfoToQuarantine
     * moves it on.
     */
    fun putNodeInfoToStaging(nodeInfoAndSigned: NodeInfoAndSigned)

    /** Moves a node info from staging to quarantine. */
    fun putNodeInfoToQuarantine(nodeInfoHash: SecureHash, reason: String)

    /** Moves a node info from staging to the given network. */
    fun publishNodeInfoFromStaging(nodeInfoHash: SecureHash, privateNetworkId: UUID?)
    /**
     * Removes a node info held in quarantine.
     */
    fun deleteQuarantinedNodeInfo(nodeInfoHash: SecureHash)

    /** Moves the current node info of this legal name into a private network, or the public one; throws IllegalArgumentException when there is none. */
    fun addNodeToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID? = null)
    /**
     * The parameters update accepted by the node of this node info, or null when it has accepted
     * none.
     */
    fun getAcceptedParametersUpdate(nodeInfoHash: SecureHash): ParametersUpdateEntity?
    fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash)
}
