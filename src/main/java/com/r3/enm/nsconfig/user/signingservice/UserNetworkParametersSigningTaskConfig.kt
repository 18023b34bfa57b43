/*
 * Describes a network parameters signing task as the user configures it, and turns it into the
 * matching runtime configuration.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkParametersSigningTaskConfig

data class UserNetworkParametersSigningTaskConfig(
    override val signingKeyAlias: String,
    override val serviceLocationAlias: String,
    override val schedule: UserScheduleConfiguration? = null
) : UserSigningTaskConfig<RuntimeNetworkParametersSigningTaskConfig>(
    SigningType.NETWORK_PARAMETERS, signingKeyAlias, serviceLocationAlias, schedule
) {
    /**
     * When invoked, copies both aliases across and converts the schedule only if one is set,
     * otherwise passing null.
     */
    override val instantiate = {
        RuntimeNetworkParametersSigningTaskConfig(signingKeyAlias, serviceLocationAlias, schedule?.toRuntimeConfig())
    }
}
