/*
 * Serializable node infos: one public list plus private lists keyed by string.
 */
package com.r3.enm.servicesapi.networkmap.payload

import net.sylarel.core.node.NodeInfo
import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
data class NodeInfos(val publicNodeInfos: List<NodeInfo>, val privateNodeInfos: Map<String, List<NodeInfo>>)
