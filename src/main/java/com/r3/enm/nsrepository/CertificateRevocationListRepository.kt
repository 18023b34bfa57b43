package com.r3.enm.nsrepository

import java.security.cert.X509CRL
import java.time.Instant

/**
 * Where a revocation list signer finds the current list of an issuer and saves a new one.
 */
interface CertificateRevocationListRepository {
    /**
     * A null result means no list is found for the issuer.
     */
    fun getCertificateRevocationList(issuer: String): X509CRL?
    fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant)
}
