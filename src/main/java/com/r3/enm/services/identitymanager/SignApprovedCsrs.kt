/*
 * A signing pass that can be passed as a no-argument task: it logs how many approved requests the
 * workflow holds, then has the signer issue their certificates.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.signer.CertificateSigningRequestSigner
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

/**
 * One signing pass: issues the certificates of the workflow's approved requests.
 */
internal class SignApprovedCsrs(private val csrSigner: CertificateSigningRequestSigner,
                                private val service: IMService,
                                private val workflow: InternalCsrWorkflow) : () -> Unit {
    override fun invoke() {
        // The count is read before the signer runs, so it is the number waiting at that moment,
        // not a confirmed number signed.
        service.devLogger.debug("Signing ${workflow.getApprovedWorkflowRequests().size} approved certificate signing request(s)")
        csrSigner.signCertificateSigningRequests()
    }
}
