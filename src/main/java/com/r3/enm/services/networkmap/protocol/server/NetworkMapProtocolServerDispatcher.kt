/*
 * Serves network-map protocol requests arriving over a Netty socket: each decoded message is
 * matched by its runtime type, answered from storage, the node-info and parameters retrievers or
 * the map builder, and sent back with reply. The handler is marked sharable, so one instance
 * serves every channel and holds only its constructor-supplied collaborators, with no per-channel
 * state. Submission and flag-day requests catch their own failures and return the exception text
 * in the response. For retrieval requests, failures fall to the outer catch, which only logs, so
 * that request gets no reply.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.toNetworkMapsData
import com.r3.enm.nsrepository.toNetworkParametersData
import com.r3.enm.nsrepository.toParametersUpdateData
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayResponse

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

import java.time.Instant

/**
 * Netty Server Dispatcher for network map service requests
 */
@ChannelHandler.Sharable
class NetworkMapProtocolServerDispatcher(private val networkMapStorage: NetworkMapStorage,
                                         private val nodeInfoRetriever: NodeInfoRetriever,
                                         private val networkParametersRetriever: NetworkParametersRetriever,
                                         private val networkMapBuilder: NetworkMapBuilder,
                                         override val ctx: LoggingContext
) : NSNettyServerDispatcher<NSSocketMessage<NetworkMapProtocol>>(
        "Network Map Server Dispatcher",
        NSNettyLogWrapper(ctx, "NMServer")), ENMLoggable {

    /**
     * Called once per decoded inbound message. Each recognised branch builds one response and
     * passes it to reply together with the original request.
     */
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<NetworkMapProtocol>?) {
        // A null message is dropped silently, with no log line and no reply.
        if (msg == null) return
        // Catches anything thrown by a retrieval branch or by reply, so the exception is logged
        // here and does not propagate further up the Netty pipeline.
        try {
            when (msg) {
                is NodeInfoHashesRetrievalMessage -> {
                    logger.info("Handle Node Info Hashes Retrieve - nsMessage:${msg.id}")
                    val nodeInfoHashes = nodeInfoRetriever.getNodeInfoHashes()
                    val replyMessage = NodeInfoHashesResponseMessage(nodeInfoHashes)
                    reply(ctx, msg, replyMessage)
                }
                is NetworkMapsRetrievalMessage -> {
                    logger.info("Handle Network Maps Retrieve - nsMessage:${msg.id}")
                    // Stored network maps are converted to their data form by the
                    // toNetworkMapsData extension before being wrapped in the response.
                    val networkMaps = networkMapStorage.getNetworkMaps().toNetworkMapsData()
                    val replyMessage = NetworkMapsResponseMessage(networkMaps)
                    reply(ctx, msg, replyMessage)
                }
                is NetworkMapSubmissionMessage -> {
                    logger.info("Handle Network Map Submission - nsMessage:${msg.id}")
                    // Stays null on success, so a null in the response signals success. If the
                    // exception has no message, the response also carries null.
                    var errorMessage: String? = null
                    try {
                        // Only the save is guarded, so a failed save still produces a reply
                        // carrying the error instead of falling through to the outer catch.
                        networkMapStorage.saveNewNetworkMap(msg.networkId, msg.signedNetworkMap)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst submitting signed network map: ${errorMessage}")
                    }
                    val replyMessage = NetworkMapSubmissionResponse(errorMessage)
                    reply(ctx, msg, replyMessage)
                }
                is LatestNetworkParametersRetrievalMessage -> {
                    logger.info("Handle Latest Network Parameters Retrieve - nsMessage:${msg.id}")
                    // May be null when no parameters are stored; the safe call passes that null
                    // into the response rather than throwing.
                    val networkParametersEntity = networkMapStorage.getLatestNetworkParameters()
                    val replyMessage = LatestNetworkParametersResponseMessage(
                            networkParametersEntity?.toNetworkParametersData()
                    )
                    reply(ctx, msg, replyMessage)
                }
                is CurrentNetworkParametersUpdateRetrievalMessage -> {
                    logger.debug("Handle Current Network Parameters Update Retrieve - nsMessage:${msg.id}")
                    // Null when there is no current parameters update, in which case the response
                    // carries null.
                    val currentUpdate = networkMapStorage.getCurrentParametersUpdate()
                    val replyMessage = CurrentNetworkParametersUpdateResponseMessage(
                            currentUpdate?.toParametersUpdateData()
                    )
                    reply(ctx, msg, replyMessage)
                }
                is NetworkParametersSubmissionMessage -> {
                    logger.info("Handle Network Parameters Submission - nsMessage:${msg.id}")
                    // Same error-reporting pattern as map submission: null means the save
                    // succeeded.
                    var errorMessage: String? = null
                    try {
                        // The parameters and their signature are handed to storage in a single
                        // call.
                        networkMapStorage.saveNetworkParameters(msg.networkParameters, msg.signature)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst submitting signed network parameters network: ${errorMessage}")
                    }
                    val replyMessage = NetworkParametersSubmissionResponse(errorMessage)
                    reply(ctx, msg, replyMessage)
                }
                is SwitchFlagDayMessage -> {
                    logger.info("Handle Switch Flag Day - nsMessage:${msg.id}")
                    // A failure to switch is reported back to the caller instead of being logged
                    // only.
                    var errorMessage: String? = null
                    try {
                        // The switch is driven solely by the update id carried in the request.
                        networkMapStorage.switchFlagDay(msg.updateId)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst switch flag day: ${errorMessage}")
                    }
                    val replyMessage = SwitchFlagDayResponse(errorMessage)
                    reply(ctx, msg, replyMessage)
                }
                is NetworkMapPingMessage -> {
                    // Ping is not logged. The reply carries the server clock at the moment of
                    // handling, taken with Instant.now().
                    val instant = Instant.now()
                    reply(ctx, msg, NetworkMapPingResponse(instant))
                }
                is LatestUnsignedNetworkParametersRetrievalMessage -> {
                    logger.info("Handle Latest Unsigned Network Parameters Retrieve - nsMessage:${msg.id}")
                    // Unsigned parameters come from the parameters retriever, not from
                    // networkMapStorage, unlike the signed lookup above.
                    val unsignedNetworkParameters = networkParametersRetriever.getLatestUnsignedNetworkParameters()
                    val replyMessage = LatestUnsignedNetworkParametersResponseMessage(unsignedNetworkParameters)
                    reply(ctx, msg, replyMessage)
                }
                is LatestUnsignedNetworkMapRetrievalMessage -> {
                    logger.info("Handle Latest Unsigned Network Map Retrieve - nsMessage:${msg.id}")
                    // The unsigned map comes from networkMapBuilder rather than from the stored
                    // signed maps.
                    val networkMapsData = networkMapBuilder.getLatestUnsignedNetworkMap()
                    val replyMessage = LatestUnsignedNetworkMapResponseMessage(networkMapsData)
                    reply(ctx, msg, replyMessage)
                }
                else -> {
                    // A message that decoded but matches no branch gets no reply. The logged
                    // ordinal is the same index NetworkMapSocketServer uses to pick a
                    // NetworkMapProtocol value when decoding.
                    logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
                }
            }
        } catch (e: Exception) {
            // Logs the message through its string form along with the exception text. Nothing is
            // sent back to the client on this path.
            logger.error("Error while handling socket client message ${msg}: ${e.message}")
        }
    }
}
