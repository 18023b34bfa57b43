/*
 * Runtime settings for the network map signing task; the type is fixed to SigningType.NETWORK_MAP
 * and the schedule defaults to null.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.user.signingservice.SigningType

class RuntimeNetworkMapSigningTaskConfig(
    override val signingKeyAlias: String,
    override val serviceLocationAlias: String,
    override val schedule: RuntimeScheduleConfiguration? = null
) : RuntimeSigningTaskConfig(SigningType.NETWORK_MAP, signingKeyAlias, serviceLocationAlias, schedule)
