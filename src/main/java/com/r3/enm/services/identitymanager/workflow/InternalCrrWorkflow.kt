/*
 * Connects certificate revocation requests to the workflow framework. createRequest stores the raw
 * request in crrStorage and then registers the returned id in workflowStorage, so the same id keys
 * both stores. getWorkflowRequest prefers the plugin's status and modifier when the plugin knows
 * the id. It falls back to workflowStorage when the plugin does not. The NEW and APPROVED listings
 * and markAsDone read and write workflowStorage only.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.WorkflowStorage

class InternalCrrWorkflow(
        private val workflowStorage: WorkflowStorage<CertificateRevocationRequest>,
        private val crrStorage: CertificateRevocationRequestStorage,
        private val plugin: WorkflowPlugin<CertificateRevocationRequest>,
        override val ctx: LoggingContext) : WorkflowProcessor<CertificateRevocationRequest>(workflowStorage, plugin, ctx), CrrWorkflow {

    override fun createRequest(request: net.sylarel.nodeapi.internal.network.CertificateRevocationRequest): String {
        val requestId = crrStorage.saveRequest(request)
        // A workflow entry is created only when none exists for this id, so an id that was already
        // registered keeps its current status.
        if (workflowStorage.getRequest(requestId) == null) workflowStorage.createRequest(requestId)
        return requestId
    }

    override fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateRevocationRequest>? {
        // If the plugin has no record, the workflow storage record is returned as is, which may be
        // null.
        val pluginRequest = plugin.getRequest(requestId)
                ?: return workflowStorage.getRequest(requestId)
        return try {
            val rawRequest = crrStorage.getRequest(requestId)
                    ?: throw IllegalStateException("Request with ID=$requestId does not exist in the CSR database, however it exists in the workflow plugin")
            // The stored raw request is combined with the plugin's status and rejection data, and
            // the modifier falls back to "Unknown" when the plugin gives none.
            WorkflowRequest(rawRequest, pluginRequest.status, pluginRequest.modifiedBy
                    ?: "Unknown", pluginRequest.rejectionData)
        } catch (e: IllegalStateException) {
            // The missing-row exception is logged and turned into null, so callers see an
            // inconsistent request as absent.
            opsLogger.error(e.message)
            null
        }
    }

    override fun getApprovedWorkflowRequests(): Collection<WorkflowRequest<CertificateRevocationRequest>> {
        return workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)
    }

    override fun getNewWorkflowRequests(): Collection<WorkflowRequest<CertificateRevocationRequest>> {
        return workflowStorage.getRequestsByStatus(RequestStatus.NEW)
    }

    override fun markAsDone(requestId: String, signedBy: String) {
        workflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
    }
}
