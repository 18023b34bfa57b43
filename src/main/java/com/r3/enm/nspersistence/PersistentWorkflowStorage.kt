/*
 * Holds the persistence logic shared by the workflow storages. Subclasses supply entityClass
 * together with their own create and get operations. Each method opens its own database
 * transaction. A status query selects all entities of entityClass with a matching status and
 * returns them as a set of WorkflowRequest. Status changes and removals look the entity up by id
 * and silently do nothing when it does not exist.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.nspersistence.doorman.WorkflowRequestEntity

abstract class PersistentWorkflowStorage<R : Request>(private val database: CordaPersistence)
    : WorkflowStorage<R> {

    /**
     * The subclass's workflow entity type, which every query in this class runs against.
     */
    abstract val entityClass: Class<out WorkflowRequestEntity<R>>

    override fun getRequestsByStatus(status: RequestStatus): Set<WorkflowRequest<R>> {
        return database.transaction {
            session
                    .criteriaBuilder
                    .let {
                        val criteria = it.createQuery(entityClass)
                        val root = criteria.from(entityClass)
                        val query = criteria.where(
                                it.equal(root.get<RequestStatus>("status"), status)
                        )
                        // The let block yields the typed query, whose results are then mapped and
                        // collected into a set.
                        session.createQuery(query)
                    }
                    .resultList
                    .map { it.toWorkflowRequest() }
                    .toSet()
        }
    }

    override fun changeRequestStatus(requestId: String, status: RequestStatus) {
        database.transaction {
            // The entity returned by copyWithStatus is merged into the session; an unknown
            // requestId is a silent no-op.
            session.find(entityClass, requestId)?.copyWithStatus(status)?.apply { session.merge(this) }
        }
    }

    override fun removeRequest(requestId: String) {
        database.transaction {
            // Deletes only when a row is found, so removing an unknown id neither fails nor
            // throws.
            session.find(entityClass, requestId)?.apply { session.delete(this) }
        }
    }
}
