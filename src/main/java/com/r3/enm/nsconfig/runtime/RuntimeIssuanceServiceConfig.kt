/*
 * Configures the issuance workflow service with an update interval, version-info validation rules
 * and its plugin.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.VersionInfoValidationConfig

/**
 * The alias defaults to the issuance type's default alias, but a caller may pass null.
 */
class RuntimeIssuanceServiceConfig(
        val updateInterval: Long,
        val versionInfoValidation: VersionInfoValidationConfig,
        val plugin: RuntimeWorkflowConfig,
        alias: String? = ConfigFileServiceType.ISSUANCE.defaultAlias,
        enmListener: RuntimeSocketConfig
) : RuntimeIMServiceConfig(alias, enmListener)
