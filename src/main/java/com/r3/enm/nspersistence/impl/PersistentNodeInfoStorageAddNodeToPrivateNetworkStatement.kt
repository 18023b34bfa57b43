/*
 * Links an existing node info record to an existing private network inside the caller's
 * transaction, then writes a debug entry through the storage's ops logger. Both lookups must
 * succeed before anything is merged; a missing record makes require throw
 * IllegalArgumentException.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.PrivateNetworkEntity
import net.sylarel.core.crypto.SecureHash
import java.util.UUID

class PersistentNodeInfoStorageAddNodeToPrivateNetworkStatement(private val storage: PersistentNodeInfoStorage, private val nodeInfoHash: SecureHash, private val privateNetworkId: UUID) : (DatabaseTransaction) -> Unit {
    override fun invoke(transaction: DatabaseTransaction) {
        val nodeInfoEntity = transaction.session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())
        require(nodeInfoEntity != null) { "Node info with hash $nodeInfoHash does not exist." }
        // The network is looked up by the upper-case text form of the UUID.
        val privateNetworkEntity = transaction.session.find(PrivateNetworkEntity::class.java, privateNetworkId.toString().uppercase())
        require(privateNetworkEntity != null) { "Private network with ID $privateNetworkId does not exist." }
        // Merges a copy in which only privateNetwork differs, leaving the loaded entity untouched.
        transaction.session.merge(nodeInfoEntity.copy(privateNetwork = privateNetworkEntity))
        storage.opsLogger.debug(PersistentNodeInfoStorageAddNodeToPrivateNetworkLogMessage(privateNetworkEntity))
    }
}
