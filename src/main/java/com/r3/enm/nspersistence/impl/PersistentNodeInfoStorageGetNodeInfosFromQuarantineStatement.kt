/*
 * Loads every quarantined node info entity with an unfiltered query on the entity name. A single
 * stateless object serves all callers, and an empty table gives an empty list.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity

object PersistentNodeInfoStorageGetNodeInfosFromQuarantineStatement : (DatabaseTransaction) -> List<NodeInfoQuarantineEntity> {
    override fun invoke(transaction: DatabaseTransaction): List<NodeInfoQuarantineEntity> {
        return transaction.session
            .createQuery("from " + NodeInfoQuarantineEntity::class.java.name, NodeInfoQuarantineEntity::class.java).resultList
    }
}
