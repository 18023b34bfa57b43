package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig

/**
 * A listening socket of the network services' own protocol; ssl is optional.
 */
data class UserSocketConfig(
        val port: Int,
        val verbose: Boolean = false,
        val ssl: UserSSLConfig? = null
) : RuntimeConfigInstantiable<RuntimeSocketConfig>() {
    /**
     * The ssl config is converted only when present, so a null ssl gives a plain TCP socket.
     */
    override val instantiate: () -> RuntimeSocketConfig = { RuntimeSocketConfig(port, verbose, ssl?.toRuntimeConfig()) }
}
