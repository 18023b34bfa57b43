/*
 * Encodes an optional UnsignedNetworkParametersData as a length-prefixed frame and decodes it
 * again. toStream writes the byte count as a 4-byte int and then the serialized bytes, or only a
 * zero int when the value is null. fromStream reverses this and wraps every decoding failure in
 * NetworkServicesSocketException.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

import io.netty.buffer.ByteBuf

import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class LatestUnsignedNetworkParametersResponseMessage(val networkParameters: UnsignedNetworkParametersData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_PARAMETERS_RESPONSE) {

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
        fun fromStream(b: ByteBuf): LatestUnsignedNetworkParametersResponseMessage {
            val payloadLength = b.readInt()
            // A length of zero, or a negative one, produces a response holding null.
            return LatestUnsignedNetworkParametersResponseMessage(if (payloadLength > 0) {
                try {
                    // Guards against a length beyond the readable bytes so the allocation and read
                    // stay within the buffer; for example, length 500 with 200 readable bytes
                    // throws here and is wrapped below.
                    if (payloadLength > b.readableBytes()) {
                        throw IndexOutOfBoundsException("Payload length $payloadLength exceeds readable bytes ${b.readableBytes()}")
                    }
                    val bytes = ByteArray(payloadLength)
                    b.readBytes(bytes)
                    bytes.deserialize<UnsignedNetworkParametersData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            } else {
                null
            })
        }
    }

}
