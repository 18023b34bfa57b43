/*
 * Pairs user key store and trust store settings and builds a RuntimeSSLConfig by instantiating
 * each store in turn.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeSSLConfig

data class UserSSLConfig(
    val keyStore: UserSSLKeyStoreConfig,
    val trustStore: UserSSLTrustStoreConfig,
    val validate: Boolean = true
) : RuntimeConfigInstantiable<RuntimeSSLConfig>() {
    /**
     * Only the two stores reach the runtime config; the validate flag is not passed to it.
     */
    override val instantiate: () -> RuntimeSSLConfig = {
        RuntimeSSLConfig(
            keyStore = keyStore.instantiate(),
            trustStore = trustStore.instantiate()
        )
    }
}
