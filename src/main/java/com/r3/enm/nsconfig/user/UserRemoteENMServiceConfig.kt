/*
 * Holds user-supplied host, port and connection options for a remote service and turns them into
 * its runtime configuration through instantiate.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig

data class UserRemoteENMServiceConfig (
        val host: String,
        val port: Int,
        val verbose: Boolean = false,
        val reconnect: Boolean = true,
        val ssl: UserSSLConfig? = null
) : RuntimeConfigInstantiable<RuntimeRemoteENMServiceConfig>() {

    /**
     * SSL settings are converted only when given; without them the runtime configuration gets null
     * for SSL.
     */
    override val instantiate: (() -> RuntimeRemoteENMServiceConfig) = {
        RuntimeRemoteENMServiceConfig(host, port, verbose, reconnect, ssl?.toRuntimeConfig())
    }
}
