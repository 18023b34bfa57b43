/*
 * Keeps a certificate path as one row under a 64-character hash string, turning it to and from its
 * column through CertPathConverter; network map and network parameters rows link to it as their
 * parent chain.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.enm.nspersistence.CertPathConverter
import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import java.security.cert.CertPath
import java.security.cert.X509Certificate
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * The issuers of a signing certificate, under the SHA-256 of the path's encoding.
 */
@Entity
@Table(name = "certificate_chain")
data class CertificateChainEntity(
        @Id
        @Column(name = "hash", length = 64)
        val hash: String,

        @Column(name = "cert_path", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = CertPathConverter::class)
        val certPath: CertPath
) {
    /**
     * Casts each certificate of the path in its order, so the path must hold only X.509
     * certificates or reading this throws ClassCastException.
     */
    val certificates: List<X509Certificate> get() = certPath.certificates.map { it as X509Certificate }
}
