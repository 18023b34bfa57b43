package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeHsmSigningKeyConfig

/**
 * The superclass gets an empty set as its second argument; authThreshold defaults to 1 when not
 * given.
 */
data class UserHsmSigningKeyConfig(
        override val alias: String,
        val keyStore: UserHsmKeyStoreConfig,
        /**
         * The name of the group
         */
        val group: String,
        val specifier: Int,
        val authThreshold: Int = 1,
        val certificateStore: UserLocalKeyStoreConfig? = null
) : UserSigningKeyConfig<RuntimeHsmSigningKeyConfig>(
        alias,
        emptySet()) {
    override val instantiate: () -> RuntimeHsmSigningKeyConfig = {
        RuntimeHsmSigningKeyConfig(
                alias,
                keyStore.toRuntimeConfig(),
                group,
                specifier,
                authThreshold,
                certificateStore?.toRuntimeConfig()
        )
    }

    /**
     * True if any user's credentials may need to be asked for at run time.
     */
    override fun requiresUserInput(): Boolean {
        return keyStore.users.any {
            when(it) {
                is PasswordAuthentication -> {
                    // A user with both a name and a password needs no input; one missing
                    // either is asked for it.
                    if(it.username != null && it.password != null) {
                        false
                    } else {
                        true
                    }
                }
                is KeyFileAuthentication -> {
                    // A key file user needs input only when no password is configured.
                    if(it.password == null) {
                        // No password so we need to ask the user
                        true
                    } else {
                        // Has password, can work it out
                        false
                    }
                }
                else -> true
            }
        }
    }

    /**
     * Without its own certificate store this key relies on the global one.
     */
    override fun requiresGlobalCertificateStore(): Boolean = certificateStore == null
}
