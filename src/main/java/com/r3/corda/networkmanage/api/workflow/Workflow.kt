package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.Request

/**
 * Contract for request life cycle handling.
 * Each workflow should have its unique request type @param R
 */
interface Workflow<S, R : Request> {

    /**
     * Creates request based on parameters provided.
     */
    fun createRequest(request: S): String

    /**
     * Retrieves a workflow request by given id.
     * @param requestId request identifier.
     *
     * @return workflow request details or null if the request with given id doesn't exist.
     */
    fun getWorkflowRequest(requestId: String): WorkflowRequest<R>?

    /**
     * Retrieves all approved workflow requests details.
     */
    fun getApprovedWorkflowRequests(): Collection<WorkflowRequest<R>>

    /**
     * Retrieves all new workflow requests details.
     */
    fun getNewWorkflowRequests(): Collection<WorkflowRequest<R>>
}
