package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest

/**
 * The workflow status of the stored requests of type [R].
 */
interface WorkflowStorage<R : Request> {
    /**
     * Every request with this status, or an empty set when there are none.
     */
    fun getRequestsByStatus(status: RequestStatus): Set<WorkflowRequest<R>>
    fun changeRequestStatus(requestId: String, status: RequestStatus)
    fun removeRequest(requestId: String)
    /** Starts the workflow of a stored request, with status NEW. */
    fun createRequest(requestId: String)
    /**
     * Null when the request has no workflow entry.
     */
    fun getRequest(requestId: String): WorkflowRequest<R>?
}
