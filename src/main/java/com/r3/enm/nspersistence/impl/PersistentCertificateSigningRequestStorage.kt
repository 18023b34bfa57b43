/*
 * Saves certificate signing requests, finds them by id, legal name or public key hash, and records
 * the certificate issued for one. Each call uses its own transaction. Lookups by name or key hash
 * return the newest request by createdAt. Storing a certificate merges a copy of the row that
 * carries it.
 */
package com.r3.enm.nspersistence.impl

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateStatus
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.PrivateNetworkGlobalEntity
import com.r3.enm.nspersistence.findRequest
import net.sylarel.core.crypto.Crypto
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.hash
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.time.Instant
import java.util.UUID
import javax.security.auth.x500.X500Principal

/**
 * The certificate signing requests in the identity manager's database.
 */
class PersistentCertificateSigningRequestStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : CertificateSigningRequestStorage, ENMLoggable {
    override fun saveRequest(request: PKCS10CertificationRequest, privateNetworkId: UUID?): String {
        val requestId = UUID.randomUUID().toString().uppercase()
        // A subject that CordaX500Name.build rejects with IllegalArgumentException is still saved,
        // with a null legal name. Any other exception propagates.
        val legalName = try {
            CordaX500Name.build(X500Principal(request.subject.encoded)).toString()
        } catch (e: IllegalArgumentException) {
            null
        }
        // The key hash is computed before the transaction opens, so a failure here saves nothing.
        val publicKeyHash = Crypto.toSupportedPublicKey(request.subjectPublicKeyInfo).hash.toString()
        database.transaction {
            val privateNetwork = privateNetworkId?.let {
                // Private network ids are stored in upper case, so the UUID text is upper-cased
                // before the lookup. An unknown id throws IllegalArgumentException and no request
                // is saved.
                requireNotNull(session.find(PrivateNetworkGlobalEntity::class.java, it.toString().uppercase())) { "Unknown private network $it" }
            }
            session.save(CertificateSigningRequestEntity(requestId, legalName, publicKeyHash, request, privateNetwork = privateNetwork))
        }
        auditLogger.info("Certificate signing request $requestId saved for $legalName")
        return requestId
    }

    override fun getRequest(requestId: String): CertificateSigningRequest? = database.transaction {
        session.find(CertificateSigningRequestEntity::class.java, requestId)?.toRequest()
    }

    override fun getRequest(legalName: CordaX500Name): CertificateSigningRequest? = database.transaction {
        findRequest(legalName)?.toRequest()
    }

    override fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest? = database.transaction {
        // Compares against the stored text form of the hash and returns the newest match.
        session.createQuery("from ${CertificateSigningRequestEntity::class.java.name} r where r.publicKeyHash = :hash order by r.createdAt desc", CertificateSigningRequestEntity::class.java)
                .setParameter("hash", publicKeyHash.toString())
                .setMaxResults(1)
                .resultList
                .firstOrNull()
                ?.toRequest()
    }

    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) {
        database.transaction {
            val request = requireNotNull(session.find(CertificateSigningRequestEntity::class.java, requestId)) { "No certificate signing request $requestId" }
            // Merges a copy carrying the certificate, VALID status, the signer and the current
            // time. An unknown request id throws before anything changes.
            session.merge(request.copy(certPath = certPath, certStatus = CertificateStatus.VALID, signedBy = signedBy, signedAt = Instant.now()))
        }
        auditLogger.info("Certificate of request $requestId signed by $signedBy stored")
    }
}
