/*
 * Removes a quarantined node info from the caller's transaction. The entity is found by the hash's
 * string form, then passed to delete under its entity class name.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity
import net.sylarel.core.crypto.SecureHash

class PersistentNodeInfoStorageDeleteQuarantinedNodeInfoStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> Unit {
    override fun invoke(transaction: DatabaseTransaction) {
        transaction.session.find(NodeInfoQuarantineEntity::class.java, nodeInfoHash.toString())
            .let { nodeInfoQuarantineEntity -> transaction.session.delete(NodeInfoQuarantineEntity::class.java.name, nodeInfoQuarantineEntity) }
    }

}
