/*
 * Describes a key store kept in a local file, using the file path as the location URI.
 */
package com.r3.enm.nsconfig.runtime

import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

class RuntimeLocalKeyStoreConfig(
        val file: Path,
        password: String
) : RuntimeKeyStoreConfig(file.toUri(), password) {

    /**
     * Each call passes the file, the inherited password and createIfMissing (default false) to
     * X509KeyStore.fromFile.
     */
    fun load(createIfMissing: Boolean = false): X509KeyStore {
        return X509KeyStore.fromFile(file, password, createIfMissing)
    }
}
