/*
 * Provides the client half of the pipeline setup to the shared NSNettyChannelInit base. It reports
 * client mode and appends a decoder that turns the byte stream into protocol messages through
 * streamToProtocol, followed by the dispatcher under its own name.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSNettyChannelInit
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.StreamToNSProtocolDecoder
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelPipeline

/**
 * Sharable lets Netty accept the same instance in more than one pipeline.
 */
@ChannelHandler.Sharable
class NSNettyClientChannelInit(
        config: SocketConfig,
        private val dispatcher: NSNettyClientDispatcher<*>,
        private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
        logger: NSNettyLogger
) : NSNettyChannelInit(config, logger) {

    override fun isClient(): Boolean = true

    override fun channelInitialiser(pipeline: ChannelPipeline) {
        with(pipeline) {
            // The decoder is added before the dispatcher, so the dispatcher receives decoded
            // messages rather than raw bytes.
            addLast("Stream to Protocol", StreamToNSProtocolDecoder(streamToProtocol))
            addLast(dispatcher.name, dispatcher)
        }
    }
}
