/*
 * Adapts CsrWorkflow to the signer's repository: approved workflow entries become requests, and
 * issued paths go back through markAsDone.
 */
package com.r3.enm.nsrepository.local

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import java.security.cert.CertPath

/**
 * The identity manager's own issuance workflow, for the signer that runs inside it.
 */
class LocalCertificateSigningRequestRepository(private val workflow: CsrWorkflow) : CertificateSigningRequestRepository {
    /**
     * Keeps only each entry's request; the set drops requests that compare equal.
     */
    override fun retrieveApprovedRequests(): Set<CertificateSigningRequest> = workflow.getApprovedWorkflowRequests().map { it.request }.toSet()

    /**
     * Records the path and the signer against the request id in the workflow.
     */
    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) = workflow.markAsDone(requestId, certPath, signedBy)
}
