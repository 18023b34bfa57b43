/*
 * Receives identity-manager protocol messages from Netty, sends each one by its concrete type to
 * either the private network storage or the CSR workflow, and replies with a matching response
 * object. Each handled request catches its own exceptions and returns them as an error string in
 * the reply, so a storage or workflow failure is never thrown out of channelRead0. The class is
 * marked Sharable and keeps no per-channel state, only its two collaborators and the logging
 * context, so one instance can serve many channels. Unknown message types are only logged and get
 * no reply.
 */
package com.r3.enm.services.identitymanager.protocol.issuance

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.PrivateNetworkMapGlobalStorage
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsRetrievalMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

import java.time.Instant

/**
 * Handles all incoming [IdentityManagerProtocol] message requests
 */
@ChannelHandler.Sharable
class DoormanProtocolServerDispatcher(private val privateNetworkMapStorage: PrivateNetworkMapGlobalStorage,
                                      private val csrWorkflow: CsrWorkflow,
                                      override val ctx: LoggingContext) :
        NSNettyServerDispatcher<NSSocketMessage<IdentityManagerProtocol>>(name = "Doorman Server Dispatcher", logger = NSNettyLogWrapper(ctx, "Doorman Server")), ENMLoggable {
    /**
     * The ctx parameter hides the class's LoggingContext field. Inside this method, ctx is the
     * Netty channel context that reply() uses.
     */
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<IdentityManagerProtocol>?) {
        // A null message is dropped without a reply.
        if (msg == null) return
        when (msg) {
            is NewPrivateNetworkMessage -> {
                logger.info("Handling New Private Network Submission- nsMessage:${msg.id}, networkId:${msg.networkId}")

                // The try works as an expression: null on success, or the exception's message on
                // failure. That value goes straight into the response.
                val error = try {
                    privateNetworkMapStorage.createPrivateNetwork(msg.networkId, msg.networkName, msg.autoEnrol)
                    null
                } catch (e: Exception) {
                    logger.error("Exception whilst submitting new private network: ${e.message}")
                    e.message
                }

                reply(ctx, msg, NewPrivateNetworkResponse(error))
            }
            is RetrievePrivateNetworkMappingMessage -> {
                logger.info("Handling Private Network Mapping Retrieve Request - nsMessage:${msg.id}, publicKeyHash:${msg.publicKeyHash}")

                // Declared outside the try so the response can still be built when the lookup
                // fails or finds nothing.
                var csr: CertificateSigningRequest? = null
                val error = try {
                    csr = csrWorkflow.getRequest(msg.publicKeyHash)
                    // A missing CSR is reported as an error, not thrown. For example, an unknown
                    // hash gives the error "Could not find CSR for public key <hash>." and a null
                    // private network in the reply.
                    if (csr == null) "Could not find CSR for public key ${msg.publicKeyHash}." else null
                } catch (e: Exception) {
                    "Error while retrieving CSR for public key ${msg.publicKeyHash}: ${e.message}"
                }
                // Logs both the not-found case and the exception case.
                error?.let { logger.error(it) }

                // The private network is null whenever no CSR was obtained.
                reply(ctx, msg, RetrievePrivateNetworkMappingResponse(msg.publicKeyHash, csr?.privateNetwork, error))
            }
            is AddNodeToPrivateNetworkMessage -> {
                // A null networkId stands for the public network, both in these log lines and when
                // it is passed to storage.
                logger.info("Handling add node to private network request - nsMessage:${msg.id}, " +
                        "identity:${msg.identity}, " +
                        "networkId:${msg.networkId ?: "public network"}")

                val error = try {
                    privateNetworkMapStorage.addLegalIdentityToPrivateNetwork(msg.identity, msg.networkId)
                    null
                } catch (e: Exception) {
                    logger.error("Exception whilst adding node ${msg.identity} to ${msg.networkId?.let { "private network $it" } ?: "public network"}: ${e.message}")
                    e.message
                }
                reply(ctx, msg, AddNodeToPrivateNetworkResponse(error))
            }
            is ApprovedCertificateSigningRequestsRetrievalMessage -> {
                logger.info("Handling approved certificate signing request retrieval nsMessage:${msg.id}")

                // Both branches assign error, so the compiler sees it as definitely set before it
                // is read below.
                var error: String?
                val csrs = try {
                    error = null
                    csrWorkflow.getApprovedWorkflowRequests().map {
                        // Each approved workflow request is cast to CertificateSigningRequest. If
                        // any one fails the cast, the whole retrieval falls into the catch.
                        // toSet() removes duplicate requests.
                        it.request as CertificateSigningRequest
                    }.toSet()
                } catch (e: Exception) {
                    error = "Error while retrieving approved CSRs: ${e.message}"
                    null
                }
                error?.let { logger.error(it) }

                // A failed retrieval replies with an empty set together with the error text.
                reply(ctx, msg, ApprovedCertificateSigningRequestsResponse(csrs ?: setOf(), error))
            }
            is CertificateSubmissionMessage -> {
                logger.info("Handling certificate submission nsMessage:${msg.id}, request ID:${msg.requestId}")

                val error = try {
                    // Records the issued certificate path and its signers against the request ID.
                    csrWorkflow.markAsDone(msg.requestId, msg.certPath, msg.signers)
                    null
                } catch (e: Exception) {
                    logger.error("Exception whilst putting a certificate for the CSR: request ID = ${msg.requestId}: ${e.message}")
                    e.message
                }
                reply(ctx, msg, CertificateSubmissionResponse(error))
            }
            is DoormanPingMessage -> {
                // A ping gets the server's current time as its reply, with no logging.
                val pong = Instant.now()
                reply(ctx, msg, DoormanPingResponse(pong))
            }
            else -> {
                // No reply is sent here, so the sender of an unknown message gets no response.
                // Only the protocol ordinal and message id are recorded.
                logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
            }
        }
    }
}
