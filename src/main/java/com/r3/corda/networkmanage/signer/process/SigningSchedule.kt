/*
 * Holds the interval between scheduled runs and the first run's time.
 */
package com.r3.corda.networkmanage.signer.process

import java.time.Duration
import java.time.LocalDateTime

class SigningSchedule(val signInterval: Duration, val startDateTime: LocalDateTime)
