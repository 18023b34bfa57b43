/*
 * Reply to a network map submission. Its only field is an error text, which is null on success.
 * The wire form is a four-byte UTF-8 byte length followed by the text, and zero stands for null.
 * An empty error string therefore also encodes as zero and is read back as null, which means
 * success.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import kotlin.text.Charsets

/**
 * If the network map was rejected, this informs the client of that fact
 * and of the reason. If approval was a success it will be null
 */
class NetworkMapSubmissionResponse(
        val errorMessage: String?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_MAP_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            with(b) {
                // The prefix is the UTF-8 byte count because readCharSequence on the receiving
                // side takes a byte count. For example, "ü" needs 2 bytes but has length 1.
                writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
                writeCharSequence(errorMessage, Charsets.UTF_8)
            }
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionResponse{
            val errorMessage = with(b){
                val errorMessageLen = readInt()
                // A negative length passes this check and then falls to null below.
                if (errorMessageLen > readableBytes()) {
                    throw IndexOutOfBoundsException("Length $errorMessageLen exceeds readable bytes ${readableBytes()}")
                }
                when{
                    errorMessageLen > 0 -> readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
                    else -> null
                }
            }
            return NetworkMapSubmissionResponse(errorMessage)
        }

    }
}
