/*
 * Runs callbacks on a Netty client once it is connected, and reads bytes from a ByteBuf and
 * deserializes them. The waitAndRun variants first block on the client's connection future, with
 * or without the default bound, and then run the callback. They map connection and callback
 * timeouts to this package's socket exceptions; the flagged variant combines the two unflagged
 * helpers. The read helpers copy bytes into a fresh array before deserializing, so each advances
 * the buffer's reader index by the bytes read.
 */
package com.r3.enm.corewrapper.sockets.client

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.LoggingContext

import io.netty.buffer.ByteBuf

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import net.sylarel.core.serialization.deserialize

fun <T> NSNettyClient.waitAndRun(ctx: LoggingContext, withTimeout: Boolean, callback: () -> T): T {
    if (withTimeout) {
        try {
            // Only a TimeoutException from this wait becomes a not-connected error; the future's
            // boolean result is not checked on this path.
            waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw NetworkServicesSocketNotConnectedException("", e)
        }
        // A TimeoutException thrown by the callback itself is logged and rethrown as a socket
        // timeout; other exceptions pass through unchanged.
        return try {
            callback.invoke()
        } catch (e: TimeoutException) {
            ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
            throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message ?: "---"}")
        }
    } else {
        // This wait has no bound; a false result means the attempt failed, and the callback is not
        // run.
        if (waitForConnection().get()) {
            return callback.invoke()
        } else {
            throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
        }
    }
}

/**
 * Behaves like waitAndRun with withTimeout set to true.
 */
fun <T> NSNettyClient.waitAndRun(ctx: LoggingContext, callback: () -> T): T {
    try {
        waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
        throw NetworkServicesSocketNotConnectedException("", e)
    }
    return try {
        callback.invoke()
    } catch (e: TimeoutException) {
        ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
        throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message ?: "---"}")
    }
}

/**
 * Behaves like waitAndRun with withTimeout set to false, and needs no logging context.
 */
fun <T> NSNettyClient.waitAndRunWithoutTimeout(callback: () -> T): T {
    if (waitForConnection().get()) {
        return callback.invoke()
    } else {
        throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
    }
}

/**
 * Consumes every readable byte; deserialization errors are not wrapped here.
 */
private inline fun <reified T : Any> ByteBuf.readAllAndDeserialize(): T {
    val data = ByteArray(this.readableBytes())
    this.readBytes(data)
    return data.deserialize()
}

/**
 * A null size reads all readable bytes and leaves errors unwrapped. A positive size reads exactly
 * that many bytes and wraps any failure, including too few readable bytes, in
 * NetworkServicesSocketException. A size of zero or less returns null without reading.
 */
internal inline fun <reified T : Any> ByteBuf.readAndDeserializeOrNull(size: Int? = null): T? {
    return if (size == null) {
        val data = ByteArray(this.readableBytes())
        this.readBytes(data)
        data.deserialize()
    } else if (size > 0) {
        try {
            val data = ByteArray(size)
            this.readBytes(data)
            data.deserialize()
        } catch (e: Exception) {
            throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
        }
    } else {
        null
    }
}

/**
 * This is the sized read with no null case; a negative size fails when the array is allocated and,
 * like a short buffer, is wrapped in NetworkServicesSocketException.
 */
internal inline fun <reified T : Any> ByteBuf.readAndDeserialize(size: Int): T {
    return try {
        val data = ByteArray(size)
        this.readBytes(data)
        data.deserialize()
    } catch (e: Exception) {
        throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
    }
}
