package com.r3.enm.nsrepository

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest

/**
 * Where a signer finds the approved certificate revocation requests.
 */
interface CertificateRevocationRequestRepository {
    /**
     * A set, so each approved request appears once per call.
     */
    fun getApprovedRevocationRequests(): Set<CertificateRevocationRequest>
}
