/*
 * Logs the outcome of each write-and-flush at debug level. When the write failed, it fails the
 * linked message promise with the write's cause, which also removes that promise from the response
 * queue.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

class WriteAndFlushCompleteListener(private val promise:NSSocketMessagePromise<*>, private val logger:NSNettyLogger):GenericFutureListener<Future<Void>> {
    override fun operationComplete(future:Future<Void>) {
        logger.debug{"WriteAndFlushCompleteListener: " + future.cause()}
        if (!future.isSuccess) {
            promise.setFailure(future.cause())
        }
    }
}
