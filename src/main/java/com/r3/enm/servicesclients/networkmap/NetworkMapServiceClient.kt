/*
 * Offers typed request methods over a Netty connection to the network map service. Each method
 * builds one request message and sends it with writeAndRead, inherited from NSNettyClient. It
 * returns the promise for the reply, passed through uncheckedCast to the response class that
 * NetworkMapProtocolClientDispatcher was given. Incoming frames are decoded by looking up a
 * NetworkMapProtocol constant from the frame's ordinal, so the protocol enum, the dispatcher's
 * class list and these methods must stay in step.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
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
import com.r3.enm.servicesclients.ping.ENMServiceClient

import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.internal.uncheckedCast
import net.sylarel.core.node.NetworkParameters
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * The decoder lambda indexes NetworkMapProtocol.values() by the received ordinal and lets that
 * constant read the buffer. Ordinal 2 selects the third declared constant, so reordering the
 * constants changes what each ordinal means on the wire. An ordinal outside the range throws
 * ArrayIndexOutOfBoundsException.
 */
class NetworkMapServiceClient(
        remoteHost: String,
        remotePort: Int,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyClient(
        remoteHost,
        remotePort,
        NetworkMapProtocolClientDispatcher(ctx),
        { ordinal, buf -> NetworkMapProtocol.values()[ordinal].fromStream(buf)},
        NSNettyLogWrapper(ctx, "NetMap Service Client"),
        config),
        ENMServiceClient<NetworkMapPingResponse>, ENMLoggable {

    // Retrieval requests such as this one are built with no arguments; the caller waits on, or
    // listens to, the returned promise for the NetworkMapsResponseMessage.
    fun networkMapsRetrieval(): NSSocketMessagePromise<NetworkMapsResponseMessage> {
        return uncheckedCast(writeAndRead(NetworkMapsRetrievalMessage()))
    }

    fun nodeInfoHashesRetrieval(): NSSocketMessagePromise<NodeInfoHashesResponseMessage> {
        return uncheckedCast(writeAndRead(NodeInfoHashesRetrievalMessage()))
    }

    fun latestNetworkParametersRetrieval(): NSSocketMessagePromise<LatestNetworkParametersResponseMessage> {
        return uncheckedCast(writeAndRead(LatestNetworkParametersRetrievalMessage()))
    }

    fun currentParametersUpdateRetrieval(): NSSocketMessagePromise<CurrentNetworkParametersUpdateResponseMessage> {
        return uncheckedCast(writeAndRead(CurrentNetworkParametersUpdateRetrievalMessage()))
    }

    // networkId may be null; both it and the signed map go into NetworkMapSubmissionMessage
    // unchanged.
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>): NSSocketMessagePromise<NetworkMapSubmissionResponse> {
        return uncheckedCast(writeAndRead(NetworkMapSubmissionMessage(networkId, signedNetworkMap)))
    }

    // The signature may be null, so parameters can be submitted without a
    // DigitalSignatureWithCert; the pair travels as one NetworkParametersSubmissionMessage.
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NSSocketMessagePromise<NetworkParametersSubmissionResponse> {
        return uncheckedCast(writeAndRead(NetworkParametersSubmissionMessage(networkParameters, signature)))
    }

    // updateId is sent as given in a SwitchFlagDayMessage, with no range or sign check on the
    // client.
    fun switchFlagDay(updateId: Long): NSSocketMessagePromise<SwitchFlagDayResponse> {
        return uncheckedCast(writeAndRead(SwitchFlagDayMessage(updateId)))
    }

    // Implements ENMServiceClient's ping method, so code that holds only that interface can probe
    // this service; the reply type NetworkMapPingResponse matches the interface's type argument.
    override fun pingServer(): NSSocketMessagePromise<NetworkMapPingResponse> {
        return uncheckedCast(writeAndRead(NetworkMapPingMessage()))
    }

    fun latestUnsignedNetworkParametersRetrieval(): NSSocketMessagePromise<LatestUnsignedNetworkParametersResponseMessage> {
        return uncheckedCast(writeAndRead(LatestUnsignedNetworkParametersRetrievalMessage()))
    }

    fun latestUnsignedNetworkMapRetrieval(): NSSocketMessagePromise<LatestUnsignedNetworkMapResponseMessage> {
        return uncheckedCast(writeAndRead(LatestUnsignedNetworkMapRetrievalMessage()))
    }

}
