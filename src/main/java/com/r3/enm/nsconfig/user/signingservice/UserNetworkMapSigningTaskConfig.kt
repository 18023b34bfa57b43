/*
 * Describes a network map signing task by signing key alias, service location alias and optional
 * schedule. It passes them with SigningType.NETWORK_MAP to the parent and builds the matching
 * runtime task config.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkMapSigningTaskConfig

data class UserNetworkMapSigningTaskConfig(
        override val signingKeyAlias : String,
        override val serviceLocationAlias : String,
        override val schedule : UserScheduleConfiguration? = null
) : UserSigningTaskConfig<RuntimeNetworkMapSigningTaskConfig>(
        SigningType.NETWORK_MAP,
        signingKeyAlias,
        serviceLocationAlias,
        schedule
) {
    /**
     * A null schedule stays null in the runtime config instead of being converted.
     */
    override val instantiate : () -> RuntimeNetworkMapSigningTaskConfig = {
        RuntimeNetworkMapSigningTaskConfig(signingKeyAlias, serviceLocationAlias, schedule?.toRuntimeConfig())
    }
}
