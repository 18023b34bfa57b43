/*
 * Signing task that fetches approved revocation requests from the remote revocation service and
 * signs a new CRL over them with CertificateRevocationListSigner. It stores the CRL back through
 * the same repository under DOORMAN_CRL_ISSUER. The interactive and headless entry points differ
 * only in whether the remote repository uses a timeout. The repository is closed by use whether
 * signing succeeds or throws.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.CertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsdefaults.DOORMAN_CRL_ISSUER
import com.r3.enm.nsrepository.remote.RemoteCertificateRevocationRequestRepository
import java.net.URL
import java.time.Duration
import java.time.Instant

/**
 * Signs a new revocation list of the identity manager with its approved revocation requests, next updated after
 * [updatePeriod] milliseconds.
 */
internal class CrlSigningTask private constructor(
        signer: Signer,
        private val revocationService: RuntimeRemoteENMServiceConfig,
        private val updatePeriod: Long,
        private val crlDistributionPoint: URL,
        override val ctx: LoggingContext) : SigningTask(signer, ctx) {

    companion object {
        /**
         * The constructor is private, so make is the only way to build the task.
         */
        fun make(signer: Signer, revocationService: RuntimeRemoteENMServiceConfig, updatePeriod: Long, crlDistributionPoint: URL, ctx: LoggingContext): CrlSigningTask {
            return CrlSigningTask(signer, revocationService, updatePeriod, crlDistributionPoint, ctx)
        }
    }

    override fun run(renderer: Renderer) = run(renderer, withTimeout = false)

    override fun runHeadless(renderer: Renderer) = run(renderer, withTimeout = true)

    private fun run(renderer: Renderer, withTimeout: Boolean) {
        renderer.printLine("Fetching approved certificate revocation requests from the revocation service")
        RemoteCertificateRevocationRequestRepository(revocationService, ctx, withTimeout).use { repository ->
            val approved = repository.getApprovedRevocationRequests()
            // updatePeriod is read as milliseconds: 86400000 gives a one-day update period.
            val (crl, signedBy) = CertificateRevocationListSigner(repository, Duration.ofMillis(updatePeriod), crlDistributionPoint, signer, ctx)
                    .createSignedCRL(approved)
            // The CRL is saved with the identity returned by the signer and the current time.
            repository.saveCertificateRevocationList(crl, DOORMAN_CRL_ISSUER, signedBy, Instant.now())
            renderer.printLine("Successfully signed a revocation list with ${approved.size} new revocation(s)")
        }
    }
}
