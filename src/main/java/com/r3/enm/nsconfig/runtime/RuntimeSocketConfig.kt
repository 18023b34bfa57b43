package com.r3.enm.nsconfig.runtime

/**
 * A listening socket; a null ssl means plain TCP.
 */
class RuntimeSocketConfig(
        val port: Int,
        val verbose: Boolean,
        val ssl: RuntimeSSLConfig?
)
