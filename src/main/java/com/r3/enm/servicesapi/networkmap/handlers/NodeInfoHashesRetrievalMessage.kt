/*
 * Asks for node info hashes with a response expected; the body is empty, so the message type alone
 * carries the request.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class NodeInfoHashesRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES) {

    override fun toStream(b: ByteBuf) { }
}
