/*
 * Request tagged LATEST_UNSIGNED_NETWORK_MAP; its toStream leaves the buffer untouched because the
 * request has no parameters.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class LatestUnsignedNetworkMapRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_MAP) {

    override fun toStream(b: ByteBuf) {}
}
