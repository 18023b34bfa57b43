/*
 * Asks for the CRL of one issuer. The body is just the issuer name as UTF-8 with no length prefix,
 * and fromStream turns every remaining byte back into that string.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

class CrlRetrievalMessage(val issuer: String) : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.CRL_RETRIEVE) {

    companion object {

        fun fromStream(b: ByteBuf): CrlRetrievalMessage {
            val payload = ByteArray(b.readableBytes()).also { b.readBytes(it) }
            return CrlRetrievalMessage(payload.toString(Charsets.UTF_8))
        }
    }

    override fun toStream(b: ByteBuf) {
        b.writeBytes(issuer.toByteArray(Charsets.UTF_8))
    }
}
