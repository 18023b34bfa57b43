/*
 * Lists the signed node infos of all staging records using an unfiltered query, and drops the
 * entity wrapper. The query sets no ordering, so the order of the list is not defined.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NodeInfoStagingEntity
import net.sylarel.nodeapi.internal.SignedNodeInfo

object PersistentNodeInfoStorageGetNodeInfosFromStagingStatement : (DatabaseTransaction) -> List<SignedNodeInfo> {
        override fun invoke(transaction: DatabaseTransaction): List<SignedNodeInfo> {
            return transaction.session
                .createQuery("from " + NodeInfoStagingEntity::class.java.name, NodeInfoStagingEntity::class.java).resultList
                .map { it.signedNodeInfo }
        }
    }
