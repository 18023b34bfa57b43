package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import net.sylarel.core.utilities.NetworkHostAndPort

/**
 * The Network Map configuration specified by the user
 *
 * @property address the endpoint the network map server is running on
 * @property database configuration for the database
 * @property pollingInterval polling interval, must be at least 1000
 * @property versionInfoValidation VersionInfo validation options
 * @property localSigner configuration for the local signer
 * @property enmListener configuration of the ENM listener socket
 * @property checkRevocation whether to check revocation status
 * @property identityManager configuration of the remote identity manager service
 * @property revocation configuration of the remote revocation service
 * @property privateNetworkAutoEnrolment whether nodes in a private network are automatically enrolled
 * @property shell configuration of the administration shell
 */
data class UserNetworkMapConfig(
    val address: NetworkHostAndPort,
    val database: UserENMDBConfig,
    val pollingInterval: Long,
    val versionInfoValidation: VersionInfoValidationConfig = VersionInfoValidationConfig(),
    val localSigner: UserLocalSignerConfig?,
    val enmListener: UserSocketConfig,
    val checkRevocation: Boolean = false,
    val identityManager: UserRemoteENMServiceConfig? = null,
    val revocation: UserRemoteENMServiceConfig? = null,
    val privateNetworkAutoEnrolment: Boolean = true,
    val shell: UserShellConfig = UserShellConfig()
) : UserServiceConfig<RuntimeNetworkMapConfig>(setOf(
        ValidationRule("pollingInterval", "$pollingInterval must be at least 1000") { pollingInterval >= 1000 },
        ValidationRule("enmListener.port", "- identical port defined in 'address'") { enmListener.port != address.port },
        ValidationRule("shell.sshdPort", "- identical port defined in 'address'") { shell.sshdPort == null || shell.sshdPort != address.port },
        ValidationRule("shell.sshdPort", "- identical port defined as 'enmListener.port'") { shell.sshdPort == null || shell.sshdPort != enmListener.port }
)) {

    // Builds the runtime configuration; missing remote services fall back to the null configuration
    override val instantiate: (() -> RuntimeNetworkMapConfig) = {
        RuntimeNetworkMapConfig(
                address,
                pollingInterval,
                database.toRuntimeConfig(),
                shell.toRuntimeConfig(),
                versionInfoValidation,
                localSigner?.toRuntimeConfig(),
                enmListener.instantiate(),
                checkRevocation,
                identityManager?.toRuntimeConfig() ?: NullRuntimeRemoteENMServiceConfig(),
                revocation?.toRuntimeConfig() ?: NullRuntimeRemoteENMServiceConfig(),
                privateNetworkAutoEnrolment
        )
    }
}
