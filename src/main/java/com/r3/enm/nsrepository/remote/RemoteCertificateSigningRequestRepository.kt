/*
 * Reads approved certificate signing requests from a remote identity manager service and sends
 * back signed certificate paths, through a socket client built and connected when the repository
 * is constructed. Both public operations first wait for the connection: within DEFAULT_TIMEOUT
 * when withTimeout is true, with no limit otherwise. Each then sends one request and awaits its
 * reply with getWithDefaultTimeout. Timeouts become socket exceptions, while a missing reply or an
 * error message from the service becomes a RepositoryException.
 */
package com.r3.enm.nsrepository.remote

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.getWithDefaultTimeout
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient

import java.security.cert.CertPath
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RemoteCertificateSigningRequestRepository(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    private val withTimeout: Boolean = true
) : CertificateSigningRequestRepository, AutoCloseable, ENMLoggable {

    override val ctx = ctx_.subContext("RemoteCertificateSigningRequestRepository")

    /**
     * reconnect is always set to true here, whatever remoteService.reconnect holds; that value
     * only decides whether the warning below is logged.
     */
    private val client: IdentityManagerServiceClient = IdentityManagerServiceClient(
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
        // Connecting during construction means the operations below only wait for the connection
        // and never open it.
        it.connect()
    }

    override fun retrieveApprovedRequests(): Set<CertificateSigningRequest> {

        // Logged before any waiting, so it appears even when the connection never comes.
        opsLogger.info("Requesting approved certificate signing requests...")

        if (withTimeout) {
            try {
                client.waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                // Not connecting within the limit is reported as not connected, with the
                // TimeoutException kept as the cause.
                throw NetworkServicesSocketNotConnectedException("", timeout)
            }
            try {
                // A null reply becomes a RepositoryException; trimMargin removes the indentation
                // up to the "|", so the message reads as two plain lines.
                return client.getApprovedRequests().getWithDefaultTimeout()?.requests
                        ?: throw RepositoryException("""Connection error while retrieving
                            |certificate approved signing requests.""".trimMargin())
            } catch (timeout: TimeoutException) {
                ctx.ops.error("Connection timeout: ${timeout.message ?: "---"}")
                // Only the timeout's message is passed on, not the TimeoutException itself.
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${timeout.message ?: "---"}")
            }
        } else {
            // No timeout version
            val connectionOk = client.waitForConnection().get()
            // Here only the connection wait is unlimited; the request is still awaited with
            // getWithDefaultTimeout, and no catch in this branch wraps its TimeoutException.
            if (connectionOk) {
                return client.getApprovedRequests().getWithDefaultTimeout()?.requests
                        ?: throw RepositoryException("""Connection error while retrieving
                            |certificate approved signing requests.""".trimMargin())
            } else {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
        }
    }

    /**
     * Follows the same wait-then-send steps as retrieveApprovedRequests, and both branches hand
     * the sending to submitAndAwait.
     */
    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) {
        if (withTimeout) {
            try {
                client.waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", timeout)
            }
            try {
                // A TimeoutException from the reply wait inside submitAndAwait reaches the catch
                // below.
                submitAndAwait(requestId, certPath, signedBy)
            } catch (timeout: TimeoutException) {
                ctx.ops.error("Connection timeout: ${timeout.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${timeout.message ?: "---"}")
            }
        } else {
            // No timeout version
            val connectionOk = client.waitForConnection().get()
            if (connectionOk) {
                submitAndAwait(requestId, certPath, signedBy)
            } else {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
        }
    }

    /** The submission's answer is awaited, so a refusal or a late answer reaches the caller. */
    private fun submitAndAwait(requestId: String, certPath: CertPath, signedBy: String) {
        // The client takes signedBy before certPath, unlike this method's parameters. A reply with
        // an errorMessage throws, while a reply without one, or no reply at all, returns normally.
        client.submitCertificate(requestId, signedBy, certPath).getWithDefaultTimeout()?.errorMessage?.let {
            throw RepositoryException("The certificate path was not stored: $it")
        }
    }

    /**
     * Closes the one client that every method here shares.
     */
    override fun close() {
        return client.close()
    }

}
