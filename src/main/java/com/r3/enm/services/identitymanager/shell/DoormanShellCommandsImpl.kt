package com.r3.enm.services.identitymanager.shell

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

/**
 * Implementation of [DoormanShellCommands] over the certificate signing workflow.
 */
class DoormanShellCommandsImpl(private val workflow: InternalCsrWorkflow,
                               // Function to shutdown the ENM service.
                               private val shutdownTask: () -> Unit) : DoormanShellCommands {

    /** One line per request: its id and the legal name it asks for. */
    override fun newRequests(): List<String> = workflow.getNewWorkflowRequests().map { "${it.request.requestId} ${it.request.legalName}" }

    /**
     * Requests of any status are returned, not only new ones.
     */
    override fun request(requestId: String): WorkflowRequest<CertificateSigningRequest>? = workflow.getWorkflowRequest(requestId)

    /**
     * Runs the task given at construction; this class holds nothing else to release.
     */
    override fun shutdown() { shutdownTask() }
}
