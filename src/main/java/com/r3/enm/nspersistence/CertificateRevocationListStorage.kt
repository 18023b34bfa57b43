package com.r3.enm.nspersistence

import java.security.cert.X509CRL
import java.time.Instant

/**
 * Revocation lists by issuer name. Each save is kept, and only the newest one is read back.
 */
interface CertificateRevocationListStorage {
    /** The latest list of the issuer, such as "DOORMAN". */
    fun getCertificateRevocationList(issuer: String): X509CRL?
    fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant)
}
