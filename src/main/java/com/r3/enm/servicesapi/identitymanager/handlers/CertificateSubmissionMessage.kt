/*
 * Socket message handing in a signed certificate path. Its fields are written and read in a fixed
 * order: request id, signers, then the path.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.security.cert.CertPath

/**
 * Hands in the certificate path signed for a request, with who signed it.
 */
class CertificateSubmissionMessage(val requestId: String, val signers: String, val certPath: CertPath) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.CERTIFICATE_SUBMISSION) {
    override fun toStream(b: ByteBuf) {
        b.writeNullableString(requestId)
        b.writeNullableString(signers)
        b.writeSerialized(certPath)
    }

    companion object {
        /**
         * A null string reads back as "", so an empty requestId or signers survives the round trip
         * as "".
         */
        fun fromStream(b: ByteBuf) = CertificateSubmissionMessage(b.readNullableString() ?: "", b.readNullableString() ?: "", b.readSerialized())
    }
}
