// Stand-in for the platform library's net.sylarel.nodeapi.internal (not served by any registry).
package net.sylarel.nodeapi.internal

import net.sylarel.core.crypto.Crypto
import net.sylarel.core.node.NodeInfo
import net.sylarel.core.serialization.SerializedBytes
import net.sylarel.core.serialization.deserialize
import java.io.Serializable
import java.security.SignatureException

/** A serialized [NodeInfo] with one signature per legal identity, in the same order. */
class SignedNodeInfo(val raw: SerializedBytes<NodeInfo>, val signatures: List<ByteArray>) : Serializable {
    /** Checks each identity's signature over [raw] and returns the node info; throws on a missing or bad one. */
    fun verified(): NodeInfo {
        val nodeInfo = raw.bytes.deserialize<NodeInfo>()
        if (nodeInfo.legalIdentities.size != signatures.size) {
            throw SignatureException("${nodeInfo.legalIdentities.size} identities but ${signatures.size} signatures")
        }
        nodeInfo.legalIdentities.zip(signatures).forEach { (party, signature) ->
            Crypto.doVerify(party.owningKey, signature, raw.bytes)
        }
        return nodeInfo
    }
}

class NodeInfoAndSigned(val signed: SignedNodeInfo) {
    val nodeInfo: NodeInfo = signed.verified()
}
