/*
 * Ping reply of the identity manager's socket protocol, carrying the time the ping was received.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.ping.handlers.PingResponse
import io.netty.buffer.ByteBuf
import java.time.Instant

data class DoormanPingResponse(override val receivedAt: Instant) :
    PingResponse<IdentityManagerProtocol>(IdentityManagerProtocol.PING_RESPONSE, receivedAt = receivedAt) {

    companion object {
        /**
         * receivedAt is read as epoch milliseconds from one long, so sub-millisecond precision is
         * lost.
         */
        fun fromStream(b: ByteBuf) = DoormanPingResponse(Instant.ofEpochMilli(b.readLong()))
    }
}
