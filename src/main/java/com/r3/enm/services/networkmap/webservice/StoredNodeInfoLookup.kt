package com.r3.enm.services.networkmap.webservice

import com.r3.enm.nspersistence.NodeInfoStorage
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.SignedNodeInfo

internal class NetworkMapRESTProtocolNodeInfoCacheClosure(private val storage: NodeInfoStorage) : Function1<SecureHash, SignedNodeInfo?> {

    override fun invoke(secureHash: SecureHash): SignedNodeInfo? {
        // Passes the storage result through unchanged, including null, so callers must handle a
        // missing entry.
        return storage.getNodeInfo(secureHash)
    }
}
