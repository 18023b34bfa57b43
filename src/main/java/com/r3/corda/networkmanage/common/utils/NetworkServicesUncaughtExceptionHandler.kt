/*
 * Central exit path for a failed command run: it classifies the uncaught throwable, writes a
 * detailed entry with stack trace to the ops logger and a shorter message to the console logger,
 * then terminates the JVM. Picocli execution failures are further split by their cause, because
 * the wrapper itself says little. Parameter errors also print command usage. Every branch ends in
 * exitProcess, normally with code 1.
 */
package com.r3.corda.networkmanage.common.utils

import picocli.CommandLine
import java.io.IOException
import java.security.UnrecoverableKeyException
import kotlin.system.exitProcess

/**
 * Logs uncaught exceptions raised by the service command to the ops and console loggers
 * and terminates the process with an exit code.
 */
class NetworkServicesUncaughtExceptionHandler(val service: BaseCommand) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        // A null throwable matches neither picocli type, so it falls to the final branch and is
        // reported as "with no message".
        when (e) {
            is CommandLine.ExecutionException -> {
                service.opsLogger.error("Error while executing ${service.serviceName} command")
                service.consoleLogger.error("Error while executing ${service.serviceName} command")
                when {
                    // Configuration problems arrive as IllegalArgumentException causes, so the
                    // message points the operator to the service documentation instead of showing
                    // a stack trace on the console.
                    e.cause is IllegalArgumentException -> {
                        val cause = (e.cause as IllegalArgumentException)
                        service.opsLogger.error(
                                """${service.serviceName} configuration error: ${cause.message}
                                |Please consult ${service.documentation} documentation.""".trimMargin(),
                                cause)
                        service.consoleLogger.error(
                                """${service.serviceName} configuration error: ${cause.message}
                                |Please consult ${service.documentation} documentation.""".trimMargin())
                    }
                    e.cause is IOException -> {
                        val cause = (e.cause as IOException)
                        service.opsLogger.error(cause.message.toString(), cause)
                        service.consoleLogger.error(cause.message.toString())
                    }
                    e.cause is UnrecoverableKeyException -> {
                        val cause = e.cause as UnrecoverableKeyException
                        service.opsLogger.error(
                                "${cause.message}\n Check that the root private key password you entered is correct", cause)
                        service.consoleLogger.error(
                                "${cause.message}\n Check that the root private key password you entered is correct")
                    }
                    // Only this branch picks its own exit code: an errorCode of 3 ends the process
                    // with 3 before the shared exit below is reached. The wrapper e, not the
                    // cause, goes to the ops log.
                    e.cause is NetworkServicesErrorWithCode -> {
                        service.opsLogger.error("FAILURE: ${e.cause?.message ?: "No message available."}", e)
                        service.consoleLogger.error("FAILURE: ${e.cause?.message ?: "No message available."}")
                        exitProcess((e.cause as NetworkServicesErrorWithCode).errorCode)
                    }
                    else -> {
                        (e.cause?.message ?: "No error message.").plus(e.cause?.cause?.message?.let { " $it" } ?: "").let {
                            // The text joins the cause's message with its own cause's message,
                            // separated by a space: "A" wrapping "B" gives "Unexpected Error: A
                            // B". A missing cause message becomes "No error message.".
                            service.opsLogger.error(
                                    """Unexpected Error: $it
                                    |Full information can be found in log file""".trimMargin(), e.cause)
                            service.consoleLogger.error(
                                    """Unexpected Error: $it
                                    |Full information can be found in log file""".trimMargin())
                        }
                    }
                }
            }
            is CommandLine.ParameterException -> {
                service.opsLogger.error("Command Line Parameter Error: ${e.message}.")
                service.consoleLogger.error("Command Line Parameter Error: ${e.message}.")
                // Usage comes from the CommandLine carried by the exception, so it matches the
                // command whose arguments were rejected.
                e.commandLine.usage(System.err)
            }
            else -> {
                service.opsLogger.error("Unexpected Error: ${e?.message
                        ?: "with no message"}. Full information can be found in log file", e)
                service.consoleLogger.error("Unexpected Error: ${e?.message
                        ?: "with no message"}. Full information can be found in log file")
                // No failing CommandLine is available here, so usage is rebuilt from the service
                // command itself.
                CommandLine(service).usage(System.err)
            }
        }
        // Every branch reaches this line except the coded-error one, which has already exited.
        exitProcess(1)
    }
}
