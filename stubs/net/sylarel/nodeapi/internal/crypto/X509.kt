// Stand-in for the platform library's net.sylarel.nodeapi.internal.crypto (not served by any registry):
// key stores over java.security.KeyStore and X.509 helpers over the JDK's PKIX support.
package net.sylarel.nodeapi.internal.crypto

import net.sylarel.core.crypto.SignatureScheme
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

/** A Java key store (JKS or PKCS12). */
class X509KeyStore(val internal: KeyStore) {
    fun aliases(): List<String> = internal.aliases().toList()

    fun getCertificate(alias: String): X509Certificate = internal.getX509Certificate(alias)

    /** The chain of the key under [alias], leaf first. */
    fun getCertificateChain(alias: String): List<X509Certificate> {
        val chain = requireNotNull(internal.getCertificateChain(alias)) { "No certificate chain under alias $alias" }
        return chain.map { requireNotNull(it as? X509Certificate) { "Certificate under alias $alias is not X.509" } }
    }

    companion object {
        /** Loads the store in [keyStoreFile]; with [createNew], a missing file gives a new empty store. Throws [IOException] on a bad password or file. */
        fun fromFile(keyStoreFile: Path, storePassword: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            if (Files.exists(keyStoreFile)) {
                Files.newInputStream(keyStoreFile).use { keyStore.load(it, storePassword.toCharArray()) }
            } else if (createNew) {
                keyStore.load(null, storePassword.toCharArray())
            } else {
                throw IOException("Key store file $keyStoreFile does not exist")
            }
            return X509KeyStore(keyStore)
        }
    }
}

/** The X.509 certificate under [alias]; throws [IllegalArgumentException] when there is none. */
fun KeyStore.getX509Certificate(alias: String): X509Certificate {
    val certificate = requireNotNull(getCertificate(alias)) { "No certificate under alias $alias" }
    return requireNotNull(certificate as? X509Certificate) { "Certificate under alias $alias is not X.509" }
}

object X509Utilities {
    val DEFAULT_TLS_SIGNATURE_SCHEME = SignatureScheme("SHA256withECDSA", AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256))

    fun buildCertPath(certificates: List<X509Certificate>): CertPath =
            CertificateFactory.getInstance("X.509").generateCertPath(certificates)

    /** Throws [java.security.cert.CertPathValidatorException] unless [certificates] chain up to [trustedRoot]. */
    fun validateCertificateChain(trustedRoot: X509Certificate, certificates: List<X509Certificate>) {
        require(certificates.isNotEmpty()) { "Certificate path must contain at least one certificate" }
        val params = PKIXParameters(setOf(TrustAnchor(trustedRoot, null))).apply { isRevocationEnabled = false }
        CertPathValidator.getInstance("PKIX").validate(buildCertPath(certificates), params)
    }
}
