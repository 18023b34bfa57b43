/*
 * Request tagged LATEST_UNSIGNED_NETWORK_PARAMETERS; it has no fields, so toStream writes no
 * payload bytes into the buffer.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class LatestUnsignedNetworkParametersRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_PARAMETERS) {

    override fun toStream(b: ByteBuf) {}
}
