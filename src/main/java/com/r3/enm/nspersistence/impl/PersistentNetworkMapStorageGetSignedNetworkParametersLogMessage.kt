/*
 * Builds a log message that names the hash of the signed network parameters being requested.
 */
package com.r3.enm.nspersistence.impl

import net.sylarel.core.crypto.SecureHash

internal class PersistentNetworkMapStorageGetSignedNetworkParametersLogMessage(private val hash: SecureHash) : () -> String {
    override fun invoke(): String = "Get signed network parameters with hash: $hash"
}
