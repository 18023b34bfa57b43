/*
 * Maps a certificate signing request row. The PKCS#10 request and any issued certificate path are
 * stored as serialized bytes through the column converters. certPath, certStatus, signedBy and
 * signedAt start null and are filled together when a certificate is stored. privateNetwork joins
 * to the identity manager's global private network row. Updated rows are produced as data class
 * copies, and toRequest turns a row into the API model.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.CertificateData
import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateStatus
import com.r3.enm.nspersistence.CertPathConverter
import com.r3.enm.nspersistence.CertificationRequestConverter
import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.io.Serializable
import java.security.cert.CertPath
import java.time.Instant
import java.util.UUID
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A certificate signing request, and the certificate once it is signed.
 */
@Entity
@Table(name = "certificate_signing_request")
data class CertificateSigningRequestEntity(
        @Id
        @Column(name = "request_id", length = 64)
        val requestId: String,

        @Column(name = "legal_name", length = 512)
        val legalName: String?,

        @Column(name = "public_key_hash", length = 64, nullable = false)
        val publicKeyHash: String,

        @Column(name = "request_bytes", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = CertificationRequestConverter::class)
        val request: PKCS10CertificationRequest,

        @Column(name = "cert_path", length = MAX_BINARY_COLUMN_LENGTH)
        @Convert(converter = CertPathConverter::class)
        val certPath: CertPath? = null,

        @Column(name = "cert_status", length = 16)
        @Enumerated(EnumType.STRING)
        val certStatus: CertificateStatus? = null,

        @Column(name = "signed_by", length = 512)
        val signedBy: String? = null,

        @Column(name = "signed_at")
        val signedAt: Instant? = null,

        @ManyToOne
        @JoinColumn(name = "private_network_id")
        val privateNetwork: PrivateNetworkGlobalEntity? = null,

        @Column(name = "created_at", nullable = false)
        val createdAt: Instant = Instant.now()
) : RequestEntity<CertificateSigningRequest>, Serializable {
    /**
     * Certificate data is present only when a cert path is stored, and a path with no status
     * counts as VALID. The key hash text is parsed back with SecureHash.parse, and the private
     * network id must be in UUID form for UUID.fromString.
     */
    override fun toRequest() = CertificateSigningRequest(
            requestId,
            legalName?.let(CordaX500Name::parse),
            SecureHash.parse(publicKeyHash),
            request,
            certPath?.let { CertificateData(certStatus ?: CertificateStatus.VALID, it) },
            signedBy,
            privateNetwork?.let { UUID.fromString(it.id) })
}
