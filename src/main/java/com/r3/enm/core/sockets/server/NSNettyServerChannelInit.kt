package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.NSNettyChannelInit
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.StreamToNSProtocolDecoder
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelPipeline

/**
 * Contains plumbing and format information for the server side of the channel.
 */
class NSNettyServerChannelInit(config:SocketConfig,
                               private val dispatcher:NSNettyServerDispatcher<*>,
                               private val streamToProtocol:(ordinal: Int, data: ByteBuf) -> NSSocketMessage<*>,
                               logger: NSNettyLogger):NSNettyChannelInit(config, logger) {
    /**
     * Allows the subclasses to chose end point type.
     */
    override fun isClient():Boolean = false
    /**
     * Initialises the pipeline.
     *
     * Adds the stream to protocol decoder followed by the dispatcher.
     */
    override fun channelInitialiser(pipeline:ChannelPipeline){
        // Decoding must precede the dispatcher, which only receives NSSocketMessage instances
        // built by streamToProtocol.
        pipeline.addLast("Stream to Protocol", StreamToNSProtocolDecoder(streamToProtocol))
        // The same dispatcher instance is added to every accepted channel, so it must be safe to
        // share across channels; its name is the handler key.
        pipeline.addLast(dispatcher.name, dispatcher)
    }
}
