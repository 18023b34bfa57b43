/*
 * Ping reply for the network map protocol that carries the instant the ping was received;
 * fromStream rebuilds it from a buffer holding that instant as epoch milliseconds.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.ping.handlers.PingResponse
import io.netty.buffer.ByteBuf
import java.time.Instant

/**
 * This is sent back if pinged in [NetworkMapProtocol.PING] mode.
 */
class NetworkMapPingResponse(override val receivedAt: Instant) : PingResponse<NetworkMapProtocol>(NetworkMapProtocol.PING_RESPONSE, receivedAt = receivedAt) {

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapPingResponse {
            // Consumes exactly eight bytes as a signed long, so any sub-millisecond part of an
            // instant is not represented.
            val instant = Instant.ofEpochMilli(b.readLong())
            return NetworkMapPingResponse(instant)
        }
    }
}
