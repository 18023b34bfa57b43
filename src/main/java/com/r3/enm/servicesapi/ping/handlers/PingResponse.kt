/*
 * Base class for ping replies: writing stamps the current epoch millis, and round-trip time runs
 * from receivedAt until now.
 */
package com.r3.enm.servicesapi.ping.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf

import java.time.Duration
import java.time.Instant

abstract class PingResponse<T : Enum<*>>(protocol: T, id: Int = 0, open val receivedAt: Instant) : NSSocketMessageNoResponse<T>(protocol, id) {

    override fun toStream(b: ByteBuf) {
        b.writeLong(Instant.now().toEpochMilli())
    }

    fun getRoundTripTime(): Long {
        // Example: receivedAt 10:00:00.000, called at 10:00:00.250, gives 250 ms.
        return Duration.between(receivedAt, Instant.now()).toMillis()
    }
}
