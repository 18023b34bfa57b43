/*
 * Describes a key store from user settings and converts it into a RuntimeSSLKeyStoreConfig. The
 * superclass gets the location, password, validate flag and one rule checking that a file exists
 * at location.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeSSLKeyStoreConfig
import java.net.URI
import java.nio.file.Paths
import net.sylarel.core.internal.exists

data class UserSSLKeyStoreConfig(
    override val location: String,
    override val password: String,
    override val validate: Boolean = true,
    override val ctx: LoggingContext = LoggingContext(),
    val keyPassword: String = password,
    val keyAlias: String = ""
) : KeyStoreConfig<RuntimeSSLKeyStoreConfig>(
    location,
    password,
    validate,
    ValidationRule("location", "File for KeyStore \"$location\" does NOT exist") {
        /**
         * With validate false the rule passes at once, so a missing file is accepted.
         */
        !validate || Paths.get(location).exists()
    }
), ENMLoggable {
    // keyPassword already defaults to password in the constructor, so this fallback only acts on
    // an explicitly blank value such as "   ". The URI constructor throws URISyntaxException if
    // location is not a valid URI.
    override val instantiate: () -> RuntimeSSLKeyStoreConfig = {
        // A blank 'keyPassword' falls back to the keystore password.
        val keyPassword = if (this.keyPassword.isBlank()) {
            opsLogger.info("Configuration setting 'keyPassword' is missing. Defaulting to keystore password")
            password
        } else {
            this.keyPassword
        }

        RuntimeSSLKeyStoreConfig(
            location = URI(location),
            password = password,
            keyPassword = keyPassword,
            keyAlias = keyAlias
        )
    }
}
