/*
 * Key store settings where keyPassword falls back to the store password when omitted.
 */
package com.r3.enm.core.sockets

import java.net.URI

data class SslKeyStoreConfig(
        override val location : URI,
        override val password : String,
        val keyPassword : String = password,
        val keyAlias: String = ""
) : KeyStoreConfig(location, password) {
    /**
     * Keeps location and password, dropping the key password and alias.
     */
    fun asTrustStore(): SslTrustStoreConfig = SslTrustStoreConfig(location, password)
}
