/*
 * Adapts a hash lookup function to a Caffeine CacheLoader, so each cache miss for a hash runs that
 * lookup.
 */
package com.r3.enm.services.networkmap.webservice

import com.github.benmanes.caffeine.cache.CacheLoader
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.SignedNodeInfo

internal class NodeInfoCacheLoader(private val lookup: (SecureHash) -> SignedNodeInfo?) : CacheLoader<SecureHash, SignedNodeInfo?> {

    /**
     * A null from the lookup is passed straight back, and Caffeine records no entry for a null
     * load.
     */
    override fun load(key: SecureHash): SignedNodeInfo? {
        return lookup(key)
    }
}
