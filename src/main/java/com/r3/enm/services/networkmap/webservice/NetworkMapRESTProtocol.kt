/*
 * Serves the network map's node-facing HTTP endpoints. Handlers that read input run inside
 * refusing, which turns RequestException, IllegalArgumentException and IOException into a 400 with
 * the message and rethrows anything else. verified turns a SignatureException into a
 * RequestException. found serializes any non-null answer and gives 404 for null. Node infos are
 * read through a cache that expires after the polling interval, and each hit is checked to still
 * be current.
 */
package com.r3.enm.services.networkmap.webservice

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.networkmap.NodeInfoPublisher
import jakarta.ws.rs.Consumes
import jakarta.ws.rs.GET
import jakarta.ws.rs.POST
import jakarta.ws.rs.Path
import jakarta.ws.rs.PathParam
import jakarta.ws.rs.Produces
import jakarta.ws.rs.QueryParam
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.NodeInfoAndSigned
import net.sylarel.nodeapi.internal.SignedNodeInfo
import java.io.IOException
import java.security.SignatureException
import java.util.concurrent.TimeUnit

/**
 * The network map's HTTP service for nodes: publish a node info, acknowledge a parameters update, and get the network
 * maps, node infos and network parameters. Bodies are serialized values; a refused request gets 400 and the reason.
 */
@Path("network-map")
@Produces(MediaType.APPLICATION_OCTET_STREAM)
class NetworkMapRESTProtocol(private val nodeInfoStorage: NodeInfoStorage,
                             private val networkMapStorage: NetworkMapStorage,
                             private val config: RuntimeNetworkMapConfig,
                             private val nodeInfoPublisher: NodeInfoPublisher,
                             override val ctx: LoggingContext) : ENMRestHandler, ENMLoggable {
    /** A request the node got wrong; the node is told the message. */
    class RequestException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Entries expire pollingInterval milliseconds after they are written. For example, 10000 keeps
     * a node info for ten seconds before it is loaded again.
     */
    private val nodeInfoCache: LoadingCache<SecureHash, SignedNodeInfo?> = Caffeine.newBuilder()
            .expireAfterWrite(config.pollingInterval, TimeUnit.MILLISECONDS)
            .build(NodeInfoCacheLoader(StoredNodeInfoLookup(nodeInfoStorage)))

    /** Publishes a node info; an empty [privateNetworkId] means no private network, none means not given. */
    @POST
    @Path("publish")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun publish(input: ByteArray, @QueryParam("privateNetworkId") privateNetworkId: String?): Response = refusing {
        /**
         * A SignatureException from reading or wrapping the body becomes a refused request.
         */
        val nodeInfoAndSigned = verified { NodeInfoAndSigned(input.deserialize<SignedNodeInfo>()) }
        val minimumPlatformVersion = config.versionInfoValidation.minimumPlatformVersion
        /**
         * Unlike registration, the version comes from the signed node info, not a header. For
         * example, with a minimum of 5, a node reporting 4 gets 400.
         */
        if (nodeInfoAndSigned.nodeInfo.platformVersion < minimumPlatformVersion) {
            throw RequestException("Minimum platform version is $minimumPlatformVersion")
        }
        /**
         * privateNetworkId is passed on as given: null, empty or an id.
         */
        nodeInfoPublisher.publish(privateNetworkId, nodeInfoAndSigned)
        Response.ok().build()
    }

    /** Records that the node whose identity signed the body accepts the parameters update to the hash it holds. */
    @POST
    @Path("ack-parameters")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun ackNetworkParameters(input: ByteArray): Response = refusing {
        val signedParametersHash = input.deserialize<SignedDataWithCert<SecureHash>>()
        // Arguments are evaluated before the call, so a bad signature stops the request before
        // anything is recorded. The ack is stored against the signing key.
        nodeInfoStorage.ackNodeInfoParametersUpdate(signedParametersHash.sig.by.publicKey, verified { signedParametersHash.verified() })
        Response.ok().build()
    }

    @GET
    fun getNetworkMap(): Response {
        opsLogger.info(NetworkMapRequestLogMessage)
        // Only the public map is served here. When there is none, the response is 404.
        return found(networkMapStorage.getNetworkMaps().publicNetworkMap?.toSignedNetworkMap())
    }

    @GET
    @Path("{id}")
    fun getNetworkMap(@PathParam("id") privateNetworkID: String?): Response {
        opsLogger.info(PrivateNetworkMapRequestLogMessage(privateNetworkID))
        // The id is lower-cased, so the lookup only matches keys stored in lower case. A missing
        // map gives 404.
        return found(networkMapStorage.getNetworkMaps().privateNetworkMap[privateNetworkID?.lowercase()]?.toSignedNetworkMap())
    }

    @GET
    @Path("node-info/{nodeInfoHash}")
    fun getNodeInfo(@PathParam("nodeInfoHash") nodeInfoHash: String): Response = refusing {
        opsLogger.debug(NodeInfoRequestLogMessage(nodeInfoHash))
        val hash = SecureHash.parse(nodeInfoHash)
        // A cached value can be superseded within the expiry window, so each hit is confirmed
        // current in storage. A stale node info gives 404 even while cached. A cache miss that
        // yields null skips the check.
        val signedNodeInfo = nodeInfoCache.get(hash)?.takeIf {
            val current = nodeInfoStorage.isCurrentNodeInfo(hash)
            if (!current) opsLogger.debug(NodeInfoNotCurrentLogMessage)
            current
        }
        opsLogger.debug(NodeInfoLogMessage(signedNodeInfo))
        found(signedNodeInfo)
    }

    @GET
    @Path("network-parameters/{hash}")
    fun getNetworkParameters(@PathParam("hash") hash: String): Response = refusing {
        opsLogger.info(NetworkParametersRequestLogMessage(hash))
        // Unknown parameters give null, which found turns into 404.
        val signed = networkMapStorage.getSignedNetworkParameters(SecureHash.parse(hash))
        opsLogger.info(NetworkParametersProcessedLogMessage(hash))
        opsLogger.debug(NetworkParametersLogMessage(signed))
        found(signed)
    }

    private fun found(value: Any?): Response =
            if (value == null) Response.status(Response.Status.NOT_FOUND).build() else Response.ok(value.serialize().bytes).build()

    /**
     * Generic, so the caller gets the read value back unchanged.
     */
    private fun <T> verified(read: () -> T): T = try {
        read()
    } catch (e: SignatureException) {
        throw RequestException("Invalid signature: ${e.message}", e)
    }

    private fun refusing(handle: () -> Response): Response = try {
        handle()
    } catch (e: Exception) {
        // Other exceptions propagate to the container instead of becoming 400.
        if (e !is RequestException && e !is IllegalArgumentException && e !is IOException) throw e
        opsLogger.warn("Request refused: ${e.message}")
        Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.message).build()
    }
}
