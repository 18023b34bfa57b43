package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

/**
 * Adds helper methods for replying to incoming messages.
 */
abstract class NSNettyServerDispatcher<T:NSSocketMessage<*>>(val name: String, val logger: NSNettyLogger): SimpleChannelInboundHandler<T>() {

    /**
     * Reply utility that will ensure that the msg.id is set onto the response.
     * This facilitate the client to correlate the response with pending requests.
     */
    fun reply(ctx: ChannelHandlerContext, msg:NSSocketMessage<*>, response:NSSocketMessage<*>){
        // Copying the request id lets the client match this response to its pending slot.
        response.id = msg.id
        // A successful send is traced, a failed write is logged with its cause.
        ctx.writeAndFlush(response).addListener(object:GenericFutureListener<Future<in Void>>{
            override fun operationComplete(future:Future<in Void>) {
                if(future.isSuccess){
                    logger.trace("Sent response for nsMessage:" + msg.id + " type:" + response.protocol.ordinal)
                } else {
                    logger.error("Failed to send response for nsMessage:" + msg.id + " type:" + response.protocol.ordinal, future.cause())
                }
            }
        })
    }
}
