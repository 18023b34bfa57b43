package com.r3.enm.nsrepository

import com.r3.enm.corewrapper.sockets.getWithDefaultTimeout
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.DOORMAN_CRL_ISSUER
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.servicesapi.networkmap.payload.NodeInfoHashes
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import net.sylarel.core.crypto.SecureHash

/**
 * The hashes of the current node infos of the public network and of each private network. With a
 * revocation service, nodes whose identity certificate the identity manager's list revokes are left out.
 */
class NodeInfoRetriever(private val networkMapStorage: NetworkMapStorage,
                        private val revocationServiceClient: RevocationServiceClient?,
                        override val ctx: LoggingContext) : ENMLoggable {
    fun getNodeInfoHashes(): NodeInfoHashes {
        // Without a revocation client, or when the retrieval yields no list, no node is filtered
        // out.
        val crl = revocationServiceClient?.let {
            it.crlRetrieval(DOORMAN_CRL_ISSUER).getWithDefaultTimeout()?.crl
        }
        // Sorted by hash so the lists come out in a stable order for comparison with the signed
        // maps.
        val nodeInfos = networkMapStorage.getActiveNodeInfos().sortedBy { it.nodeInfoHash }.filter { entity ->
            crl == null || entity.signedNodeInfo.verified().legalIdentitiesAndCerts.none { identity ->
                identity.certPath.certificates.any(crl::isRevoked)
            }
        }
        val (public, private) = nodeInfos.partition { it.privateNetwork == null }
        return NodeInfoHashes(
                public.map { SecureHash.parse(it.nodeInfoHash) },
                private.groupBy { it.privateNetwork!!.id.lowercase() }.mapValues { (_, nodes) -> nodes.map { SecureHash.parse(it.nodeInfoHash) } })
    }
}
