/*
 * Builds a context wrapper for a logging context and logger type.
 */
package com.r3.enm.logging

interface ILoggingContextWrapperFactory {
    fun create(ctx: LoggingContext, loggerType: LoggerType): ILoggingContextWrapper
}
