/*
 * Request tagged CURRENT_NETWORK_PARAMETERS_UPDATE that carries no payload; its toStream writes
 * nothing into the buffer.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class CurrentNetworkParametersUpdateRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE) {

    override fun toStream(b: ByteBuf) {}
}
