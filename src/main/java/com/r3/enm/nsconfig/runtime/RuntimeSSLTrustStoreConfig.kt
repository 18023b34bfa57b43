/*
 * Trust store holding certificates that a TLS peer is checked against.
 */
package com.r3.enm.nsconfig.runtime

import java.net.URI

class RuntimeSSLTrustStoreConfig(location: URI, password: String) : RuntimeKeyStoreConfig(location, password)
