package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.sylarel.core.utilities.seconds
import java.util.TimerTask
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 *
 * This task will retry [task] at most [maxRetries] times, waiting up to [timeoutMillis] for each attempt,
 * with exponential backoff of 2s, 4s, 8s, 16s ... between attempts.
 *
 * @param maxRetries Upper limit of [task] retries
 * @param timeoutMillis Task timeout in millis
 * @param task Task to run in retrying fashion
 */
internal class ExponentialBackOffTimerTask(
        val maxRetries: Int?,
        val timeoutMillis: Long,
        val maxBackoffTimeMillis: Long?, // No limit if null.
        val task: () -> Unit,
        /** Short name explaining nature of the task. */
        val taskDescription: String,
        override val ctx: LoggingContext
) : TimerTask(), ENMLoggable {
    /**
     * One thread runs every attempt, so a timed-out attempt that ignores interruption can delay
     * the next one.
     */
    private val retryingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var future: Future<*>

    override fun run() {
        var retries = 0
        // Doubled before the first sleep, so the first backoff is 2s, then 4s, 8s, capped by
        // maxBackoffTimeMillis when set.
        var backoffTimeMillis = 1.seconds.toMillis()
        var finished = false
        // The first attempt is not a retry, so up to maxRetries + 1 attempts run in total; a null
        // maxRetries retries until success or interruption.
        while (!taskFinished().also { finished = it } && (maxRetries == null || retries < maxRetries)) {
            retries++
            // Calculate next backoff time
            backoffTimeMillis = if (maxBackoffTimeMillis != null) minOf(backoffTimeMillis * 2, maxBackoffTimeMillis) else backoffTimeMillis * 2
            opsLogger.error("Timed out waiting whilst attempting to execute $taskDescription [attempt $retries" +
                    "${if (maxRetries != null) " of $maxRetries" else ""}]. Backing off for $backoffTimeMillis millis.")

            try {
                Thread.sleep(backoffTimeMillis)
            } catch (e: InterruptedException) {
                opsLogger.error("Execution interrupted. $e")
                break
            }
        }

        // Reached with retries equal to maxRetries only after all retries ran, so the attempt
        // count printed is retries + 1.
        if (!finished && maxRetries == retries) {
            opsLogger.error("Failed to execute $taskDescription after ${retries + 1} attempts.")
        }
    }

    /**
     * True on completion or cancellation, false on timeout; any other exception from the task
     * propagates out of run.
     */
    private fun taskFinished(): Boolean {
        future = retryingExecutor.submit(task)

        try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            return true
        } catch (ex: CancellationException) {
            opsLogger.info("Execution of $taskDescription was cancelled.")
            return true
        } catch (ex: TimeoutException) {
            // Timeout
        } finally {
            // Interrupts a still-running attempt before the next one is submitted to the same
            // single thread.
            attemptToCancelFuture()
        }

        return false
    }

    private fun attemptToCancelFuture() {
        if (::future.isInitialized && !future.isDone) {
            future.cancel(true)
        }
    }

    /**
     * After shutdown, a further submit from a running loop is rejected by the executor.
     */
    override fun cancel(): Boolean {
        retryingExecutor.shutdown()
        attemptToCancelFuture()
        return super.cancel()
    }
}
