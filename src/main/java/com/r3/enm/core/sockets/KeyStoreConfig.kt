package com.r3.enm.core.sockets

import java.net.URI

/**
 * A key store file of a TLS connection and its password.
 */
abstract class KeyStoreConfig(open val location: URI, open val password: String)
