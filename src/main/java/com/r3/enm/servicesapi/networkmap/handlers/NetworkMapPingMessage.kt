/*
 * Ping message tagged PING with no fields; toStream writes nothing, so its body is empty.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class NetworkMapPingMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.PING) {

    override fun toStream(b: ByteBuf) { }

}
