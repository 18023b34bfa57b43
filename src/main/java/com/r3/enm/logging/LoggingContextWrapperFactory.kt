/*
 * Chooses the wrapper for a logger type: CONSOLE gets a ConsoleLoggingContextWrapper, and every
 * other type gets a LoggingContextWrapper, each backed by the SLF4J logger named after the type.
 */
package com.r3.enm.logging

import com.r3.enm.logging.LoggerType.CONSOLE
import org.slf4j.LoggerFactory

class LoggingContextWrapperFactory: ILoggingContextWrapperFactory {
    override fun create(ctx: LoggingContext, loggerType: LoggerType): ILoggingContextWrapper {
        return when(loggerType){
            CONSOLE -> ConsoleLoggingContextWrapper(ctx, LoggerFactory.getLogger(CONSOLE.name))
            else -> LoggingContextWrapper(ctx, LoggerFactory.getLogger(loggerType.name))
        }
    }
}
