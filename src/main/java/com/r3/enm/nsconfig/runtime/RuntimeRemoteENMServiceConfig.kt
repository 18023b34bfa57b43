/*
 * Holds connection settings for a remote service: host, port, verbose and reconnect flags, and
 * optional SSL.
 */
package com.r3.enm.nsconfig.runtime

open class RuntimeRemoteENMServiceConfig(
        val host: String,
        val port: Int,
        val verbose: Boolean,
        val reconnect: Boolean,
        val ssl: RuntimeSSLConfig?
)
