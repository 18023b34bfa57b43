/*
 * Runs a signing task headlessly as a scheduled process and works out when it should run next.
 * sign turns socket, timeout, repository and execution failures into warnings or errors, so a
 * scheduled run does not stop on them, and it rethrows any other exception. nextExecutionTime
 * counts whole sign intervals forward from the schedule's start time.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketTimeoutException
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

internal class ScheduledSigningProcessImpl(name: String,
                                           type: SigningType,
                                           signingTask: SigningTask,
                                           override val schedule: SigningSchedule) : SigningProcessImpl(name, type, signingTask), ScheduledSigningProcess {

    /**
     * Always true, which is what lets SignerProcessStorage cast scheduled processes to
     * ScheduledSigningProcess.
     */
    override val scheduled: Boolean
        get() = true

    override fun sign(renderer: Renderer) {
        renderer.printLine("Running signing task $name")
        try {
            signingTask.runHeadless(renderer)
        } catch (e: Exception) {
            // Only the listed exception types are reported here; any other exception propagates to
            // the caller.
            when (e) {
                is NetworkServicesSocketNotConnectedException -> renderer.printWarning("client currently disconnected, task:$name, state:suspended")
                is TimeoutException,
                is NetworkServicesSocketTimeoutException -> renderer.printWarning("time out, will retry")
                is RepositoryException -> renderer.printWarning(e)
                is ExecutionException -> renderer.printError("An exception occurred whilst attempting to run signing task $name. " +
                        "A possible cause is incorrectly configured SSL settings. Message=${e.message}")
                else -> throw e
            }
        }
    }

    override val signIntervalMillis: Long
        get() = schedule.signInterval.toMillis()

    override fun nextExecutionTime(): LocalDateTime? {

        // Both times are read at the same UTC offset, so their epoch seconds can be compared
        // directly.
        val nowEpochSeconds = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)
        val startTimeEpochSeconds = schedule.startDateTime.toEpochSecond(ZoneOffset.UTC)

        val secondDiff = nowEpochSeconds - startTimeEpochSeconds

        // After the start, the result is the next whole interval counted from the start. For
        // example, with a start of 10:00, an interval of 3600 s and now at 11:20, the difference
        // is 4800, the remainder is 1200 and 2400 s remain, giving 12:00. At or before the start,
        // the start time itself is returned.
        return if (secondDiff > 0) {
            val signIntervalSeconds = schedule.signInterval.seconds
            val secondsSinceLastExecution = secondDiff % signIntervalSeconds
            val secondsToNextExecution = signIntervalSeconds - secondsSinceLastExecution
            LocalDateTime.now().plusSeconds(secondsToNextExecution)
        } else {
            schedule.startDateTime
        }
    }
}
