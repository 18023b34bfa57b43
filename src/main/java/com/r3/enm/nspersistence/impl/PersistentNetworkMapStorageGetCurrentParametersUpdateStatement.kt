/*
 * Looks up the one parameters update whose status is NEW or FLAG_DAY in the caller's transaction,
 * giving null when none is pending.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus

internal object PersistentNetworkMapStorageGetCurrentParametersUpdateStatement : (DatabaseTransaction) -> ParametersUpdateEntity? {
    override fun invoke(transaction: DatabaseTransaction): ParametersUpdateEntity? {
        val pendingUpdates = transaction.session.createQuery("from ${ParametersUpdateEntity::class.java.name} u where u.status in :statuses", ParametersUpdateEntity::class.java)
                .setParameterList("statuses", listOf(UpdateStatus.NEW, UpdateStatus.FLAG_DAY))
                .resultList

        return when {
            // Two or more pending rows break the one-pending-update rule, so this throws with the
            // rows listed instead of picking one.
            pendingUpdates.size > 1 -> throw IllegalStateException("More than one update found: $pendingUpdates")
            pendingUpdates.isEmpty() -> null
            else -> pendingUpdates.single()
        }
    }
}
