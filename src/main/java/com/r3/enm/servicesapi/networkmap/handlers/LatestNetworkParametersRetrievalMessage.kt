/*
 * Request tagged LATEST_NETWORK_PARAMETERS with an empty body; toStream adds no bytes to the
 * buffer.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class LatestNetworkParametersRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.LATEST_NETWORK_PARAMETERS) {

    override fun toStream(b: ByteBuf) {}
}
