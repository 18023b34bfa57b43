/*
 * Sets up the Netty channel handler used by the revocation client. It passes a name, a log wrapper
 * and the four revocation response message classes to the shared client dispatcher base. It also
 * exposes its logging context through ENMLoggable, so both the log wrapper and the logging
 * interface use the same context.
 */
package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.corewrapper.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse

import io.netty.channel.ChannelHandler

/**
 * Marked Sharable, so Netty allows one instance in more than one channel pipeline; any state it
 * keeps must cope with that. The classes passed in are the responses this client handles: CRL
 * retrieval, approved revocation requests, CRL submission and ping.
 */
@ChannelHandler.Sharable
class RevocationProtocolClientDispatcher(override val ctx: LoggingContext) : AbstractNSNettyClientDispatcher<NSSocketMessage<RevocationProtocol>>("revocation client dispatcher", NSNettyLogWrapper(ctx, "Revocation Client"),
                CrlRetrievalResponseMessage::class.java,
                ApprovedCertificateRevocationRequestsResponseMessage::class.java,
                CrlSubmissionResponse::class.java,
                RevocationPingResponse::class.java), ENMLoggable
