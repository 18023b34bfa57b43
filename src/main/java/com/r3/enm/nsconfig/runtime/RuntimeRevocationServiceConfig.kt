/*
 * Configures the revocation workflow service with its plugin, a CRL cache timeout and a list of
 * CRL file paths.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.ConfigFileServiceType
import java.nio.file.Path

/**
 * The alias defaults to the revocation type's default alias, but the listener has no default.
 */
class RuntimeRevocationServiceConfig(
        val plugin: RuntimeWorkflowConfig,
        val crlCacheTimeout: Long,
        val crlFiles: List<Path>,
        alias: String? = ConfigFileServiceType.REVOCATION.defaultAlias,
        enmListener: RuntimeSocketConfig
) : RuntimeIMServiceConfig(alias, enmListener)
