/*
 * Ping request on the revocation protocol; it has no body, so toStream writes nothing.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

class RevocationPingMessage : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.PING) {

    override fun  toStream(b: ByteBuf){}
}
