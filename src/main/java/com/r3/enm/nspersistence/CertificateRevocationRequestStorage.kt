package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest

/**
 * Revocation requests, each keyed by a generated request id.
 */
interface CertificateRevocationRequestStorage {
    /** Stores the request for the certificate it names and returns its id; the same certificate's pending request keeps its id. */
    fun saveRequest(request: net.sylarel.nodeapi.internal.network.CertificateRevocationRequest): String
    /**
     * Null when no request has this id.
     */
    fun getRequest(requestId: String): CertificateRevocationRequest?
}
