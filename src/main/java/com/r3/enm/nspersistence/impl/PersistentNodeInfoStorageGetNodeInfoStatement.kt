/*
 * Returns the signed node info of the stored entity keyed by the hash's string form, or null when
 * it is absent. Unlike the private network mapping read, a missing record does not throw here.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.SignedNodeInfo

class PersistentNodeInfoStorageGetNodeInfoStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> SignedNodeInfo? {
    override fun invoke(transaction: DatabaseTransaction): SignedNodeInfo? {
        return transaction.session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())?.signedNodeInfo
    }
}
