/*
 * Maps each network map message kind to a function that builds its NSSocketMessage from a Netty
 * ByteBuf. Most kinds come in pairs of a request and its response. Plain retrieval requests and
 * the ping carry no body, so their functions ignore the buffer and return a fresh message.
 * Responses and submissions decode their content through that message type's own fromStream. A
 * caller holding a kind and a buffer gets the message by invoking that kind's fromStream.
 */
package com.r3.enm.servicesapi.networkmap

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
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
import io.netty.buffer.ByteBuf

/**
 * A lambda that ignores its buffer reads no bytes from it, so any bytes that follow such a kind
 * stay unread. Ordinals follow declaration order, so inserting or reordering entries shifts the
 * ordinal of every later entry for any code keyed on ordinal.
 */
enum class NetworkMapProtocol(val fromStream : (ByteBuf) -> NSSocketMessage<*>) {
    //Pull from NM
    NODE_INFO_HASHES({ _ -> NodeInfoHashesRetrievalMessage()}),
    /**
     * Unlike its request, the response reads its payload from the buffer.
     */
    NODE_INFO_HASHES_RESPONSE({b -> NodeInfoHashesResponseMessage.fromStream(b) }),
    //Pull from network client
    NETWORK_MAPS({ _ -> NetworkMapsRetrievalMessage()}),
    NETWORK_MAPS_RESPONSE({b -> NetworkMapsResponseMessage.fromStream(b) }),
    //Push to network
    SUBMIT_NETWORK_MAP({b -> NetworkMapSubmissionMessage.fromStream(b)}),
    SUBMIT_NETWORK_MAP_RESPONSE({b -> NetworkMapSubmissionResponse.fromStream(b) }),
    /**
     * Parameters submission decodes its body from the buffer, like the network map submission
     * above.
     */
    SUBMIT_NETWORK_PARAMETERS({b -> NetworkParametersSubmissionMessage.fromStream(b) }),
    SUBMIT_NETWORK_PARAMETERS_RESPONSE({b -> NetworkParametersSubmissionResponse.fromStream(b) }),
    //Getting Latest network and params
    LATEST_NETWORK_PARAMETERS({_ -> LatestNetworkParametersRetrievalMessage()}),
    LATEST_NETWORK_PARAMETERS_RESPONSE({b -> LatestNetworkParametersResponseMessage.fromStream(b) }),
    //Checking if there's an updated network parameter not accepted yet
    CURRENT_NETWORK_PARAMETERS_UPDATE({_ -> CurrentNetworkParametersUpdateRetrievalMessage()}),
    /**
     * Answers whether a parameters update is pending, while its request carries no payload.
     */
    CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE({b -> CurrentNetworkParametersUpdateResponseMessage.fromStream(b) }),
    //FlagDay
    SWITCH_FLAG_DAY({b -> SwitchFlagDayMessage.fromStream(b)}),
    /**
     * Both the flag day request and its response decode from the buffer, unlike the retrieval
     * pairs.
     */
    SWITCH_FLAG_DAY_RESPONSE({b -> SwitchFlagDayResponse.fromStream(b)}),
    //Ping
    PING({_ -> NetworkMapPingMessage()}),
    /**
     * The ping request is empty, and only its reply is decoded.
     */
    PING_RESPONSE({b -> NetworkMapPingResponse.fromStream(b) }),

    //Fetching un-approved/signed objects
    LATEST_UNSIGNED_NETWORK_PARAMETERS({_ -> LatestUnsignedNetworkParametersRetrievalMessage()}),
    /**
     * The unsigned pairs follow the signed retrievals: an empty request and a decoded response.
     */
    LATEST_UNSIGNED_NETWORK_PARAMETERS_RESPONSE({b -> LatestUnsignedNetworkParametersResponseMessage.fromStream(b) }),
    LATEST_UNSIGNED_NETWORK_MAP({_ -> LatestUnsignedNetworkMapRetrievalMessage()}),
    LATEST_UNSIGNED_NETWORK_MAP_RESPONSE({b -> LatestUnsignedNetworkMapResponseMessage.fromStream(b) }),
}
