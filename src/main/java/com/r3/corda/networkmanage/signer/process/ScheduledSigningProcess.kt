/*
 * Extends a signing process with its schedule, interval in milliseconds and next run time.
 */
package com.r3.corda.networkmanage.signer.process

import java.time.LocalDateTime

interface ScheduledSigningProcess : SigningProcess {
    val signIntervalMillis: Long
    fun nextExecutionTime(): LocalDateTime?
    val schedule: SigningSchedule
}
