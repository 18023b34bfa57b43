// Stand-in for the platform library's net.sylarel.core.crypto (not served by any registry):
// SHA-256 hashes and the key operations the project calls, done with the JDK and BouncyCastle.
package net.sylarel.core.crypto

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.Serializable
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.security.KeyFactory

/** A SHA-256 hash; its text form is 64 upper-case hex characters. */
class SecureHash(val bytes: ByteArray) : Serializable {
    init {
        require(bytes.size == 32) { "A SHA-256 hash has 32 bytes, not ${bytes.size}" }
    }

    override fun equals(other: Any?): Boolean = other is SecureHash && bytes.contentEquals(other.bytes)
    override fun hashCode(): Int = bytes.contentHashCode()
    override fun toString(): String = bytes.joinToString("") { "%02X".format(it) }

    companion object {
        fun parse(str: String): SecureHash {
            require(str.length == 64 && str.all { it in '0'..'9' || it.uppercaseChar() in 'A'..'F' }) {
                "Not a SHA-256 hash: $str"
            }
            return SecureHash(ByteArray(32) { str.substring(2 * it, 2 * it + 2).toInt(16).toByte() })
        }

        fun sha256(bytes: ByteArray): SecureHash = SecureHash(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}

fun ByteArray.sha256(): SecureHash = SecureHash.sha256(this)

/** The JCA algorithm and the identifier of a signature scheme. */
data class SignatureScheme(val algorithmName: String, val signatureOID: org.bouncycastle.asn1.x509.AlgorithmIdentifier)

object Crypto {
    fun registerProviders() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    fun toSupportedPublicKey(key: SubjectPublicKeyInfo): PublicKey {
        val algorithm = when (key.algorithm.algorithm.id) {
            "1.2.840.10045.2.1" -> "EC"
            "1.2.840.113549.1.1.1" -> "RSA"
            else -> throw IllegalArgumentException("Unsupported key algorithm ${key.algorithm.algorithm.id}")
        }
        return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(key.encoded))
    }

    /** True for an EC key of at least 256 bits or an RSA key of at least 2048 bits. */
    fun validatePublicKey(key: PublicKey): Boolean = when (key) {
        is ECPublicKey -> key.params.order.bitLength() >= 256
        is RSAPublicKey -> key.modulus.bitLength() >= 2048
        else -> false
    }

    fun signatureAlgorithm(key: java.security.Key): String = if (key.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA"

    fun doSign(privateKey: PrivateKey, content: ByteArray): ByteArray = Signature.getInstance(signatureAlgorithm(privateKey)).run {
        initSign(privateKey)
        update(content)
        sign()
    }

    /** Throws [SignatureException] when the signature does not match. */
    fun doVerify(publicKey: PublicKey, signature: ByteArray, content: ByteArray) {
        val valid = Signature.getInstance(signatureAlgorithm(publicKey)).run {
            initVerify(publicKey)
            update(content)
            try { verify(signature) } catch (e: SignatureException) { false }
        }
        if (!valid) throw SignatureException("Signature does not match the content")
    }
}
