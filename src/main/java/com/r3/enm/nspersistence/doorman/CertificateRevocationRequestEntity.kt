/*
 * Maps one stored certificate revocation request to its table and converts it to the API model.
 * The serial number is kept as an integer of up to 50 digits, the CRL reason by its enum name, and
 * the legal name as nullable text. modifiedAt defaults to the moment the entity is constructed.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import net.sylarel.core.identity.CordaX500Name
import java.io.Serializable
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Table

/**
 * A request to revoke the certificate with this serial number.
 */
@Entity
@Table(name = "certificate_revocation_request")
data class CertificateRevocationRequestEntity(
        @Id
        @Column(name = "request_id", length = 64)
        val requestId: String,

        @Column(name = "certificate_serial_number", nullable = false, precision = 50, scale = 0)
        val certificateSerialNumber: BigInteger,

        @Column(name = "legal_name", length = 512)
        val legalName: String?,

        @Column(name = "revocation_reason", length = 32, nullable = false)
        @Enumerated(EnumType.STRING)
        val reason: CRLReason,

        @Column(name = "reporter", length = 512, nullable = false)
        val reporter: String,

        @Column(name = "modified_at", nullable = false)
        val modifiedAt: Instant = Instant.now()
) : RequestEntity<CertificateRevocationRequest>, Serializable {
    /**
     * Rebuilds the API model, calling CordaX500Name.parse on the stored legal name only when one
     * is present.
     */
    override fun toRequest() = CertificateRevocationRequest(
            requestId, certificateSerialNumber, modifiedAt, legalName?.let(CordaX500Name::parse), reason, reporter)
}
