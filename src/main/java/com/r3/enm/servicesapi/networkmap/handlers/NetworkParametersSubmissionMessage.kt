/*
 * Submission request for network parameters with an optional signature. Each field is written as a
 * four-byte length followed by its serialized bytes, parameters first and then the signature. An
 * absent signature is written as length zero. fromStream reads the fields in the same order and
 * wraps any bounds or deserialization failure in NetworkServicesSocketException.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

/**
 * networkParameters is required on the wire, while a null signature is sent as a zero-length
 * field.
 */
class NetworkParametersSubmissionMessage(
        val networkParameters: NetworkParameters,
        val signature: DigitalSignatureWithCert?) :
        NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_PARAMETERS)
{
    override fun toStream(b: ByteBuf) {
        with(b){
            val networkParametersBytes = networkParameters.serialize().bytes
            writeInt(networkParametersBytes.size)
            writeBytes(networkParametersBytes)
        }
        when(signature){
            // Only the length is written, so the receiver sees size 0 and reconstructs a null
            // signature.
            null -> b.writeInt(0)
            else -> with(b) {
                val signatureBytes = signature.serialize().bytes
                writeInt(signatureBytes.size)
                writeBytes(signatureBytes)
            }
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkParametersSubmissionMessage {
            val networkParameters = with(b) {
                // A negative length or one beyond the remaining bytes is rejected, because the
                // parameters cannot be absent.
                val size = readInt()
                try {
                    if (size < 0 || size > readableBytes()) {
                        throw IndexOutOfBoundsException("Length $size exceeds readable bytes ${readableBytes()}")
                    }
                    val buffer = ByteArray(size).let { b.readBytes(it); it }
                    buffer.deserialize<NetworkParameters>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            val signature = with(b) {
                // For the signature, a length of zero or below means "absent" rather than an
                // error, and no further bytes are consumed.
                val size = b.readInt()
                when {
                    // Only positive lengths reach this block, so the bounds check needs no
                    // separate negative test.
                    size > 0 -> try {
                        if (size > readableBytes()) {
                            throw IndexOutOfBoundsException("Length $size exceeds readable bytes ${readableBytes()}")
                        }
                        val buffer = ByteArray(size).let { b.readBytes(it); it }
                        buffer.deserialize<DigitalSignatureWithCert>()
                    } catch (e: Exception) {
                        throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                    }
                    else -> null
                }
            }
            return NetworkParametersSubmissionMessage(networkParameters, signature)
        }
    }
}
