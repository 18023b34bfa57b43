/*
 * Stores certificate revocation lists in the identity manager's database and reads back the latest
 * one per issuer. Each save adds a new row and nothing here updates an old one, so earlier lists
 * stay in the table.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nspersistence.doorman.CertificateRevocationListEntity
import java.security.cert.X509CRL
import java.time.Instant

/**
 * The certificate revocation lists in the identity manager's database; the newest of an issuer counts.
 */
class PersistentCertificateRevocationListStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : CertificateRevocationListStorage, ENMLoggable {
    override fun getCertificateRevocationList(issuer: String): X509CRL? = database.transaction {
        // Latest means the row with the highest generated id, not the newest modifiedAt. An issuer
        // with no rows gives null.
        session.createQuery("from ${CertificateRevocationListEntity::class.java.name} c where c.issuer = :issuer order by c.id desc", CertificateRevocationListEntity::class.java)
                .setParameter("issuer", issuer)
                .setMaxResults(1)
                .resultList
                .firstOrNull()
                ?.crl
    }

    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant) {
        database.transaction {
            // The id is left at its default 0 so the database generates it, and revokedAt is
            // stored as modifiedAt.
            session.save(CertificateRevocationListEntity(issuer = issuer, crl = crl, signedBy = signedBy, modifiedAt = revokedAt))
        }
        auditLogger.info("Certificate revocation list of $issuer signed by $signedBy saved")
    }
}
