/*
 * Serializes an optional NetworkParametersData into a length-prefixed frame and parses it back.
 * toStream writes a 4-byte int length and then the serialized bytes, or a lone zero for null.
 * fromStream reads the int and treats zero or negative as null. Otherwise it reads exactly that
 * many bytes and deserializes them.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NetworkParametersData

import io.netty.buffer.ByteBuf

import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class LatestNetworkParametersResponseMessage(val networkParameters: NetworkParametersData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_NETWORK_PARAMETERS_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (networkParameters == null) {
            b.writeInt(0)
        } else {
            val networkParametersBytes = networkParameters.serialize().bytes
            b.writeInt(networkParametersBytes.size)
            b.writeBytes(networkParametersBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): LatestNetworkParametersResponseMessage {
            // Any value of zero or below yields null without reading further bytes.
            val payloadLength = b.readInt()
            return LatestNetworkParametersResponseMessage(if (payloadLength > 0) {
                // Wraps the bounds check and deserialization, so any failure surfaces as
                // NetworkServicesSocketException with the original exception as its cause.
                try {
                    if (payloadLength > b.readableBytes()) {
                        throw IndexOutOfBoundsException("Payload length $payloadLength exceeds readable bytes ${b.readableBytes()}")
                    }
                    // Reading advances the buffer's reader index by exactly payloadLength.
                    val bytes = ByteArray(payloadLength)
                    b.readBytes(bytes)
                    bytes.deserialize<NetworkParametersData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            } else {
                null
            })
        }
    }

}
