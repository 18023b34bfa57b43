/*
 * Declares the identity manager's shell view commands over the certificate signing workflow. The
 * annotations supply the description and example text that the shell shows for each command.
 */
package com.r3.enm.services.identitymanager.shell

import com.r3.corda.networkmanage.common.shell.Description
import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.shell.ViewCommand
import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest

/**
 * Shell command set for the identity manager's certificate signing workflow.
 */
interface DoormanShellCommands : NetworkManagementShellCommands {
    /**
     * The name under which this command set is reported to the shell.
     */
    override fun serviceName(): String = "IdentityManager"

    @ViewCommand
    @Description(
            description = "View the certificate signing requests that wait for approval",
            example = "view newRequests"
    )
    /**
     * One string per request that waits for approval; the list is empty when none wait.
     */
    fun newRequests(): List<String>

    @ViewCommand
    @Description(
            description = "View a certificate signing request and its status",
            example = "view request requestId: 6A1F2B3C4D5E6F708192A3B4C5D6E7F8"
    )
    /**
     * Returns null when no request has this id.
     */
    fun request(requestId: String): WorkflowRequest<CertificateSigningRequest>?
}
