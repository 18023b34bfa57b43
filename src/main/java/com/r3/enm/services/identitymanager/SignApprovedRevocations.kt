/*
 * A signing pass over the revocation service client. It waits for a connection, fetches the
 * approved revocation requests, has the signer build a signed list from them, and submits that
 * list. Each step blocks on its future, and every failure surfaces as an exception from invoke.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.signer.CertificateRevocationListSigner
import com.r3.enm.nsconfig.runtime.RuntimeRevocationServiceConfig
import com.r3.enm.nsdefaults.DOORMAN_CRL_ISSUER
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import java.time.Instant

/**
 * One signing pass through the revocation service's own socket: signs a new revocation list with the approved
 * requests and submits it, which marks those requests done.
 */
internal class SignApprovedRevocations(private val revocationClient: RevocationServiceClient,
                                       private val signer: CertificateRevocationListSigner,
                                       private val service: IMService,
                                       private val serviceConfig: RuntimeRevocationServiceConfig) : () -> Unit {
    override fun invoke() {
        // The connection future's get() blocks. A false result makes check throw
        // IllegalStateException, so no list is signed without a connection.
        check(revocationClient.waitForConnection().get()) { "No connection to the revocation service on port ${serviceConfig.enmListener.port}" }
        val approved = revocationClient.approvedCertificateRevocationRequests().get().data
        val (crl, signedBy) = signer.createSignedCRL(approved)
        // A non-null errorMessage means the save failed. Throwing here keeps the success log below
        // from running and reports the pass as failed.
        revocationClient.saveCertificateRevocationList(crl, DOORMAN_CRL_ISSUER, signedBy, Instant.now()).get().errorMessage?.let {
            throw IllegalStateException("The revocation list was not saved: $it")
        }
        // The count is the approved requests fetched for this pass, which are the requests put
        // into the signed list.
        service.opsLogger.info("Signed a revocation list with ${approved.size} newly approved request(s)")
    }
}
