// Stand-in for the platform library's net.sylarel.core.serialization (not served by any registry).
// Values are written with Java serialization, which gives the same bytes for the same value;
// X.509 CRLs and PKCS#10 requests, which are not Serializable, travel as their DER encoding, and a
// @CordaSerializable class that is not Serializable as its primary constructor's arguments.
package net.sylarel.core.serialization

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.crypto.sha256
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/** Marks a class whose instances cross process boundaries. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CordaSerializable

/** Which class loader resolves the classes named in the bytes. */
class SerializationContext(val deserializationClassLoader: ClassLoader)

/** The serialized form of a value of type [T]. */
class SerializedBytes<T : Any>(val bytes: ByteArray) : Serializable {
    val hash: SecureHash get() = bytes.sha256()

    override fun equals(other: Any?): Boolean = other is SerializedBytes<*> && bytes.contentEquals(other.bytes)
    override fun hashCode(): Int = bytes.contentHashCode()
}

open class SerializationFactory {
    open val defaultContext = SerializationContext(SerializationFactory::class.java.classLoader)

    open fun <T : Any> serialize(obj: T, context: SerializationContext): SerializedBytes<T> {
        val out = ByteArrayOutputStream()
        ReplacingOutputStream(out).use { it.writeObject(obj) }
        return SerializedBytes(out.toByteArray())
    }

    open fun <T : Any> deserialize(bytes: ByteArray, clazz: Class<T>, context: SerializationContext): T {
        val value = ResolvingInputStream(ByteArrayInputStream(bytes), context.deserializationClassLoader).use { it.readObject() }
        @Suppress("UNCHECKED_CAST")
        return (if (clazz.isPrimitive) value else clazz.kotlin.javaObjectType.cast(value)) as T
    }

    companion object {
        @Volatile
        var defaultFactory: SerializationFactory = SerializationFactory()
    }

    private class EncodedCrl(val encoded: ByteArray) : Serializable
    private class EncodedCertificationRequest(val encoded: ByteArray) : Serializable
    private class ConstructorArguments(val className: String, val arguments: Array<Any?>) : Serializable


    private class ReplacingOutputStream(out: OutputStream) : ObjectOutputStream(out) {
        init { enableReplaceObject(true) }

        private fun constructorArguments(obj: Any): ConstructorArguments {
            val properties = obj::class.memberProperties.associateBy { it.name }
            val arguments = obj::class.primaryConstructor!!.parameters.map { properties.getValue(it.name!!).getter.call(obj) }
            return ConstructorArguments(obj.javaClass.name, arguments.toTypedArray())
        }
        override fun replaceObject(obj: Any?): Any? = when (obj) {
            is X509CRL -> EncodedCrl(obj.encoded)
            is PKCS10CertificationRequest -> EncodedCertificationRequest(obj.encoded)
            !is Serializable -> if (obj != null && obj.javaClass.isAnnotationPresent(CordaSerializable::class.java)) constructorArguments(obj) else obj
            else -> obj
        }
    }

    private class ResolvingInputStream(input: InputStream, private val loader: ClassLoader) : ObjectInputStream(input) {
        init { enableResolveObject(true) }
        /**
         * Class names found in the bytes are loaded with no whitelist check. The platform's
         * deserializer refuses classes that are not annotated or whitelisted.
         */
        override fun resolveClass(desc: java.io.ObjectStreamClass): Class<*> =
                try { Class.forName(desc.name, false, loader) } catch (e: ClassNotFoundException) { super.resolveClass(desc) }
        override fun resolveObject(obj: Any?): Any? = when (obj) {
            is EncodedCrl -> CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(obj.encoded))
            is EncodedCertificationRequest -> PKCS10CertificationRequest(obj.encoded)
            is ConstructorArguments -> Class.forName(obj.className, false, loader).kotlin.primaryConstructor!!.call(*obj.arguments)
            else -> obj
        }
    }
}

fun <T : Any> T.serialize(
        serializationFactory: SerializationFactory = SerializationFactory.defaultFactory,
        context: SerializationContext = serializationFactory.defaultContext
): SerializedBytes<T> = serializationFactory.serialize(this, context)

inline fun <reified T : Any> ByteArray.deserialize(
        serializationFactory: SerializationFactory = SerializationFactory.defaultFactory,
        context: SerializationContext = serializationFactory.defaultContext
): T = serializationFactory.deserialize(this, T::class.java, context)

inline fun <reified T : Any> SerializedBytes<T>.deserialize(): T = bytes.deserialize()
