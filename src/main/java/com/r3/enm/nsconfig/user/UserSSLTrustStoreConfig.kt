package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeSSLTrustStoreConfig
import java.net.URI
import java.nio.file.Paths
import net.sylarel.core.internal.exists

/**
 * The trust store of an SSL connection; validate false skips the check that the file exists.
 */
data class UserSSLTrustStoreConfig(
    override val location: String,
    override val password: String,
    override val validate: Boolean = true
) : KeyStoreConfig<RuntimeSSLTrustStoreConfig>(
    location,
    password,
    validate,
    ValidationRule("location", "File for TrustStore \"$location\" does NOT exist") {
        /**
         * A relative location resolves against the working directory; with validate false the rule
         * always holds.
         */
        !validate || Paths.get(location).exists()
    }
) {
    // URI(location) throws on a string that is not a valid URI, such as one containing a space.
    override val instantiate: () -> RuntimeSSLTrustStoreConfig = { RuntimeSSLTrustStoreConfig(URI(location), password) }
}
