/*
 * Supplies a fixed remote-service config with port -1, both flags false and no SSL settings.
 */
package com.r3.enm.nsconfig.runtime

@Suppress("EmptyClassBlock", "MagicNumber")
class NullRuntimeRemoteENMServiceConfig : RuntimeRemoteENMServiceConfig(
        host = "",
        port = -1,
        verbose = false,
        reconnect = false,
        ssl = null
)
