package com.r3.enm.nsrepository

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import java.security.cert.CertPath

/**
 * Where a signer finds the approved certificate signing requests and hands back their certificates.
 */
interface CertificateSigningRequestRepository {
    fun retrieveApprovedRequests(): Set<CertificateSigningRequest>
    /**
     * Hands back the issued path for a request by its id, together with who signed it.
     */
    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String)
}
