/*
 * Submits a CRL for an issuer. The body is a four-byte UTF-8 byte length, then the issuer bytes,
 * then the serialized submission, which fills the rest of the buffer.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission
import io.netty.buffer.ByteBuf
import net.sylarel.core.serialization.SerializationFactory
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class CrlSubmissionMessage(val issuer: String, val submission: CertificateRevocationListSubmission) : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.CRL_SUBMIT) {

    companion object {

        fun fromStream(b: ByteBuf): CrlSubmissionMessage {
            val issuerLen = b.readInt()
            val issuer = b.readCharSequence(issuerLen, Charsets.UTF_8).toString()
            // The submission has no length prefix, so it must be the last field and takes all
            // remaining bytes.
            val payload = ByteArray(b.readableBytes()).also { b.readBytes(it) }
            val serializationFactory = SerializationFactory.defaultFactory
            val context = serializationFactory.defaultContext
            return CrlSubmissionMessage(issuer,payload.deserialize(serializationFactory, context))
        }
    }

    override fun toStream(b: ByteBuf) {
        // The prefix counts UTF-8 bytes, not characters, because readCharSequence takes a byte
        // length. For example, "Zürich" is 6 characters but 7 bytes.
        b.writeInt(issuer.toByteArray(Charsets.UTF_8).size)
        b.writeCharSequence(issuer, Charsets.UTF_8)
        b.writeBytes(submission.serialize().bytes)
    }
}
