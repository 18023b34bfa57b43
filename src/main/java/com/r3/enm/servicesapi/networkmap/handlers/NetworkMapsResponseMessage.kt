/*
 * Network maps reply that has no length prefix: toStream writes the serialized NetworkMapsData
 * alone, and fromStream treats every remaining readable byte as that payload.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import io.netty.buffer.ByteBuf
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

/**
 * Carries the requested [NetworkMapsData]
 */
class NetworkMapsResponseMessage(val networkMaps: NetworkMapsData) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        b.writeBytes(networkMaps.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapsResponseMessage {
            // Drains the whole buffer, so the buffer must hold exactly this one payload; any
            // trailing bytes would be passed to deserialize.
            val bytes = ByteArray(b.readableBytes())
            b.readBytes(bytes)
            return NetworkMapsResponseMessage(bytes.deserialize())
        }
    }
}
