/*
 * Wraps node info storage as a hash-to-node-info function, the shape NodeInfoCacheLoader takes as
 * its lookup.
 */
package com.r3.enm.services.networkmap.webservice

import com.r3.enm.nspersistence.NodeInfoStorage
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.SignedNodeInfo

internal class StoredNodeInfoLookup(private val storage: NodeInfoStorage) : (SecureHash) -> SignedNodeInfo? {

    override fun invoke(secureHash: SecureHash): SignedNodeInfo? {
        // The storage result is passed through unchanged, so any null from storage reaches the
        // caller.
        return storage.getNodeInfo(secureHash)
    }
}
