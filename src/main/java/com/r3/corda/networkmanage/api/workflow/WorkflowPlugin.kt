package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.Request

/**
 * Contract for plugging in developer implemented workflow.
 */
interface WorkflowPlugin<R : Request> {

    /**
     * Creates ticket based on provided issue data.
     */
    fun createTicket(request: R)

    /**
     * Marks request as done e.g. certificate signed, revocation handled.
     *
     * @param request approved issue
     */
    fun markAsDone(request: R)

    /**
     * Retrieves request from developer specific CA ticketing tool based on request id.
     *
     * @return request details with current status or null if it doesn't exist.
     */
    fun getRequest(requestId: String): WorkflowPluginRequest?
}
