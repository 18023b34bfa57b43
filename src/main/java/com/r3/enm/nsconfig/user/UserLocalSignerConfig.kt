/*
 * Describes a signer that uses one private key from a local key store file. Its validation rule
 * opens the store, tries to read the key under keyAlias and collects each problem as a message.
 * The key password defaults to the store password, and the timeout defaults to 30000 milliseconds.
 * Calling instantiate converts the key store settings and passes the other values to the runtime
 * config.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig

import java.io.IOException
import java.net.URL
import java.security.UnrecoverableKeyException

import net.sylarel.core.internal.exists
import net.sylarel.core.utilities.seconds
import net.sylarel.nodeapi.internal.crypto.X509KeyStore

data class UserLocalSignerConfig(
        val keyStore: UserLocalKeyStoreConfig,
        val keyAlias: String,
        val keyPassword: String = keyStore.password,
        val signInterval: Long,
        val timeout: Long = 30.seconds.toMillis(),
        val crlDistributionUrl: URL? = null): RuntimeConfigInstantiable<RuntimeLocalSignerConfig>(
        ValidationRule(
                "keyStore",
                {
                    // Collects problems with loading the key store or reading the signing key from it
                    val errors = mutableListOf<String>()
                    /**
                     * If the file does not exist, this rule adds nothing and returns an empty
                     * list.
                     */
                    if (keyStore.file.exists()) {
                        try {
                            // Any IOException while loading the store skips the key lookup and is
                            // reported below.
                            val loadedKeyStore = X509KeyStore.fromFile(keyStore.file, keyStore.password)
                            try {
                                // getKey returns null when no key is stored under keyAlias, and
                                // the elvis operator then records that.
                                loadedKeyStore.internal.getKey(keyAlias, keyPassword.toCharArray())
                                        ?: errors.add("No private key with alias $keyAlias in keystore ${keyStore.file}")
                            } catch (e: UnrecoverableKeyException) {
                                // Thrown when keyPassword does not unlock the key stored under
                                // that alias.
                                errors.add("Bad password for key with alias $keyAlias in keystore ${keyStore.file}")
                            }
                        } catch (e: IOException) {
                            errors.add("Problem with KeyStore ${keyStore.file} - ${e.message}")
                        }
                    }
                    /**
                     * An empty list means this rule found no problem.
                     */
                    errors
                }
        )
) {
    // The key store settings are converted only when this is invoked.
    override val instantiate: () -> RuntimeLocalSignerConfig = {
        RuntimeLocalSignerConfig(
                keyStore.toRuntimeConfig(),
                keyAlias,
                keyPassword,
                signInterval,
                timeout,
                crlDistributionUrl
        )
    }


}
