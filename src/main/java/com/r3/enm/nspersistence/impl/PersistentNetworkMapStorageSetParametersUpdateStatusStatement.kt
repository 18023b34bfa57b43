/*
 * Sets a parameters update's status by merging a copy that carries the new status, so the entity
 * passed in keeps its old status.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus

internal class PersistentNetworkMapStorageSetParametersUpdateStatusStatement(private val update: ParametersUpdateEntity, private val newStatus: UpdateStatus) : (DatabaseTransaction) -> Any {
    override fun invoke(transaction: DatabaseTransaction): Any = transaction.session.merge(update.copy(status = newStatus))
}
