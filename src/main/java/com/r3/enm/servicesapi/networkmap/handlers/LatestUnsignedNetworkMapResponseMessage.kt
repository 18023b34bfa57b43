/*
 * Carries an optional NetworkMapsData across the socket as a 4-byte length followed by its
 * serialized form. toStream and fromStream mirror each other: null becomes a single zero int, and
 * reading a non-positive length yields null again. The decoder checks the length against the
 * readable bytes before copying, then deserializes.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData

import io.netty.buffer.ByteBuf

import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class LatestUnsignedNetworkMapResponseMessage(val networkMapsData: NetworkMapsData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_MAP_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (networkMapsData == null) {
            b.writeInt(0)
        } else {
            // Only the raw bytes of the serialized form are sent; for example, 300 bytes yield a
            // 304-byte frame including the prefix.
            val networkMapBytes = networkMapsData.serialize().bytes
            b.writeInt(networkMapBytes.size)
            b.writeBytes(networkMapBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): LatestUnsignedNetworkMapResponseMessage {
            val payloadLength = b.readInt()
            return LatestUnsignedNetworkMapResponseMessage(if (payloadLength > 0) {
                try {
                    // Rejects a length larger than what remains in the buffer, before the array is
                    // allocated.
                    if (payloadLength > b.readableBytes()) {
                        throw IndexOutOfBoundsException("Payload length $payloadLength exceeds readable bytes ${b.readableBytes()}")
                    }
                    val bytes = ByteArray(payloadLength)
                    b.readBytes(bytes)
                    bytes.deserialize<NetworkMapsData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            } else {
                null
            })
        }
    }

}
