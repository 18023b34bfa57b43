/*
 * Signing task that opens a remote repository of certificate signing requests on the identity
 * manager. It has CertificateSigningRequestSigner issue certificates for all approved requests,
 * each valid for validDays. Interactive and headless runs differ only in the timeout flag of the
 * remote repository, which use closes afterwards.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.CertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.RemoteCertificateSigningRequestRepository
import java.net.URL
import java.time.Duration

/**
 * Issues the certificates of the identity manager's approved certificate signing requests, valid for [validDays].
 */
internal class CsrSigningTask private constructor(
        signer: Signer,
        private val identityManagerService: RuntimeRemoteENMServiceConfig,
        private val validDays: Duration,
        private val crlDistributionPoint: URL?,
        override val ctx: LoggingContext) : SigningTask(signer, ctx) {

    companion object {
        fun make(signer: Signer, identityManagerService: RuntimeRemoteENMServiceConfig, validDays: Duration, crlDistributionPoint: URL?, ctx: LoggingContext): CsrSigningTask {
            return CsrSigningTask(signer, identityManagerService, validDays, crlDistributionPoint, ctx)
        }
    }

    override fun run(renderer: Renderer) = run(renderer, withTimeout = false)

    override fun runHeadless(renderer: Renderer) = run(renderer, withTimeout = true)

    private fun run(renderer: Renderer, withTimeout: Boolean) {
        renderer.printLine("Fetching approved certificate signing requests from the identity manager")
        RemoteCertificateSigningRequestRepository(identityManagerService, ctx, withTimeout).use { repository ->
            CertificateSigningRequestSigner(repository, crlDistributionPoint, validDays, signer, ctx).signCertificateSigningRequests()
        }
        // Printed only after use returns without an exception; it does not report how many
        // requests were signed.
        renderer.printLine("Successfully signed the approved certificate signing requests")
    }
}
