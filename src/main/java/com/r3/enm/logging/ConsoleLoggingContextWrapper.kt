/*
 * Writes to a single SLF4J logger that is supplied at construction. Every level has a
 * string-with-throwable overload and a supplier overload. Each one prefixes the context path
 * through buildMessage before forwarding.
 */
package com.r3.enm.logging

import org.slf4j.Logger

internal class ConsoleLoggingContextWrapper(override val ctx: LoggingContext, private val logger: Logger) : ILoggingContextWrapper {
    override fun logger(): Logger {
        return logger
    }

    override fun trace(msg: String?, t: Throwable?) {
        logger.trace(buildMessage(msg), t)
    }

    override fun trace(msg: () -> String) {
        // The supplier is invoked here, before the logger sees the call, whatever level is
        // enabled.
        logger.trace(buildMessage(msg()))
    }

    override fun info(msg: String?, t: Throwable?) {
        logger.info(buildMessage(msg), t);
    }

    override fun info(msg: () -> String) {
        logger.info(buildMessage(msg()))
    }

    override fun debug(msg: () -> String) {
        logger.debug(buildMessage(msg()))
    }

    override fun debug(msg: String?, t: Throwable?) {
        logger.debug(buildMessage(msg), t)
    }

    override fun warn(msg: String?, t: Throwable?) {
        logger.warn(buildMessage(msg), t)
    }

    override fun warn(msg: () -> String) {
        logger.warn(buildMessage(msg()))
    }

    override fun error(msg: String?, t: Throwable?) {
        logger.error(buildMessage(msg), t)
    }

    override fun error(msg: () -> String) {
        logger.error(buildMessage(msg()))
    }
}
