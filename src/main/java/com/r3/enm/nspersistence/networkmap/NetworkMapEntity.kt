/*
 * Keeps one row per network id with the network map, its signature bytes and signing certificate,
 * an optional link to the issuer chain and a required link to the network parameters row. The map
 * goes through NetworkMapConverter on its way to and from the column. toSignedNetworkMap puts
 * these parts back together as one signed object.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import com.r3.enm.nspersistence.NetworkMapConverter
import com.r3.enm.nspersistence.X509CertificateConverter
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.NetworkMap
import java.security.cert.X509Certificate
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * The signed network map of one network: "PUBLIC_NETWORK" or a private network's id.
 */
@Entity
@Table(name = "network_map")
data class NetworkMapEntity(
        @Id
        @Column(name = "id", length = 64)
        val id: String,

        @Column(name = "network_map", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = NetworkMapConverter::class)
        val networkMap: NetworkMap,

        @Column(name = "signature", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        val signature: ByteArray,

        @Column(name = "certificate", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = X509CertificateConverter::class)
        val certificate: X509Certificate,

        @ManyToOne
        @JoinColumn(name = "certificate_chain_hash")
        val parentCertificateChain: CertificateChainEntity?,

        @ManyToOne(optional = false)
        @JoinColumn(name = "network_parameters_hash")
        val networkParameters: NetworkParametersEntity
) {
    /**
     * The map is serialized again here rather than kept as signed bytes, so the signature checks
     * out only when serialization gives the very bytes that were signed. With no parent chain the
     * signature carries an empty issuer list.
     */
    fun toSignedNetworkMap(): SignedDataWithCert<NetworkMap> = SignedDataWithCert(
            networkMap.serialize(),
            DigitalSignatureWithCert(certificate, parentCertificateChain?.certificates ?: emptyList(), signature))
}
