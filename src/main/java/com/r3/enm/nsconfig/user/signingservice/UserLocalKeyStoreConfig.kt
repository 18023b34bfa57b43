/*
 * Holds a keystore path and password, adds a validation rule named "file" whose message names the
 * path when the file is missing, and builds a runtime keystore config from the same two values.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import net.sylarel.core.internal.exists
import java.nio.file.Path

data class UserLocalKeyStoreConfig(
        val file : Path,
        val password : String
) : RuntimeConfigInstantiable<RuntimeLocalKeyStoreConfig>(
        ValidationRule(
                "file",
                "File for KeyStore $file does NOT exist",
                { file.exists() }
        )
)
{
    // Each call of this lambda builds a new runtime config from file and password.
    override val instantiate : () -> RuntimeLocalKeyStoreConfig = {
        RuntimeLocalKeyStoreConfig(file, password)
    }
}
