/*
 * Checks executeTaskWithBackOff's retry loop by running a task that throws on its first attempts
 * on a one-thread scheduled pool and counting how many times it ran. attemptsOf starts the task
 * and polls until the count reaches the expected value. It then waits longer so that any extra
 * retry would be counted, and shuts the pool down before reading the count.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals

class BackOffTest {
    private val ctx = LoggingContext(fileName = "backoff-test")

    /** The attempts made once [expected] are reached (or 20 s pass) and a few more retry delays have gone by. */
    private fun attemptsOf(maxAttempts: Int?, failures: Int, expected: Int): Int {
        val executor = Executors.newScheduledThreadPool(1)
        val attempts = AtomicInteger()
        executeTaskWithBackOff(executor, maxAttempts, initialRetryDelayMillis = 5, taskDescription = "test task", ctx = ctx) {
            // Attempt n throws while n <= failures, so with failures = 2, attempts 1 and 2 fail
            // and attempt 3 succeeds.
            if (attempts.incrementAndGet() <= failures) throw IllegalStateException("attempt $attempts fails")
        }
        // Polls up to 200 times at 100 ms, about 20 s at most; once the count is reached the loop
        // still runs but no longer sleeps.
        for (wait in 1..200) if (attempts.get() < expected) Thread.sleep(100)
        // The extra half second gives any retry that should not happen time to run and raise the
        // count.
        Thread.sleep(500)
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        return attempts.get()
    }

    @Test
    fun `a failing task is retried until it succeeds, and no more than the attempts allowed`() {
        assertEquals(3, attemptsOf(maxAttempts = null, failures = 2, expected = 3))
        // Ten failures against maxAttempts = 2: the count must stop at 2, so the limit ends
        // retries even though the task never succeeds.
        assertEquals(2, attemptsOf(maxAttempts = 2, failures = 10, expected = 2))
    }
}
