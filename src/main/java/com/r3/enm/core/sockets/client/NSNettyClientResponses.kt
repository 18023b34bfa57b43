/*
 * Keeps pending request promises keyed by slot so replies can be matched to them: enqueue takes
 * the next number, counting up from 1, and writes it onto the promise; dequeue removes the
 * promise, and reset fails each promise that has not succeeded with an IOException.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class NSNettyClientResponses(var queue:ConcurrentHashMap<Int, NSSocketMessagePromise<NSSocketMessage<*>>> = ConcurrentHashMap(),
                               private var nextSlot:AtomicInteger = AtomicInteger(1)){
    fun enqueue(element:NSSocketMessagePromise<NSSocketMessage<*>>):Int{
        val slot = nextSlot.andIncrement
        queue.put(slot, element)
        element.slot = slot
        return slot
    }

    fun dequeue(slot:Int):NSSocketMessagePromise<NSSocketMessage<*>>? =
        queue.remove(slot)

    fun reset(msg:String) {
        queue.forEach{
            try{
                if(!it.value.isSuccess) {
                    // Failing the promise also dequeues its slot, so entries are removed during
                    // this loop, which ConcurrentHashMap iteration tolerates.
                    it.value.setFailure(IOException(msg))
                }
            }catch (e:IllegalStateException){ }
        }
    }
}
