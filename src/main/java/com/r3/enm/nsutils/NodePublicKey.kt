package com.r3.enm.nsutils

import net.sylarel.core.node.NodeInfo
import java.security.PublicKey

/**
 * The key of the node's CA certificate, which is the key the node's certificate signing request
 * was made for: the issuer of its first legal identity's certificate, or that certificate itself
 * when it has no issuer in the path.
 */
fun nodePublicKey(nodeInfo: NodeInfo): PublicKey =
        nodeInfo.legalIdentitiesAndCerts.first().certPath.certificates.let { it.getOrElse(1) { _ -> it[0] } }.publicKey
