/*
 * Decodes the reply to a revocation ping. Its body is a single eight-byte long, read as epoch
 * milliseconds for receivedAt.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.servicesapi.ping.handlers.PingResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import java.time.Instant

data class RevocationPingResponse(override val receivedAt: Instant) :
    PingResponse<RevocationProtocol>(RevocationProtocol.PING_RESPONSE, receivedAt = receivedAt) {

    companion object {
        fun fromStream(b: ByteBuf) : RevocationPingResponse {
            return RevocationPingResponse(Instant.ofEpochMilli(b.readLong()))
        }
    }
}
