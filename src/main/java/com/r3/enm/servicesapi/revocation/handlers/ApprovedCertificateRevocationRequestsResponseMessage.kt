/*
 * Carries a set of approved certificate revocation requests as one serialized blob with no length
 * prefix. fromStream therefore consumes every readable byte and toStream writes only the blob, so
 * the buffer must hold exactly this one message's body.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import net.sylarel.core.serialization.SerializationFactory
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class ApprovedCertificateRevocationRequestsResponseMessage(
        val data: Set<CertificateRevocationRequest>) : NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.APPROVED_CRRS_RESPONSE) {

    companion object {

        @Suppress("UNCHECKED_CAST")
        fun fromStream(b: ByteBuf): ApprovedCertificateRevocationRequestsResponseMessage {
            // Copies all remaining readable bytes; any trailing data in the buffer would be fed to
            // deserialize as part of the set.
            val blobBytes = ByteArray(b.readableBytes()).also { b.readBytes(it) }
            val serializationFactory = SerializationFactory.defaultFactory
            val context = serializationFactory.defaultContext
            return ApprovedCertificateRevocationRequestsResponseMessage(
                blobBytes.deserialize(serializationFactory, context))
        }
    }

    override fun toStream(b: ByteBuf) {
        // Uses the default serialization, matching the default factory and context that fromStream
        // reads with.
        b.writeBytes(data.serialize().bytes)
    }
}
