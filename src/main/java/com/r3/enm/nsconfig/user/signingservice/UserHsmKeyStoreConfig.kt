/*
 * Describes an HSM endpoint by host and port, with the list of users that authenticate to it, and
 * converts these into a RuntimeHsmKeyStoreConfig.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeHsmKeyStoreConfig

data class UserHsmKeyStoreConfig(
        val host: String,
        val port: Int,
        val users: List<Authentication>
) : RuntimeConfigInstantiable<RuntimeHsmKeyStoreConfig>() {
    /**
     * Each call builds a new runtime object from the current host, port and users.
     */
    override val instantiate: () -> RuntimeHsmKeyStoreConfig = {
        RuntimeHsmKeyStoreConfig(
                host,
                port,
                users
        )
    }
}
