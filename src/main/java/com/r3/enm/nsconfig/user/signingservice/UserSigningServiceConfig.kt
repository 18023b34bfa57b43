/*
 * Holds the user-supplied settings for a signing service and turns them into a
 * RuntimeSigningServiceConfig. Signers refer to entries in signingKeys and serviceLocations by
 * alias, and four validation rules check those references: each alias must resolve, scheduled
 * signers may not use keys that need user input, and keys that need a certificate store require
 * globalCertificateStore. The instantiate lambda converts every part through toRuntimeConfig and
 * keeps the map keys unchanged.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserShellConfig

data class UserSigningServiceConfig(

        val shell: UserShellConfig,
        val globalCertificateStore: UserLocalKeyStoreConfig? = null,
        val signingKeys: Map<String, UserSigningKeyConfig<RuntimeSigningKeyConfig>>,
        val serviceLocations: Map<String, UserRemoteENMServiceConfig>,
        val signers: Map<String, UserSigningTaskConfig<RuntimeSigningTaskConfig>>

) : RuntimeConfigInstantiable<RuntimeSigningServiceConfig>(setOf(
        ValidationRule(
                "signingKeys",
                {
                    /**
                     * Yields one message for each signer whose signingKeyAlias is not a key of
                     * signingKeys. For example, signer "a" with alias "k1" and signingKeys holding
                     * only "k2" gives one message naming k1 and a; an empty list means the rule
                     * passes.
                     */
                    signers
                            .filterNot { signingKeys.containsKey(it.value.signingKeyAlias) }
                            .map {
                                "A corresponding key configuration within 'signingKeys' could not be found matching alias " +
                                        "[${it.value.signingKeyAlias}] for signer [${it.key}]"
                            }
                }
        ),
        ValidationRule(
                "serviceLocations",
                {
                    signers
                            .filterNot {
                                // Same check as the signingKeys rule, made against the keys of
                                // serviceLocations.
                                serviceLocations.containsKey(it.value.serviceLocationAlias)
                            }.map {
                                "A corresponding service location configuration within 'serviceLocations' could not be found matching alias " +
                                        "[${it.value.serviceLocationAlias}] for signer [${it.key}]"
                            }

                }
        ),
        ValidationRule(
                "scheduledSigners",
                {
                    // A signer whose key alias is missing counts as not needing input here, so
                    // only the signingKeys rule reports it.
                    signers
                            .filter { (_, signer) -> signer.schedule != null }
                            .filter { (_, signer) ->
                                signingKeys[signer.signingKeyAlias]?.requiresUserInput() ?: false
                            }
                            .map { (name, _) ->
                                "The signer [$name] cannot be scheduled as it requires manual authentication"
                            }
                }
        ),
        ValidationRule(
                "signingKeyCertificateStore",
                {
                    // One global store covers every key, so no signer needs checking.
                    if (globalCertificateStore != null) {
                        return@ValidationRule emptyList()
                    }
                    // The message names only the key alias, so two signers sharing one key give
                    // two identical messages.
                    signers
                            .filter { (_, signer) ->
                                signingKeys[signer.signingKeyAlias]?.requiresGlobalCertificateStore() ?: false
                            }
                            .map { (_, signer) ->
                                "The signing key [${signer.signingKeyAlias}] requires a certificate store to be configured"
                            }
                }
        )
)) {
    // Runs only when invoked. mapValues keeps each alias as the key, so signer aliases still
    // resolve in the runtime maps, and a null store stays null.
    override val instantiate: () -> RuntimeSigningServiceConfig = {
        RuntimeSigningServiceConfig(
                shell.toRuntimeConfig(),
                globalCertificateStore?.toRuntimeConfig(),
                signingKeys.mapValues { it.value.toRuntimeConfig() },
                serviceLocations.mapValues { it.value.toRuntimeConfig() },
                signers.mapValues { it.value.toRuntimeConfig() }
        )
    }
}
