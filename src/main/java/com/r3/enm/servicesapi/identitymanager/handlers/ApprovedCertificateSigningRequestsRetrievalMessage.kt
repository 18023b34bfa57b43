package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * Asks for the approved certificate signing requests; it has no body.
 */
class ApprovedCertificateSigningRequestsRetrievalMessage : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.APPROVED_CERTIFICATE_SIGNING_REQUESTS) {
    /**
     * Nothing is written, because the protocol type alone identifies this request.
     */
    override fun toStream(b: ByteBuf) {}
}
