/*
 * Holds a user-given signing schedule, a repeat interval with an optional start time, and maps it
 * directly onto the runtime schedule.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeScheduleConfiguration
import java.time.Duration
import java.time.LocalDateTime

data class UserScheduleConfiguration(
    val interval: Duration,
    val start: LocalDateTime? = null
) : RuntimeConfigInstantiable<RuntimeScheduleConfiguration>() {
    override val instantiate = {
        RuntimeScheduleConfiguration(interval, start)
    }
}
