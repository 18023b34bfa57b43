/*
 * Describes a signing key held in a local keystore, found by alias, with a key password that
 * defaults to the keystore's own password and a default algorithm name. The validation rule opens
 * the keystore, looks up the key and gathers each failure as a message. Instantiate converts the
 * nested keystore settings and passes them on with the alias, password and algorithm.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeLocalSigningKeyConfig
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import java.io.IOException
import java.security.UnrecoverableKeyException

data class UserLocalSigningKeyConfig(
        override val alias : String,
        val keyStore : UserLocalKeyStoreConfig,
        val password : String = keyStore.password,
        val algorithm : String = "ECDSA_SECP256R1_SHA256"
) : UserSigningKeyConfig<RuntimeLocalSigningKeyConfig>(
        alias,
        ValidationRule(
                "keyStore",
                {
                    /**
                     * An empty list comes back when the keystore opened and a key was found under
                     * the alias.
                     */
                    val errors = mutableListOf<String>()

                    try {
                        val ks = X509KeyStore.fromFile(keyStore.file, keyStore.password)
                        try {
                            // The key password is tried here, which may differ from the store
                            // password used to open the file; a wrong one throws
                            // UnrecoverableKeyException.
                            if (ks.internal.getKey(alias, password.toCharArray()) == null) {
                                errors += "No private key with alias $alias in keystore ${keyStore.file}"
                            }
                        } catch (ex : UnrecoverableKeyException) {
                            errors += "Bad password for key with alias $alias in keystore ${keyStore.file}"
                        }
                    } catch (ex : IOException) {
                        // Failures while opening or reading the keystore file land here, so the
                        // alias check is then skipped.
                        errors += "Problem with KeyStore ${keyStore.file} - ${ex.message}"
                    }

                    errors
                }
        )
)
{
    override val instantiate : () -> RuntimeLocalSigningKeyConfig = {
        RuntimeLocalSigningKeyConfig(
                alias,
                keyStore.toRuntimeConfig(),
                password,
                algorithm
        )
    }

    // Both return false, so this key never asks for user input or a global certificate store.
    override fun requiresUserInput() = false

    override fun requiresGlobalCertificateStore() = false
}
