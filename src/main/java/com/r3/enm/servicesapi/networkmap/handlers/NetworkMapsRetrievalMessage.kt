package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf

/**
 * Used to request Network Maps from the server
 */
class NetworkMapsRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS) {
    // The request carries no payload
    override fun toStream(b: ByteBuf) {
    }
}
