/*
 * Builds and signs the identity manager's revocation list by keeping every entry of the stored
 * current list and adding approved requests whose serial is not yet listed, dated by their
 * modification time. Signing runs inside signer.withAuthenticatedSigner, which yields the CRL
 * paired with the signing certificate's subject name, and the entry count is audit-logged
 * afterwards.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.DOORMAN_CRL_ISSUER
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import java.net.URL
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.time.Duration
import java.util.Date

/**
 * Signs the identity manager's revocation list: the entries of its current list and the approved revocation requests.
 */
class CertificateRevocationListSigner(private val repository: CertificateRevocationListRepository,
                                      private val nextUpdate: Duration,
                                      private val crlDistributionUrl: URL,
                                      private val signer: Signer,
                                      context: LoggingContext) : ENMLoggable {
    override val ctx = context

    /** The new list with the name of the certificate that signed it. */
    fun createSignedCRL(approvedRequests: Collection<CertificateRevocationRequest>): Pair<X509CRL, String> {
        // With no stored list or no entries, current is empty; an entry without a reason gets
        // UNSPECIFIED.
        val current = repository.getCertificateRevocationList(DOORMAN_CRL_ISSUER)?.revokedCertificates.orEmpty()
                .map { Revocation(it.serialNumber, it.revocationDate, it.revocationReason ?: CRLReason.UNSPECIFIED) }
        // A serial already listed is not added again: current {5} with requests {5, 7} gives 5,
        // keeping its stored date and reason, then 7.
        val revocations = current + approvedRequests.filter { request -> current.none { it.certificateSerialNumber == request.certificateSerialNumber } }
                .map { Revocation(it.certificateSerialNumber, Date.from(it.modifiedAt), it.reason) }
        return signer.withAuthenticatedSigner {
            createSignedCrl(it, crlDistributionUrl, nextUpdate, revocations) to it.signerCertChain.first().subjectX500Principal.name
        }.also { auditLogger.info("Signed a revocation list of ${revocations.size} certificate(s)") }
    }
}
