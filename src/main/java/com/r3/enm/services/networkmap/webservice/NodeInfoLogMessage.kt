/*
 * Defers formatting a signed node info for logging until the message is invoked.
 */
package com.r3.enm.services.networkmap.webservice

import net.sylarel.nodeapi.internal.SignedNodeInfo

internal class NodeInfoLogMessage(private val signedNodeInfo: SignedNodeInfo?) : () -> String {

    override fun invoke(): String {
        // The result of verified() is computed only at build time, and a null node info renders as
        // null.
        return "Node Info: ${signedNodeInfo?.verified()}"
    }
}
