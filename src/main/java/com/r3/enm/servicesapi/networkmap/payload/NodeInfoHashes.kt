/*
 * Serializable lists of node info hashes: one public list and private lists keyed by string.
 */
package com.r3.enm.servicesapi.networkmap.payload

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
data class NodeInfoHashes(val publicNodeInfoHashes: List<SecureHash>, val privateNodeInfoHashes: Map<String, List<SecureHash>>)
