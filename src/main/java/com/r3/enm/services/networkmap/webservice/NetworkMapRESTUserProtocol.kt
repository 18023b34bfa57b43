/*
 * Serves one read-only endpoint that returns all active node infos, serialized as a NodeInfos:
 * public entries in a list and private entries grouped by network id.
 */
package com.r3.enm.services.networkmap.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.servicesapi.networkmap.payload.NodeInfos
import jakarta.ws.rs.GET
import jakarta.ws.rs.Path
import jakarta.ws.rs.Produces
import jakarta.ws.rs.core.MediaType
import net.sylarel.core.serialization.serialize

/**
 * Read-only HTTP view of the network for its users: the current node infos, public ones and per private network.
 */
@Path("network-map-user")
class NetworkMapRESTUserProtocol(private val nodeInfoStorage: NodeInfoStorage,
                                 private val networkMapStorage: NetworkMapStorage,
                                 private val config: RuntimeNetworkMapConfig,
                                 override val ctx: LoggingContext) : ENMRestHandler, ENMLoggable {
    @GET
    @Path("node-infos")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getNodeInfos(): ByteArray {
        // partition puts entries that have a private network in the first list and the rest in the
        // second.
        val (privateNodeInfos, publicNodeInfos) = networkMapStorage.getActiveNodeInfos().partition { it.privateNetwork != null }
        // Every signed node info is verified on the way out, so one that fails makes the whole
        // request fail. Private groups are keyed by lower-cased id, so ids that differ only in
        // case share one list.
        return NodeInfos(publicNodeInfos.map { it.signedNodeInfo.verified() },
                privateNodeInfos.groupBy({ it.privateNetwork!!.id.lowercase() }, { it.signedNodeInfo.verified() })).serialize().bytes
    }
}
