/*
 * Pairs a key store with a trust store; validate defaults to true.
 */
package com.r3.enm.core.sockets

data class SslConfig(
        val keyStore : SslKeyStoreConfig,
        val trustStore: SslTrustStoreConfig,
        val validate : Boolean = true
)
