/*
 * Reads approved certificate revocation requests from a remote revocation service, and fetches and
 * stores certificate revocation lists there, through one socket client. The client is built and
 * its connection started when the repository is constructed. Only getApprovedRevocationRequests
 * waits for that connection; the list methods send their request straight away. Timeouts become
 * socket exceptions, a refusal to save becomes a RepositoryException, and close releases the
 * client.
 */
package com.r3.enm.nsrepository.remote

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.corewrapper.sockets.getWithDefaultTimeout
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.nsrepository.CertificateRevocationRequestRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.revocation.RevocationServiceClient

import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * withTimeout only changes getApprovedRevocationRequests: bounded waits when true, an unlimited
 * connection wait and request when false.
 */
class RemoteCertificateRevocationRequestRepository(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    private val withTimeout: Boolean = true
) : CertificateRevocationRequestRepository, CertificateRevocationListRepository, AutoCloseable, ENMLoggable {

    override val ctx = ctx_.subContext("RemoteCertificateRevocationRequestRepository")

    /**
     * reconnect is always set to true here, whatever remoteService.reconnect holds; that config
     * value only decides whether the warning below is logged.
     */
    private val client: RevocationServiceClient = RevocationServiceClient(
            remoteService.host,
            remoteService.port,
            SocketConfig(
                    verbose = remoteService.verbose,
                    reconnect = true,
                    sslConfig = remoteService.ssl?.nsNetty()
            ),
            ctx
    ).also {
        // Just warn in case client tries to overwrite it via the ENM config
        if (!remoteService.reconnect) opsLogger.warn("client reconnect is disabled via config. Ignoring as service requires automatic reconnect")
        // Connecting during construction lets the methods below wait for or reuse the connection
        // instead of opening it.
        it.connect()
    }

    override fun getApprovedRevocationRequests(): Set<CertificateRevocationRequest> {
        if (withTimeout) {
            try {
                // The connection wait and the request below are each bounded by DEFAULT_TIMEOUT.
                client.waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                // Not connecting within the limit is reported as not connected, with the
                // TimeoutException kept as the cause.
                throw NetworkServicesSocketNotConnectedException("", timeout)
            }
            try {
                // A reply that does not come within DEFAULT_TIMEOUT ends in the catch below.
                val requests = client.approvedCertificateRevocationRequests().getWithDefaultTimeout()!!
                // A null reply would already have failed at the !! above with a
                // NullPointerException.
                return requests.data
            } catch (timeout: TimeoutException) {
                ctx.ops.error("Connection timeout: ${timeout.message ?: "---"}")
                // The new exception carries the timeout's message but not the TimeoutException
                // itself.
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${timeout.message ?: "---"}")
            }
        } else {
            // No timeout version
            val connectionOk = client.waitForConnection().get()
            // With no limit, the connection future's Boolean decides: false means the attempt
            // failed.
            if (connectionOk) {
                val requests = client.approvedCertificateRevocationRequests().get()
                return requests.data
            } else {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
        }
    }

    /** Called after [getApprovedRevocationRequests], so the connection is up already. */
    override fun getCertificateRevocationList(issuer: String): X509CRL? = client.crlRetrieval(issuer).getWithDefaultTimeout()?.crl

    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String, signedBy: String, revokedAt: Instant) {
        // A reply carrying an errorMessage means the service refused the list; otherwise the
        // method returns normally.
        client.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt).getWithDefaultTimeout()?.errorMessage?.let {
            throw RepositoryException("The revocation list was not saved: $it")
        }
    }

    override fun close() {
        // Closes the one client that every method here shares.
        return client.close()
    }

}
