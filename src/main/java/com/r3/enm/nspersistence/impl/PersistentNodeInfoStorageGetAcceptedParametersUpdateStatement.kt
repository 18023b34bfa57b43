/*
 * Reads the parameters update that a stored node info has accepted, looked up by the hash's string
 * form. A missing node info and a node with no accepted update both give null.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import net.sylarel.core.crypto.SecureHash

class PersistentNodeInfoStorageGetAcceptedParametersUpdateStatement(private val nodeInfoHash: SecureHash) : (DatabaseTransaction) -> ParametersUpdateEntity? {
    override fun invoke(transaction: DatabaseTransaction): ParametersUpdateEntity?
            = transaction.session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())?.acceptedParametersUpdate
}
