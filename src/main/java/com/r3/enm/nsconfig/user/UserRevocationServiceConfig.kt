/*
 * Holds user settings for the revocation service and turns them into a
 * RuntimeRevocationServiceConfig. The superclass gets the alias, the REVOCATION service type, the
 * listener and one rule needing crlCacheTimeout of at least 1000, so 999 fails and 1000 passes.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeRevocationServiceConfig
import java.nio.file.Path

data class UserRevocationServiceConfig(
    val plugin: UserCrrWorkflowConfig,
    val crlCacheTimeout: Long,
    val crlFiles: List<Path>,
    override val alias: String? = ConfigFileServiceType.REVOCATION.defaultAlias,
    override val enmListener: UserSocketConfig
) : UserIMServiceConfig<RuntimeRevocationServiceConfig>(
    alias,
    ConfigFileServiceType.REVOCATION,
    enmListener,
    ValidationRule("crlCacheTimeout", "$crlCacheTimeout must be at least 1000") { crlCacheTimeout >= 1000 }
) {
    // Nested plugin and listener configs are instantiated as well, while the timeout and CRL paths
    // are passed on unchanged.
    override val instantiate: () -> RuntimeRevocationServiceConfig = {
        RuntimeRevocationServiceConfig(
            plugin = plugin.instantiate(),
            crlCacheTimeout = crlCacheTimeout,
            crlFiles = crlFiles,
            alias = alias,
            enmListener = enmListener.instantiate()
        )
    }
}
