package com.r3.corda.networkmanage.common.signer

import net.sylarel.core.internal.DigitalSignatureWithCert
import java.security.cert.X509Certificate

/**
 * A signing key of the network services, held in a local key store or in an HSM.
 */
interface Signer {
    /**
     * Authenticates (for an HSM: logs its users in), runs [block] with the ready signer and releases the session.
     */
    fun <T> withAuthenticatedSigner(block: (AuthenticatedSigner) -> T): T

    /**
     * A signer that is ready to sign: the first certificate of [signerCertChain] is the signing key's own.
     */
    interface AuthenticatedSigner {
        /**
         * The signing key's own certificate comes first, and its issuers follow in order.
         */
        val signerCertChain: List<X509Certificate>
        /**
         * Valid only inside withAuthenticatedSigner's block, while the session is open.
         */
        fun signBytes(data: ByteArray): DigitalSignatureWithCert
    }
}
