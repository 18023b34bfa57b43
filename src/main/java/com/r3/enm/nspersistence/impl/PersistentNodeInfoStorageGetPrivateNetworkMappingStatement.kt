/*
 * Reports which private network, if any, a stored node info belongs to. A missing node info throws
 * IllegalArgumentException, and a node with no network returns null.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import net.sylarel.core.crypto.SecureHash
import java.util.UUID

class PersistentNodeInfoStorageGetPrivateNetworkMappingStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> UUID? {
    override fun invoke(transaction: DatabaseTransaction): UUID? {
        val nodeInfoEntity = transaction.session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())
        require(nodeInfoEntity != null) { "Node info with hash $nodeInfoHash does not exist." }
        // The stored ID text is parsed back into a UUID, and UUID.fromString throws if that text
        // is malformed.
        return nodeInfoEntity.privateNetwork?.id?.let { UUID.fromString(it) }
    }
}
