/*
 * Abstract signing task: a type, key and service-location aliases, and an optional schedule.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.user.signingservice.SigningType

abstract class RuntimeSigningTaskConfig(
    open val type: SigningType,
    open val signingKeyAlias: String,
    open val serviceLocationAlias: String,
    open val schedule: RuntimeScheduleConfiguration?
)
