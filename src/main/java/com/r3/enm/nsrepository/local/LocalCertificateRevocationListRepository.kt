/*
 * Hands both repository calls straight to CertificateRevocationListStorage and adds nothing of its
 * own.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import java.security.cert.X509CRL
import java.time.Instant

/**
 * The identity manager's own revocation lists, for the signer that runs inside it.
 */
class LocalCertificateRevocationListRepository(private val crlStorage: CertificateRevocationListStorage) : CertificateRevocationListRepository {
    /**
     * Whatever the storage returns, null included, is passed on unchanged.
     */
    override fun getCertificateRevocationList(issuer: String): X509CRL? = crlStorage.getCertificateRevocationList(issuer)

    /**
     * Saving, and any failure of it, is left wholly to the storage.
     */
    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant) =
            crlStorage.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt)
}
