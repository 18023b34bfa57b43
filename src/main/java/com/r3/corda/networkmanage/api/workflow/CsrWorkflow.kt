/*
 * Signing-request workflow that takes a submission, tracks it as a model signing request, and on
 * completion records the issued certificate path and signer.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestSubmission
import java.security.cert.CertPath
import net.sylarel.core.crypto.SecureHash

interface CsrWorkflow : Workflow<CertificateSigningRequestSubmission, CertificateSigningRequest> {
    fun markAsDone(requestId: String, certPath: CertPath, signedBy: String)
    /**
     * Looks a request up by public key hash rather than request id.
     */
    fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest?
}
