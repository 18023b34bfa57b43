/*
 * Holds user-supplied settings for the issuance service and turns them into a
 * RuntimeIssuanceServiceConfig. The base type receives the alias, the ISSUANCE service type, the
 * listener and a rule checking updateInterval. Calling instantiate builds the runtime config,
 * converting the plugin and listener through their own instantiate calls.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig

data class UserIssuanceServiceConfig(

        val updateInterval: Long,
         val versionInfoValidation: VersionInfoValidationConfig=VersionInfoValidationConfig(),
val plugin: UserCsrWorkflowConfig,
 override val alias: String? = ConfigFileServiceType.ISSUANCE.defaultAlias,
 override val enmListener: UserSocketConfig
) : UserIMServiceConfig<RuntimeIssuanceServiceConfig>(
        alias,
        ConfigFileServiceType.ISSUANCE,
        enmListener,
        ValidationRule(
                "updateInterval", "$updateInterval must be at least 1000"
        ) {
                /**
                 * The check passes at exactly 1000; 999 fails, with the message "999 must be at
                 * least 1000".
                 */
                updateInterval >= 1000
        }) {

        // Being a lambda, this builds nothing until it is invoked. versionInfoValidation is passed
        // on as it is.
        override val instantiate: () -> RuntimeIssuanceServiceConfig = {
                RuntimeIssuanceServiceConfig(
                        updateInterval,
                        versionInfoValidation,
                        plugin.instantiate(),
                        alias,
                        enmListener.instantiate()
                )
        }
}
