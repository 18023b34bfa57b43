/*
 * Provides the client side of the revocation protocol over a Netty socket. It wires a
 * RevocationProtocolClientDispatcher and an ordinal-based decoder into NSNettyClient. Each public
 * call builds one request message, sends it with writeAndRead and returns the reply as a promise.
 * The promise is cast to the matching response type. Ping support lets it be used wherever an
 * ENMServiceClient is expected.
 */
package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission
import com.r3.enm.servicesclients.ping.ENMServiceClient

import java.security.cert.X509CRL
import java.time.Instant

import net.sylarel.core.internal.uncheckedCast

/**
 * The ctx passed in is shared by the dispatcher, the log wrapper and this class. An incoming
 * ordinal outside RevocationProtocol.values() makes the decoder throw
 * ArrayIndexOutOfBoundsException.
 */
class RevocationServiceClient(remoteHost: String, remotePort: Int, config: SocketConfig, override val ctx: LoggingContext) : NSNettyClient(
        remoteHost,
        remotePort,
        RevocationProtocolClientDispatcher(ctx),
        // Decodes an incoming message using the protocol entry at the given ordinal
        { ordinal, buf -> RevocationProtocol.values()[ordinal].fromStream(buf) },
        NSNettyLogWrapper(ctx, "Revocation Client"),
        config), ENMServiceClient<RevocationPingResponse>, ENMLoggable {

    // The cast to the response type is unchecked, so a reply of another type only fails later,
    // when the promise's value is used as this type.
    fun crlRetrieval(issuer: String): NSSocketMessagePromise<CrlRetrievalResponseMessage> = uncheckedCast(writeAndRead(CrlRetrievalMessage(issuer)))
    fun approvedCertificateRevocationRequests(): NSSocketMessagePromise<ApprovedCertificateRevocationRequestsResponseMessage> = uncheckedCast(writeAndRead(ApprovedCertificateRevocationRequestsRetrievalMessage()))
    // Bundles the CRL, the signer and the revocation time into one submission payload, which is
    // sent together with the issuer.
    fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant): NSSocketMessagePromise<CrlSubmissionResponse> = uncheckedCast(writeAndRead(CrlSubmissionMessage(issuer, CertificateRevocationListSubmission(crl, signedBy, revokedAt))))
    // Sends a RevocationPingMessage, which has no fields, and fulfils the ENMServiceClient
    // contract with a RevocationPingResponse promise.
    override fun pingServer(): NSSocketMessagePromise<RevocationPingResponse> = uncheckedCast(writeAndRead(RevocationPingMessage()))
}
