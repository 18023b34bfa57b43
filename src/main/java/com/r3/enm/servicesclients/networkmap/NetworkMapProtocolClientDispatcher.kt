/*
 * Declares the client-side Netty dispatcher for the network map protocol, set up entirely through
 * its base-class constructor. It hands AbstractNSNettyClientDispatcher a display name, a log
 * wrapper tagged "NetMapClient" that is bound to the caller's logging context, and a list of
 * response message classes. NetworkMapServiceClient builds one of these per client instance and
 * passes it to NSNettyClient.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.corewrapper.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayResponse

import io.netty.channel.ChannelHandler

/**
 * Sharable lets Netty add this one instance to more than one channel pipeline. The ten classes
 * listed below pair one-to-one with the response types of NetworkMapServiceClient's ten request
 * methods, so the response class of any new request belongs alongside them.
 */
@ChannelHandler.Sharable
class NetworkMapProtocolClientDispatcher(
        override val ctx: LoggingContext
) : AbstractNSNettyClientDispatcher<NSSocketMessage<NetworkMapProtocol>>(
        "network map client dispatcher",
        NSNettyLogWrapper(ctx, "NetMapClient"),
        NetworkMapsResponseMessage::class.java,
        CurrentNetworkParametersUpdateResponseMessage::class.java,
        LatestNetworkParametersResponseMessage::class.java,
        NodeInfoHashesResponseMessage::class.java,
        NetworkMapSubmissionResponse::class.java,
        NetworkParametersSubmissionResponse::class.java,
        SwitchFlagDayResponse::class.java,
        NetworkMapPingResponse::class.java,
        LatestUnsignedNetworkParametersResponseMessage::class.java,
        LatestUnsignedNetworkMapResponseMessage::class.java
), ENMLoggable
