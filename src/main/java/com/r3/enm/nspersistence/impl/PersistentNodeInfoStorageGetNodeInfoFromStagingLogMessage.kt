/*
 * Builds the staging lookup's log text lazily, formatting it only when invoked.
 */
package com.r3.enm.nspersistence.impl

import net.sylarel.core.crypto.SecureHash

class PersistentNodeInfoStorageGetNodeInfoFromStagingLogMessage(private val nodeInfoHash: SecureHash) : () -> String {
    override fun invoke(): String = "Retrieving node info from staging with hash: $nodeInfoHash"
}
