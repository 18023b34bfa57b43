/*
 * Socket response to a certificate submission; it carries only an optional error string.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * A null errorMessage means the certificate was stored.
 */
class CertificateSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.CERTIFICATE_SUBMISSION_RESPONSE) {
    /**
     * An empty message is written with length 0, so it reads back as null, which means success.
     */
    override fun toStream(b: ByteBuf) = b.writeNullableString(errorMessage)

    companion object {
        fun fromStream(b: ByteBuf) = CertificateSubmissionResponse(b.readNullableString())
    }
}
