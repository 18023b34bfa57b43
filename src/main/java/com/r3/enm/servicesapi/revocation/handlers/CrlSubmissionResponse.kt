/*
 * Reply to a CRL submission holding an optional error text, framed as a four-byte UTF-8 byte
 * length followed by the text. A length of zero decodes as null.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

class CrlSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.CRL_SUBMIT_RESPONSE) {

    companion object {

        fun fromStream(b: ByteBuf): CrlSubmissionResponse {
            val errorMessageLen = b.readInt()
            // An empty, non-null error message is also written with length 0, so it comes back as
            // null.
            val errorMessage = takeIf { errorMessageLen > 0 }?.run {
                b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
            }
            return CrlSubmissionResponse(errorMessage)
        }
    }

    override fun toStream(b: ByteBuf) {
        if(errorMessage == null){
            b.writeInt(0)
        }else{
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
}
