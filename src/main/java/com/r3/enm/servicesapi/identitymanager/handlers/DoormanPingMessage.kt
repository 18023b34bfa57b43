/*
 * Ping request of the identity manager's socket protocol; the message has no body, so toStream
 * writes nothing.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

class DoormanPingMessage : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.PING) {
    override fun toStream(b: ByteBuf) {}
}
