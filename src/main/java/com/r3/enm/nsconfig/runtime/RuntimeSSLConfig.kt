/*
 * Groups the SSL key store and trust store, and validation is enabled by default.
 */
package com.r3.enm.nsconfig.runtime

class RuntimeSSLConfig(
        val keyStore: RuntimeSSLKeyStoreConfig,
        val trustStore: RuntimeSSLTrustStoreConfig,
        val validate: Boolean = true
)
