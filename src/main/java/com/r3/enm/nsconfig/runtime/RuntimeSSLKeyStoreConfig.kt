/*
 * Key store whose keyPassword unlocks the key entry named keyAlias.
 */
package com.r3.enm.nsconfig.runtime

import java.net.URI

class RuntimeSSLKeyStoreConfig(
        location: URI,
        password: String,
        val keyPassword: String,
        val keyAlias: String
) : RuntimeKeyStoreConfig(location, password)
