/*
 * Describes a signing key in a local key store; its password defaults to the store's, and it never
 * needs interactive input or the global certificate store.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

data class RuntimeLocalSigningKeyConfig(
    override val alias: String,
    val keyStore: RuntimeLocalKeyStoreConfig,
    val password: String = keyStore.password,
    val algorithm: String = "ECDSA_SECP256R1_SHA256"
) : RuntimeSigningKeyConfig(alias) {

    override fun requiresUserInput() = false

    override fun usingGlobalCertificateStore() = false
}
