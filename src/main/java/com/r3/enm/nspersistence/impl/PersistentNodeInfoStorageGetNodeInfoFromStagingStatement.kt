/*
 * Returns the signed node info held in staging under the hash's string form, or null when no
 * staging record exists. Only the signed payload is handed back, not the entity.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoStagingEntity
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.SignedNodeInfo

class PersistentNodeInfoStorageGetNodeInfoFromStagingStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> SignedNodeInfo? {
    override fun invoke(transaction: DatabaseTransaction): SignedNodeInfo? =
            transaction.session.find(NodeInfoStagingEntity::class.java, nodeInfoHash.toString())?.signedNodeInfo
}
