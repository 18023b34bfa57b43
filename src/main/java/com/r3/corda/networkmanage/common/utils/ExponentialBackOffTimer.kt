/*
 * Runs a task repeatedly through a separate internal Timer. scheduleAndRun wraps the task in an
 * ExponentialBackOffTimerTask and schedules a TimerTask that calls it at once and then every
 * executionDelayMillis. The returned object, itself a Timer, serves as the handle: cancelAsync
 * chains task cancellation, timer cancellation and purge in order on the common pool.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CompletableFuture

class ExponentialBackOffTimer(override val ctx: LoggingContext) : Timer(), ENMLoggable {

    companion object {
        fun scheduleAndRun(
                taskDescription: String,
                executionDelayMillis: Long,
                timeoutMillis: Long,
                maxRetries: Int? = null,
                maxBackoffTimeMillis: Long? = null,
                ctx: LoggingContext,
                task: () -> Unit
        ): ExponentialBackOffTimer {
            val backOffTimer = ExponentialBackOffTimer(ctx)
            backOffTimer.timerTask = ExponentialBackOffTimerTask(maxRetries, timeoutMillis, maxBackoffTimeMillis, task, taskDescription, ctx)
            val timer = Timer()
            // Delay 0 makes the first run immediate, and each period only delegates to the wrapped
            // task.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    backOffTimer.timerTask.run()
                }

            }, 0, executionDelayMillis)
            // Set before the handle is returned, so cancelAsync on a handle from scheduleAndRun
            // always finds timer initialized.
            backOffTimer.timer = timer
            return backOffTimer
        }
    }

    internal lateinit var timerTask: ExponentialBackOffTimerTask
    private lateinit var timer: Timer

    fun cancelAsync(): CompletableFuture<*> {
        return CompletableFuture.runAsync {
            timerTask.cancel()
        }.thenRunAsync {
            timer.cancel()
        }.thenRunAsync {
            timer.purge()
        }
    }

    override fun cancel() {
        // Blocks until the async cancel chain finishes, then cancels this handle's own Timer, on
        // which nothing is scheduled here.
        cancelAsync().get()
        super.cancel()
    }
}
