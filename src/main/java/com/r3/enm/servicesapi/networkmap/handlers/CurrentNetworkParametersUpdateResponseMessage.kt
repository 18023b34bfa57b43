/*
 * Frames a response carrying an optional ParametersUpdateData as a 4-byte length prefix followed
 * by its serialized bytes. toStream writes that frame and the companion fromStream reads it back,
 * so both must agree on the layout. A length of zero stands for an absent value.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.ParametersUpdateData

import io.netty.buffer.ByteBuf

import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class CurrentNetworkParametersUpdateResponseMessage(val parametersUpdate: ParametersUpdateData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (parametersUpdate == null) {
            // A zero length alone encodes null, and no payload bytes follow it.
            b.writeInt(0)
        } else {
            val parametersUpdateBytes = parametersUpdate.serialize().bytes
            // The length goes first so the reader knows how many bytes to take; for example, 120
            // serialized bytes produce a 124-byte frame.
            b.writeInt(parametersUpdateBytes.size)
            b.writeBytes(parametersUpdateBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): CurrentNetworkParametersUpdateResponseMessage {
            val payloadLength = b.readInt()
            return CurrentNetworkParametersUpdateResponseMessage(if (payloadLength > 0) {
                try {
                    // Checked before allocating so that a corrupt length cannot request an array
                    // larger than the buffer holds.
                    if (payloadLength > b.readableBytes()) {
                        throw IndexOutOfBoundsException("Payload length $payloadLength exceeds readable bytes ${b.readableBytes()}")
                    }
                    val bytes = ByteArray(payloadLength)
                    b.readBytes(bytes)
                    bytes.deserialize<ParametersUpdateData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            } else {
                null
            })
        }
    }

}
