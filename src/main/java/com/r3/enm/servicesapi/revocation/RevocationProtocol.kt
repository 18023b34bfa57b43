/*
 * Maps each revocation message kind to the function that decodes its payload from a Netty buffer.
 * A reader picks the constant for an incoming message and calls its fromStream on the received
 * bytes to build the matching NSSocketMessage.
 */
package com.r3.enm.servicesapi.revocation

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse

import io.netty.buffer.ByteBuf

enum class RevocationProtocol(val fromStream: (b: ByteBuf) -> NSSocketMessage<*>) {
    CRL_RETRIEVE( { b -> CrlRetrievalMessage.fromStream(b) }),
    CRL_RETRIEVE_RESPONSE( { b -> CrlRetrievalResponseMessage.fromStream(b) }),
    CRL_SUBMIT( { b -> CrlSubmissionMessage.fromStream(b) }),
    CRL_SUBMIT_RESPONSE( { b -> CrlSubmissionResponse.fromStream(b) }),
    /**
     * This request has no payload, so the buffer is not read and a new empty message is returned.
     */
    APPROVED_CRRS( { ApprovedCertificateRevocationRequestsRetrievalMessage() }),
    APPROVED_CRRS_RESPONSE( { b -> ApprovedCertificateRevocationRequestsResponseMessage.fromStream(b) }),
    /**
     * Like APPROVED_CRRS, the ping request reads nothing from the buffer.
     */
    PING({  RevocationPingMessage() }),
    PING_RESPONSE({ b -> RevocationPingResponse.fromStream(b) });
}
