/*
 * Network map submission request that expects a reply and carries an optional network id and a
 * signed network map. On the wire, each field is a four-byte length followed by its bytes: first
 * the UTF-8 network id, then the serialized signed map. toStream writes the fields in that order
 * and fromStream reads them back in the same order. A missing id is sent as length zero.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import kotlin.text.Charsets
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * This is sent to the server to broadcast the NetworkMap to the servers
 */
class NetworkMapSubmissionMessage(
        val networkId: String?,
        val signedNetworkMap: SignedDataWithCert<NetworkMap>) :
        NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_MAP)
{
    override fun toStream(b: ByteBuf) {
        when(networkId){
            // An empty id also produces length zero, so both null and "" decode as null.
            null -> b.writeInt(0)
            else -> {
                // The prefix counts UTF-8 bytes, not characters; for example, "é" is written with
                // length 2.
                val bytes = networkId.toByteArray(Charsets.UTF_8)
                with(b) {
                    writeInt(bytes.size)
                    writeBytes(bytes)
                }
            }
        }
        with(b) {
            // The map is serialized once, so the length that is written always matches the bytes
            // that follow it.
            val signedNetworkMapBytes = signedNetworkMap.serialize().bytes
            writeInt(signedNetworkMapBytes.size)
            writeBytes(signedNetworkMapBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionMessage {
            val networkId = with(b) {
                // Any length of zero or below is read as "no network id" and consumes no further
                // bytes.
                val networkIdLen = readInt()
                when {
                    networkIdLen > 0 -> {
                        // An oversized length fails here, before the array is allocated, and the
                        // read position is left just past the length field.
                        if (networkIdLen > readableBytes()) {
                            throw IndexOutOfBoundsException("Length $networkIdLen exceeds readable bytes ${readableBytes()}")
                        }
                        val bytes = ByteArray(networkIdLen)
                        b.readBytes(bytes)
                        String(bytes, Charsets.UTF_8)
                    }
                    else -> null
                }
            }
            val signedNetworkMap = with(b) {
                val size = readInt()
                // Every failure in this block, including the bounds check and deserialization
                // errors, is rethrown as NetworkServicesSocketException with the cause attached.
                try {
                    // Unlike the id, a negative map length is an error, because the map is
                    // required.
                    if (size < 0 || size > readableBytes()) {
                        throw IndexOutOfBoundsException("Length $size exceeds readable bytes ${readableBytes()}")
                    }
                    val buffer = ByteArray(size).let { b.readBytes(it); it }
                    buffer.deserialize<SignedDataWithCert<NetworkMap>>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return NetworkMapSubmissionMessage(networkId, signedNetworkMap)
        }
    }
}
