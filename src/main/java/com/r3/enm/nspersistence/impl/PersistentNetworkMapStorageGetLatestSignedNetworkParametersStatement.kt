/*
 * Returns the newest network parameters row that has both a certificate and a signature, or null
 * if no row has both.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity

internal object PersistentNetworkMapStorageGetLatestSignedNetworkParametersStatement : (DatabaseTransaction) -> NetworkParametersEntity? {
    override fun invoke(transaction: DatabaseTransaction): NetworkParametersEntity? {
        val latestSignedParameters = transaction.session.createQuery("from ${NetworkParametersEntity::class.java.name} p where p.certificate is not null and p.signature is not null order by p.created desc", NetworkParametersEntity::class.java)
                .resultList
        // The query loads every signed row, newest first, and only the first one is kept.
        return latestSignedParameters.firstOrNull()
    }
}
