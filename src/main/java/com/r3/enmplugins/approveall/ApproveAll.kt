/*
 * Workflow plugin that approves every request as soon as a ticket is created. It keeps two
 * concurrent maps keyed by request id: approved and done. markAsDone moves an entry from approved
 * to done with status DONE. getRequest looks in approved first and then in done. For example,
 * after createTicket("a") the status is APPROVED, and after markAsDone("a") it is DONE.
 */
package com.r3.enmplugins.approveall

import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowPluginRequest
import com.r3.enmplugins.PluginLogger

import java.util.concurrent.ConcurrentHashMap

class ApproveAll<R : Request>(val logger: PluginLogger) : WorkflowPlugin<R> {
    private val done: MutableMap<String, WorkflowPluginRequest?> = ConcurrentHashMap()
    private val approved : MutableMap<String, WorkflowPluginRequest> = ConcurrentHashMap()
    override fun createTicket(request: R) {
        logger.debug { "create CSR, id: ${request.requestId}" }
        val requestId = request.requestId
        // A second ticket for the same id replaces the existing entry, so an id that was already
        // moved to done also reappears as APPROVED.
        approved[requestId] = WorkflowPluginRequest(requestId, RequestStatus.APPROVED, "Auto-Approved")
    }
    override fun markAsDone(request: R) {
        logger.debug { "Auto approve CSR, id: ${request.requestId}" }
        val requestId = request.requestId
        // Calling this for an id that was never ticketed, or that is already done, leaves both
        // maps unchanged.
        approved[requestId]?.let {
            val done = it.copy(status = RequestStatus.DONE)
            approved.remove(requestId)
            done
        }?.let { done[requestId] = it }
    }
    override fun getRequest(requestId: String): WorkflowPluginRequest? {
        logger.trace { "getRequest: $requestId" }
        // Returns null if the id is in neither map.
        return approved[requestId] ?: done[requestId]
    }
}
