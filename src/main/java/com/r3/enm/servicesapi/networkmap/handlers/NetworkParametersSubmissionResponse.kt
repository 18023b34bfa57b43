/*
 * Reply to a network parameters submission. It uses the same encoding as the network map reply: a
 * four-byte UTF-8 byte length, then the error text, with zero meaning null.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import kotlin.text.Charsets

/**
 * errorMessage is null when the submission succeeded. An empty message cannot be told apart from
 * null once it has been sent.
 */
class NetworkParametersSubmissionResponse(val errorMessage: String?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_PARAMETERS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            with(b) {
                // The prefix is the UTF-8 byte count because the reader passes it straight to
                // readCharSequence; for example, "日" has length 1 but needs 3 bytes.
                writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
                writeCharSequence(errorMessage, Charsets.UTF_8)
            }
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkParametersSubmissionResponse {
            val errorMessage = with(b){
                val errorMessageLen = readInt()
                // A negative length is not rejected here; it falls through and yields null, the
                // same as success.
                if (errorMessageLen > readableBytes()) {
                    throw IndexOutOfBoundsException("Length $errorMessageLen exceeds readable bytes ${readableBytes()}")
                }
                when{
                    errorMessageLen > 0 -> readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
                    else -> null
                }
            }
            return NetworkParametersSubmissionResponse(errorMessage)
        }

    }
}
