/*
 * Netty client dispatcher base that accepts only messages whose exact class is in a given list and
 * completes the waiting promise that has the message's id. channelRead0 filters by class and
 * passes accepted messages to handleMsg, which takes the promise from the inherited responses
 * store and sets the message as its result. A failure during handling goes to the same promise
 * instead of leaving the handler.
 */
package com.r3.enm.corewrapper.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.NSNettyClientDispatcher
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.channel.ChannelHandlerContext

import java.net.UnknownServiceException

abstract class AbstractNSNettyClientDispatcher<T : NSSocketMessage<*>>(
        override val name: String,
        logger: NSNettyLogger,
        private vararg val handledMessageClasses: Class<out T>)
    : NSNettyClientDispatcher<T>(name, logger) {

    /**
     * Only positive ids are matched to promises; a null dequeue means no waiter, and a cancelled
     * promise is left unset.
     */
    private fun handleMsg(msg: T) {
        if (msg.id > 0) {
            val response = responses.dequeue(msg.id)
            if (response == null) {
                logger.info { "Response to nsMessage:" + msg.id + " has no waiting promise, dumping response!." }
            } else if (response.isCancelled) {
                logger.info { "nsMessage:" + msg.id + " cancelled" }
            } else {
                logger.info { "nsMessage:" + msg.id + " response received" }
                response.setSuccess(msg)
            }
        } else {
            logger.info("Received message with unexpected ID: " + msg)
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: T?) {
        if (msg == null) return
        try {
            // Matching uses exact class equality, so a subclass of a listed class is rejected.
            if (handledMessageClasses.any {
                        msg.javaClass == it
                    }) {
                handleMsg(msg)
            } else {
                logger.error("Unknown msg received - nsMessage:" + msg.id + " - Allowed message types: " + handledMessageClasses.contentToString())
                // This throw is caught just below, so the promise waiting on this id fails instead
                // of the exception reaching the pipeline.
                throw UnknownServiceException("Unknown msg Type: " + msg.id)
            }
        } catch (e: Exception) {
            // Ids of zero or less have no promise, so the error is only logged.
            if (msg.id > 0) {
                val promise = responses.dequeue(msg.id)
                promise?.setFailure(e)
            } else {
                logger.error("Received message with unexpected ID: " + msg, e)
            }
        }
    }

}
