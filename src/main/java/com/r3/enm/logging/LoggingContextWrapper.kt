/*
 * Wraps an SLF4J logger so that each log call runs inside withThreadContext. That first registers
 * a file route for this context and logger type if needed, then puts the context's file name into
 * the Log4j ThreadContext under CURRENT_CONTEXT for the length of the call. Each level has a
 * string overload with an optional throwable, and a lambda overload whose message is built by
 * invoking the lambda before logging.
 */
package com.r3.enm.logging

import com.r3.enm.logging.LogDestination.FILE
import com.r3.enm.logging.LogDestination.NULL
import org.apache.logging.log4j.ThreadContext
import org.slf4j.Logger

class LoggingContextWrapper(override val ctx: LoggingContext, private val logger: Logger) : ILoggingContextWrapper {
    override fun logger() = logger

    override fun trace(msg: String?, t: Throwable?) {
        withThreadContext { logger().trace(buildMessage(msg), t) }
    }

    override fun trace(msg: () -> String) {
        withThreadContext { logger().trace(buildMessage(msg())) }
    }

    override fun info(msg: String?, t: Throwable?) {
        withThreadContext { logger().info(buildMessage(msg), t) }
    }

    override fun info(msg: () -> String) {
        withThreadContext { logger().info(buildMessage(msg())) }
    }

    override fun debug(msg: String?, t: Throwable?) {
        withThreadContext { logger().debug(buildMessage(msg), t) }
    }

    override fun debug(msg: () -> String) {
        withThreadContext { logger().debug(buildMessage(msg())) }
    }

    override fun warn(msg: String?, t: Throwable?) {
        withThreadContext { logger().warn(buildMessage(msg), t) }
    }

    override fun warn(msg: () -> String) {
        withThreadContext { logger().warn(buildMessage(msg())) }
    }

    override fun error(msg: String?, t: Throwable?) {
        withThreadContext { logger().error(buildMessage(msg), t) }
    }

    override fun error(msg: () -> String) {
        withThreadContext { logger().error(buildMessage(msg())) }
    }

    // Adds a file route for this context the first time it is used, if the logger type writes to file
    private fun setThreadContext() {
        // The route key is the file name and logger name joined by a dash, e.g. "app/db-OPS"; the
        // logger name must match a LoggerType, or valueOf throws.
        if (!LoggerConfigurator.routes.contains("${ctx.fileName}-${logger.name}")) {
            // Types missing from the destination map count as NULL, so they get no route.
            if (LoggerConfigurator.loggerTypeDestinationsMap.getOrDefault(LoggerType.valueOf(logger.name), mutableSetOf(NULL)).contains(FILE)) {
                LoggerConfigurator.addRoute(ctx.fileName, LoggerType.valueOf(logger.name))
            }
        }

        // This is set on every call, even when the type has no file route.
        ThreadContext.put(LoggerConfigurator.CURRENT_CONTEXT, ctx.fileName)
    }

    private fun withThreadContext(log: () -> Unit) {
        setThreadContext()
        log()
        // Removes only CURRENT_CONTEXT, leaving the caller's own keys. It is skipped if the log call
        // throws.
        ThreadContext.remove(LoggerConfigurator.CURRENT_CONTEXT)
    }
}
