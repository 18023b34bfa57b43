/*
 * Fetches a quarantined node info entity by the string form of its hash within the caller's
 * transaction. It returns null when no record has that key.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity
import net.sylarel.core.crypto.SecureHash

class PersistentNodeInfoStorageGetNodeInfoFromQuarantineStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> NodeInfoQuarantineEntity? {
    override fun invoke(transaction: DatabaseTransaction): NodeInfoQuarantineEntity? {
        return transaction.session.find(NodeInfoQuarantineEntity::class.java, nodeInfoHash.toString())
    }
}
