/*
 * Reply carrying an optional CRL, framed as a four-byte length followed by the serialized CRL. A
 * length of zero stands for null, and toStream and fromStream must agree on this prefix.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import java.security.cert.X509CRL
import net.sylarel.core.serialization.SerializationFactory
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class CrlRetrievalResponseMessage(val crl: X509CRL?) : NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.CRL_RETRIEVE_RESPONSE) {

    companion object {

        fun fromStream(b: ByteBuf): CrlRetrievalResponseMessage {
            // An empty buffer fails with IllegalArgumentException here rather than inside readInt,
            // which needs four bytes.
            require(b.readableBytes() > 0)
            // A length of zero means no CRL was sent
            val crlLen = b.readInt()
            // takeIf only gates the block: with crlLen 0, crl stays null and nothing past the
            // prefix is read.
            val crl = takeIf { crlLen > 0 }?.run {
                val serializationFactory = SerializationFactory.defaultFactory
                val context = serializationFactory.defaultContext
                ByteArray(crlLen).also(b::readBytes).deserialize<X509CRL>(serializationFactory, context)
            }
            return CrlRetrievalResponseMessage(crl)
        }
    }

    override fun toStream(b: ByteBuf) {
        crl?.run {
            val bytes = serialize().bytes
            b.writeInt(bytes.size)
            b.writeBytes(bytes)
            // Leaves toStream early, so the zero marker below is written only when crl is null.
            return@toStream
        }
        b.writeInt(0)
    }
}
