/*
 * Runtime settings for the network parameters signing task; the type is fixed to
 * SigningType.NETWORK_PARAMETERS and the schedule defaults to null.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.user.signingservice.SigningType

class RuntimeNetworkParametersSigningTaskConfig(
    override val signingKeyAlias: String,
    override val serviceLocationAlias: String,
    override val schedule: RuntimeScheduleConfiguration? = null
) : RuntimeSigningTaskConfig(SigningType.NETWORK_PARAMETERS, signingKeyAlias, serviceLocationAlias, schedule)
