// Stand-in for the platform library's net.sylarel.core.internal (not served by any registry):
// signed data with certificates, certificate roles and small reflection and file helpers.
package net.sylarel.core.internal

import net.sylarel.core.crypto.Crypto
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.crypto.sha256
import net.sylarel.core.serialization.SerializedBytes
import net.sylarel.core.serialization.deserialize
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import java.io.Serializable
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.PublicKey
import java.security.cert.X509Certificate

/** A signature made by the key of [by], whose issuers are [parentCertsChain]. */
class DigitalSignatureWithCert(val by: X509Certificate, val parentCertsChain: List<X509Certificate>, val bytes: ByteArray) : Serializable {
    /** Throws [java.security.SignatureException] when this signature does not cover [content]. */
    fun verify(content: SerializedBytes<*>) = verify(content.bytes)

    fun verify(content: ByteArray) = Crypto.doVerify(by.publicKey, bytes, content)
}

/** Serialized data of type [T] with the signature over it. */
class SignedDataWithCert<T : Any>(val raw: SerializedBytes<T>, val sig: DigitalSignatureWithCert) : Serializable {
    fun verified(): T {
        sig.verify(raw)
        return raw.bytes.deserialize<Any>().uncheckedCast()
    }
}

/** The role a certificate plays, carried in the extension (and CSR attribute) 1.3.6.1.4.1.50530.1.1 as an ASN.1 integer. */
enum class CertRole {
    DOORMAN_CA, NETWORK_MAP, SERVICE_IDENTITY, NODE_CA, TLS, LEGAL_IDENTITY, CONFIDENTIAL_LEGAL_IDENTITY;

    /** The ASN.1 value: the role number, starting at 1. */
    fun toASN1Primitive(): ASN1Primitive = ASN1Integer((ordinal + 1).toLong())

    companion object {
        const val OID = "1.3.6.1.4.1.50530.1.1"

        fun getInstance(bytes: ByteArray): CertRole {
            val number = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(bytes)).positiveValue.toInt()
            require(number in 1..values().size) { "Unknown certificate role $number" }
            return values()[number - 1]
        }

        fun extract(cert: X509Certificate): CertRole? =
                cert.getExtensionValue(OID)?.let { getInstance(ASN1OctetString.getInstance(it).octets) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T, U> uncheckedCast(obj: T): U = obj as U

@Suppress("UNCHECKED_CAST")
@JvmName("uncheckedCastReceiver")
fun <T, U> T.uncheckedCast(): U = this as U

val PublicKey.hash: SecureHash get() = encoded.sha256()

fun Path.exists(vararg options: LinkOption): Boolean = Files.exists(this, *options)

/** The value of a field declared on the receiver's class or one of its superclasses. */
class DeclaredField<T>(private val javaField: java.lang.reflect.Field, private val receiver: Any) {
    @Suppress("UNCHECKED_CAST")
    val value: T get() = javaField.get(receiver) as T
}

fun <T> Any.declaredField(name: String): DeclaredField<T> {
    val field = generateSequence<Class<*>>(javaClass) { it.superclass }
            .mapNotNull { type -> type.declaredFields.firstOrNull { it.name == name } }
            .firstOrNull() ?: throw NoSuchFieldException("${javaClass.name} has no field $name")
    field.isAccessible = true
    return DeclaredField(field, this)
}
