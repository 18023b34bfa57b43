/*
 * Signer backed by an HSM key. Each withAuthenticatedSigner call logs in through
 * Authenticator.connect, loads the provider's key store, looks up the private key and chain, and
 * passes the block a signer built for that session. Authenticator logs off when the block returns
 * or throws, so the signer should be used only within the block.
 */
package com.r3.corda.networkmanage.hsm.signer

import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.buildCertChainForHSM
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.enm.logging.LoggingContext
import net.sylarel.core.crypto.Crypto
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate

/**
 * Signs with the key [alias] on the HSM: each [withAuthenticatedSigner] logs in through [authenticator], builds the
 * certificate chain from [certificateStores] (or the HSM's certificate) and logs off afterwards.
 */
class HsmSigner(
        private val authenticator: Authenticator,
        private val alias: String,
        private val certificateStores: List<X509KeyStore>,
        private val ctx: LoggingContext
) : Signer {

    override fun <T> withAuthenticatedSigner(block: (Signer.AuthenticatedSigner) -> T): T = authenticator.connect { provider ->
        val keyStore = KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }
        // A null key means the alias is absent on the HSM, and it becomes an
        // IllegalArgumentException naming the alias.
        val key = requireNotNull(keyStore.getKey(alias, null) as PrivateKey?) { "No key $alias on the HSM" }
        val chain = buildCertChainForHSM(alias, keyStore, certificateStores, ctx)
        block(object : Signer.AuthenticatedSigner {
            override val signerCertChain: List<X509Certificate> = chain

            override fun signBytes(data: ByteArray): DigitalSignatureWithCert {
                // Crypto picks the algorithm that fits the key type. A new Signature on each call
                // keeps calls from sharing any state.
                val signature = Signature.getInstance(Crypto.signatureAlgorithm(key), provider)
                signature.initSign(key)
                signature.update(data)
                return DigitalSignatureWithCert(chain.first(), chain.drop(1), signature.sign())
            }
        })
    }
}
