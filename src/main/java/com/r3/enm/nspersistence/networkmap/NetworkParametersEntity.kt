/*
 * Keeps serialized network parameters under their hash, with signature and certificate null until
 * they are signed. The raw bytes are stored as they came, deserialized on each read of
 * networkParameters, and wrapped unchanged in toSignedNetworkParameters. The signature therefore
 * covers exactly the stored bytes.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import com.r3.enm.nspersistence.X509CertificateConverter
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.SerializedBytes
import net.sylarel.core.serialization.deserialize
import java.security.cert.X509Certificate
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * Network parameters under the hash of their serialized form, with the signature once they are signed.
 */
@Entity
@Table(name = "network_parameters")
data class NetworkParametersEntity(
        @Id
        @Column(name = "hash", length = 64)
        val hash: String,

        @Column(name = "parameters_bytes", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        val parametersBytes: ByteArray,

        @Column(name = "signature", length = MAX_BINARY_COLUMN_LENGTH)
        val signature: ByteArray?,

        @Column(name = "certificate", length = MAX_BINARY_COLUMN_LENGTH)
        @Convert(converter = X509CertificateConverter::class)
        val certificate: X509Certificate?,

        @ManyToOne
        @JoinColumn(name = "certificate_chain_hash")
        val parentCertificateChain: CertificateChainEntity?,

        @Column(name = "created", nullable = false)
        val created: Instant = Instant.now()
) {
    /**
     * Deserializes again on every access, since nothing is cached.
     */
    val networkParameters: NetworkParameters get() = parametersBytes.deserialize()

    /**
     * Needs both parts; a row with only a signature or only a certificate counts as unsigned.
     */
    fun isSigned(): Boolean = signature != null && certificate != null

    /**
     * Check isSigned first: if either signature or certificate is null, the !! throws
     * NullPointerException. A missing parent chain gives an empty issuer list.
     */
    fun toSignedNetworkParameters(): SignedDataWithCert<NetworkParameters> = SignedDataWithCert(
            SerializedBytes(parametersBytes),
            DigitalSignatureWithCert(certificate!!, parentCertificateChain?.certificates ?: emptyList(), signature!!))
}
