/*
 * Runs each repository operation as a request on a NetworkMapServiceClient, which connects when
 * the repository is built and is closed by close. Every request goes through waitAndRun and waits
 * with the default timeout. A missing answer becomes a RepositoryException, and for the two saves
 * so does an error message in the answer. Reads return one field of the answer, which may itself
 * be null.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.client.waitAndRun
import com.r3.enm.corewrapper.sockets.getWithDefaultTimeout
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * The network map reached over its socket, for the standalone signer. With retryOnFailure the
 * client reconnects after a lost connection.
 */
class RemoteNetworkMapRepository(
        networkMapService: RuntimeRemoteENMServiceConfig,
        context: LoggingContext,
        retryOnFailure: Boolean
) : NetworkMapRepository, AutoCloseable, ENMLoggable {

    /**
     * A sub-context of the given one is used for both the client and this class's logging.
     */
    override val ctx = context.subContext("RemoteNetworkMapRepository")

    /**
     * Connects during construction, before any call. Reconnecting follows retryOnFailure, not the
     * service config's own flag, and SSL settings are passed only when ssl is set.
     */
    private val client = NetworkMapServiceClient(
            networkMapService.host,
            networkMapService.port,
            SocketConfig(networkMapService.verbose, retryOnFailure, networkMapService.ssl?.nsNetty()),
            ctx
    ).also { it.connect() }

    /**
     * A null from waitAndRun, or from the request itself, becomes a RepositoryException naming the
     * description, so callers get either an answer or an exception.
     */
    private fun <T> call(description: String, request: () -> T?): T =
            client.waitAndRun(ctx) { request() } ?: throw RepositoryException("No answer from the network map to $description")

    /**
     * A null message means the network map accepted; any other value throws with that message
     * appended.
     */
    private fun check(description: String, errorMessage: String?) {
        if (errorMessage != null) throw RepositoryException("The network map refused $description: $errorMessage")
    }

    /**
     * The answer itself is required, but its networkParameters may be null.
     */
    override fun getLatestUnsignedNetworkParameters(): UnsignedNetworkParametersData? =
            call("the unsigned network parameters request") { client.latestUnsignedNetworkParametersRetrieval().getWithDefaultTimeout() }.networkParameters

    /**
     * The answer itself is required, but its networkMapsData may be null.
     */
    override fun getLatestUnsignedNetworkMap(): NetworkMapsData? =
            call("the unsigned network map request") { client.latestUnsignedNetworkMapRetrieval().getWithDefaultTimeout() }.networkMapsData

    /**
     * Fails first if there is no answer, then if the answer carries a refusal message.
     */
    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?) =
            check("the network parameters", call("the network parameters") { client.saveNetworkParameters(networkParameters, signature).getWithDefaultTimeout() }.errorMessage)

    /**
     * Fails in the same two ways as saveNetworkParameters, with the network id passed through as
     * given.
     */
    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) =
            check("the network map", call("the network map") { client.saveNewNetworkMap(networkId, signedNetworkMap).getWithDefaultTimeout() }.errorMessage)

    /**
     * Closes the client that the constructor opened.
     */
    override fun close() = client.close()
}
