/*
 * Opens a key store file once at construction and takes the private key and certificate chain
 * stored under one alias. It exposes them through a single AuthenticatedSigner, which
 * withAuthenticatedSigner hands to every block with no login or release step.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.utils.buildCertChainForLocal
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.sylarel.core.crypto.Crypto
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Signs with the key under [alias] in a local key store; its certificate chain comes from the same store.
 */
class LocalSigner(file: Path, storePassword: String, alias: String, keyPassword: String, override val ctx: LoggingContext) : Signer, ENMLoggable {
    private val keyStore = X509KeyStore.fromFile(file, storePassword)
    /**
     * A missing alias or an entry that is not a private key makes this cast throw, so construction
     * fails before any signing.
     */
    private val privateKey = keyStore.internal.getKey(alias, keyPassword.toCharArray()) as PrivateKey
    private val authenticatedSigner = object : Signer.AuthenticatedSigner {
        override val signerCertChain: List<X509Certificate> = buildCertChainForLocal(alias, keyStore, ctx)

        // The signature names the first certificate as its signer and carries the rest of the
        // chain as that certificate's path.
        override fun signBytes(data: ByteArray) =
                DigitalSignatureWithCert(signerCertChain.first(), signerCertChain.drop(1), Crypto.doSign(privateKey, data))
    }

    override fun <T> withAuthenticatedSigner(block: (Signer.AuthenticatedSigner) -> T): T = block(authenticatedSigner)
}
