/*
 * Gives implementers logger access through one context: they supply ctx, and each named logger is
 * read from it on every access.
 */
package com.r3.enm.logging

interface ENMLoggable {
    val ctx: LoggingContext
    val opsLogger: ILoggingContextWrapper
        get() = ctx.ops
    val auditLogger: ILoggingContextWrapper
        get() = ctx.audit
    val devLogger: ILoggingContextWrapper
        get() = ctx.dev

    /**
     * Logs output to the console.
     */
    val consoleLogger: ILoggingContextWrapper
        get() = ctx.console
}
