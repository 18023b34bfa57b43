/*
 * Handles each decoded revocation protocol message from a server channel and writes a reply back
 * to the sender. CRL retrieval reads the stored list for the requested issuer. Approved-request
 * retrieval collects the revocation requests the CRR workflow has approved. CRL submission saves a
 * signed list and then marks as done the approved requests that the list revokes. A ping answers
 * with the current time. The storage and workflow objects are shared by every channel this
 * dispatcher serves.
 */
package com.r3.enm.services.identitymanager.protocol.revocation

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant

/**
 * Sharable lets Netty add this one instance to many channel pipelines; it keeps only the
 * references passed to its constructor and no per-channel fields.
 */
@ChannelHandler.Sharable
class RevocationProtocolServerDispatcher(
        private val crlStorage: CertificateRevocationListStorage,
        private val crrWorkflow: CrrWorkflow,
        override val ctx: LoggingContext
) : NSNettyServerDispatcher<NSSocketMessage<RevocationProtocol>>("Revocation Server Dispatcher", NSNettyLogWrapper(ctx, "Revocation Server")), ENMLoggable {

    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<RevocationProtocol>?) {
        // A null message is dropped without a reply.
        if (msg == null) return
        try {
            when (msg) {
                is CrlRetrievalMessage -> {
                    logger.debug { "Handle CRL Retrieve - nsMessage:" + msg.id }
                    val crl = crlStorage.getCertificateRevocationList(msg.issuer)
                    reply(ctx, msg, CrlRetrievalResponseMessage(crl))
                }
                is ApprovedCertificateRevocationRequestsRetrievalMessage -> {
                    logger.debug { "Handle approved CRRs retrieval message - nsMessage:" + msg.id }
                    // Each approved workflow request is cast to CertificateRevocationRequest; any
                    // other request type throws, the outer catch logs it, and the client gets no
                    // reply. toSet drops equal duplicates.
                    val requests: Set<CertificateRevocationRequest> = crrWorkflow.getApprovedWorkflowRequests().map {
                        it.request as CertificateRevocationRequest
                    }.toSet()
                    reply(ctx, msg, ApprovedCertificateRevocationRequestsResponseMessage(requests))
                }
                is CrlSubmissionMessage -> {
                    logger.debug { "Handle CRL Submission - nsMessage:" + msg.id }
                    // Stays null on success; the response carries either null or the exception's
                    // message, so the client can tell whether the submission failed.
                    var errorMessage: String? = null
                    try {
                        val submission = msg.submission
                        // Saving comes before marking requests as done, so if marking then throws,
                        // the saved list stays stored and the client still receives the error
                        // message.
                        crlStorage.saveCertificateRevocationList(submission.list, msg.issuer, submission.signer, submission.revocationTime)
                        // The approved requests that the saved list now holds are done.
                        crrWorkflow.getApprovedWorkflowRequests().filter { submission.list.getRevokedCertificate(it.request.certificateSerialNumber) != null }
                                .forEach { crrWorkflow.markAsDone(it.request.requestId, submission.signer) }
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst submitting signed CRL network: $errorMessage")
                    }
                    reply(ctx, msg, CrlSubmissionResponse(errorMessage))
                }
                is RevocationPingMessage -> {
                    // The ping reply carries the server clock's instant at the moment the message
                    // is handled.
                    val instant = Instant.now()
                    reply(ctx, msg, RevocationPingResponse(instant))
                }
                else -> {
                    // Unrecognised message types are logged with their protocol ordinal and get no
                    // reply.
                    logger.error("Unknown message type:" + msg.protocol.ordinal + " - nsMessage:" + msg.id)
                }
            }
        } catch (e: Exception) {
            // Any failure not caught inside the submission branch, including one thrown while
            // replying, is only logged here, and the sender gets no response.
            logger.error("Error while handling socket client message $msg: ${e.message}")
        }
    }

}
