/*
 * Maps objects the entities hold to binary columns and back, using the platform's default
 * serialization factory. Each concrete converter only passes its class to the shared base, which
 * uses that class to deserialize. Entities select a converter with @Convert and size these columns
 * with MAX_BINARY_COLUMN_LENGTH.
 */
package com.r3.enm.nspersistence

import net.sylarel.core.serialization.SerializationFactory
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.SignedNodeInfo
import net.sylarel.nodeapi.internal.network.NetworkMap
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import javax.persistence.AttributeConverter

/** The largest binary column, in bytes. */
const val MAX_BINARY_COLUMN_LENGTH = 100_000_000

/**
 * Stores a value in a binary column as its serialized bytes.
 */
abstract class SerializedColumnConverter<T : Any>(private val type: Class<T>) : AttributeConverter<T, ByteArray> {
    /**
     * Null maps to a null column in both directions, so an optional column such as a request's
     * cert path stays empty instead of failing.
     */
    override fun convertToDatabaseColumn(attribute: T?): ByteArray? = attribute?.serialize()?.bytes

    override fun convertToEntityAttribute(dbData: ByteArray?): T? = dbData?.let {
        SerializationFactory.defaultFactory.run { deserialize(it, type, defaultContext) }
    }
}

class NetworkMapConverter : SerializedColumnConverter<NetworkMap>(NetworkMap::class.java)
class SignedNodeInfoConverter : SerializedColumnConverter<SignedNodeInfo>(SignedNodeInfo::class.java)
class X509CertificateConverter : SerializedColumnConverter<X509Certificate>(X509Certificate::class.java)
class CertPathConverter : SerializedColumnConverter<CertPath>(CertPath::class.java)
class CertificationRequestConverter : SerializedColumnConverter<PKCS10CertificationRequest>(PKCS10CertificationRequest::class.java)
class X509CRLConverter : SerializedColumnConverter<X509CRL>(X509CRL::class.java)
