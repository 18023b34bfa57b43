package com.r3.enm.nspersistence.doorman

import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import com.r3.enm.nspersistence.X509CRLConverter
import java.security.cert.X509CRL
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Table

/**
 * A certificate revocation list of an issuer, as saved by its signer.
 */
@Entity
@Table(name = "certificate_revocation_list")
data class CertificateRevocationListEntity(
        @Id
        @GeneratedValue
        @Column(name = "id")
        val id: Long = 0,

        @Column(name = "issuer", length = 64, nullable = false)
        val issuer: String,

        @Column(name = "crl_bytes", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = X509CRLConverter::class)
        val crl: X509CRL,

        @Column(name = "signed_by", length = 512, nullable = false)
        val signedBy: String,

        @Column(name = "modified_at", nullable = false)
        val modifiedAt: Instant
)
