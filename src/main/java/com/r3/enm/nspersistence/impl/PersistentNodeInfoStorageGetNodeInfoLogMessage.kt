/*
 * Lazily formats the log text for a node info lookup by hash.
 */
package com.r3.enm.nspersistence.impl

import net.sylarel.core.crypto.SecureHash

class PersistentNodeInfoStorageGetNodeInfoLogMessage(private val nodeInfoHash: SecureHash) : () -> String {
    override fun invoke(): String = "Retrieving node info with hash: $nodeInfoHash"
}
