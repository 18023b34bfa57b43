/*
 * Fetches the most recently created network parameters row, signed or not, with a criteria query
 * in the caller's transaction.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import java.time.Instant

internal object PersistentNetworkMapStorageGetLatestNetworkParametersStatement : (DatabaseTransaction) -> NetworkParametersEntity? {
    override fun invoke(transaction: DatabaseTransaction): NetworkParametersEntity? {
        val builder = transaction.session.criteriaBuilder
        val query = builder.createQuery(NetworkParametersEntity::class.java)
        val root = query.from(NetworkParametersEntity::class.java)
        query.orderBy(builder.desc(root.get<Instant>("created")))
        // Ordering by created, newest first, and capping at one row makes uniqueResult give the
        // newest entity, or null on an empty table.
        return transaction.session.createQuery(query).setMaxResults(1).uniqueResult()
    }
}
