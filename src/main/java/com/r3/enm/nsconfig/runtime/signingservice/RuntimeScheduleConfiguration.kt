/*
 * A repeat interval plus an optional start time for a task schedule.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import java.time.Duration
import java.time.LocalDateTime

class RuntimeScheduleConfiguration(val interval: Duration, val start: LocalDateTime?)
