/*
 * Holds a quarantined node info with its hash and reason for display.
 */
package com.r3.enm.services.networkmap.shell

import net.sylarel.core.node.NodeInfo

data class QuarantinedNodeInfo(val nodeInfoHash: String, val nodeInfo: NodeInfo, val quarantineReason: String)
