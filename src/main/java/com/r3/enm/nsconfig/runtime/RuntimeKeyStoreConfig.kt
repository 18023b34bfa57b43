/*
 * Serves as the base for key store settings, holding a location URI and a password.
 */
package com.r3.enm.nsconfig.runtime

import java.net.URI

abstract class RuntimeKeyStoreConfig(open val location: URI, open val password: String)
