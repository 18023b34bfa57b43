package com.r3.enm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.Promise

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Promise which will self clean from the response queue.
 * Expects no operation to be invoked multiple times (this is in direct violation of the Promise contract as only one of the operation will succeed)
 */
class NSSocketMessagePromise<V>(private val responseQueue: NSNettyClientResponses,
                                executor:EventExecutor?,
                                var slot:Int = -1
):DefaultPromise<V>(executor){
    /**
     * Converts checked to runtime in order to be able to support Kotlin...
     */
    override fun get(timeout:Long, unit:TimeUnit?):V? {
        // Every path, success, timeout or other error, removes the slot so the queue never keeps a
        // finished request.
        try{
            return super.get(timeout, unit)
        }catch (e:TimeoutException){
            // A timeout also fails the promise, so listeners see the failure rather than a promise
            // left pending.
            setFailure(e)
            throw e
        }finally{
            responseQueue.dequeue(slot)
        }
    }

    /**
     * Blocks until completion; the slot is removed whatever the result.
     */
    override fun get():V = try{
        super.get()
    } finally {
        responseQueue.dequeue(slot)
    }

    /**
     * This might be a double call.
     */
    override fun cancel(mayInterruptIfRunning:Boolean):Boolean{
        try{
            // The slot is removed even when cancel returns false because the promise had already
            // completed.
            return super.cancel(mayInterruptIfRunning)
        }finally{
            responseQueue.dequeue(slot)
        }
    }

    /**
     * This might be a double call.
     */
    override fun setFailure(cause: Throwable?):Promise<V>{
        try{
            // Completing an already finished promise is absorbed and returns this, so repeat calls
            // from reset, timeout or a write failure are tolerated.
            return super.setFailure(cause)
        }catch (e: IllegalStateException){
            // TODO check if this is never thrown.
            return this
        }finally{
            responseQueue.dequeue(slot)
        }
    }
}
