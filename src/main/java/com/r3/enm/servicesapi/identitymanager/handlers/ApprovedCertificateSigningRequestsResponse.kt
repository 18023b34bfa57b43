/*
 * Socket response carrying the approved signing requests and an optional error, written in a fixed
 * field order.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * The approved requests, or an error and no requests.
 */
class ApprovedCertificateSigningRequestsResponse(val requests: Set<CertificateSigningRequest>, val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.APPROVED_CERTIFICATE_SIGNING_REQUESTS_RESPONSE) {
    /**
     * The order, requests then error, must match fromStream.
     */
    override fun toStream(b: ByteBuf) {
        b.writeSerialized(requests)
        b.writeNullableString(errorMessage)
    }

    companion object {
        /**
         * Reads the fields in the same order as toStream writes them.
         */
        fun fromStream(b: ByteBuf) = ApprovedCertificateSigningRequestsResponse(b.readSerialized(), b.readNullableString())
    }
}
