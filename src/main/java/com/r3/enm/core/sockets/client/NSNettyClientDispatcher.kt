/*
 * Base for inbound handlers that take decoded client messages and settle them through the response
 * tracker the client injects.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.channel.SimpleChannelInboundHandler

abstract class NSNettyClientDispatcher<T : NSSocketMessage<*>>(
        open val name: String,
        protected val logger: NSNettyLogger
) : SimpleChannelInboundHandler<T>() {

    var localResponses: NSNettyClientResponses? = null

    /**
     * Throws IllegalArgumentException if read before connect() has set localResponses.
     */
    val responses: NSNettyClientResponses get() = requireNotNull(localResponses)
}
