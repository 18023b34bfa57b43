/*
 * Describes a signing key held in an HSM and decides whether unlocking it needs interactive input
 * and whether the global certificate store applies.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

data class RuntimeHsmSigningKeyConfig(
    override val alias: String,
    val keyStore: RuntimeHsmKeyStoreConfig,
    val group: String,
    val specifier: Int,
    val authThreshold: Int = 1,
    val certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeSigningKeyConfig(alias) {

    /**
     * Any single user needing input makes the whole key need it; an empty user list gives false.
     */
    override fun requiresUserInput(): Boolean = keyStore.users.any(::requiresUserInput)

    override fun usingGlobalCertificateStore() = certificateStore == null

    /**
     * Card readers always need input; password and key file logins need it only when their
     * password is null.
     */
    private fun requiresUserInput(authentication: Authentication): Boolean = when (authentication) {
        is CardReaderAuthentication -> true
        is PasswordAuthentication -> authentication.password == null
        is KeyFileAuthentication -> authentication.password == null
    }
}
