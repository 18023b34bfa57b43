/*
 * Extends the shared address, database and shell config with network map settings. These are
 * polling interval, version-info validation, an optional local signer, a listener socket, and
 * optional remote identity-manager and revocation services.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.VersionInfoValidationConfig
import net.sylarel.core.utilities.NetworkHostAndPort

/**
 * The class is open to subclasses. Revocation checking defaults to false and private network
 * auto-enrolment to true. The two remote service configs are nullable and have no default.
 */
open class RuntimeNetworkMapConfig(
        address: NetworkHostAndPort,
        val pollingInterval: Long,
        database: RuntimeENMDBConfig,
        shell: RuntimeShellConfig,
        val versionInfoValidation: VersionInfoValidationConfig,
        val localSigner: RuntimeLocalSignerConfig?,
        val enmListener: RuntimeSocketConfig,
        val checkRevocation: Boolean = false,
        val identityManager: RuntimeRemoteENMServiceConfig?,
        val revocation: RuntimeRemoteENMServiceConfig?,
        val privateNetworkAutoEnrolment: Boolean = true
) : RuntimeServiceConfig(address, database, shell)
