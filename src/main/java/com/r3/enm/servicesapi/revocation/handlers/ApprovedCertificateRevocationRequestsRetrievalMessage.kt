/*
 * Request for the approved revocation requests; it has no body, so toStream writes nothing.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

class ApprovedCertificateRevocationRequestsRetrievalMessage() :
    NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.APPROVED_CRRS) {

    override fun toStream(b: ByteBuf) {

    }
}
