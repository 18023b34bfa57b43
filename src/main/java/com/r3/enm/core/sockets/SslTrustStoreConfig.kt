/*
 * Trust store settings: only a location URI and a password.
 */
package com.r3.enm.core.sockets

import java.net.URI

data class SslTrustStoreConfig(
        override val location : URI,
        override val password : String
) : KeyStoreConfig(location, password)
