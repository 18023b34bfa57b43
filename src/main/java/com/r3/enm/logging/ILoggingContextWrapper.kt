/*
 * Level-based logging over a LoggingContext, with an optional throwable or a message supplier.
 */
package com.r3.enm.logging

import org.slf4j.Logger

interface ILoggingContextWrapper {
    val ctx: LoggingContext
    fun logger(): Logger
    fun trace(msg: String?, t: Throwable? = null)
    fun trace(msg: () -> String)
    fun info(msg: String?, t: Throwable? = null)
    fun info(msg: () -> String)
    fun debug(msg: String?, t: Throwable? = null)
    fun debug(msg: () -> String)
    fun warn(msg: String?, t: Throwable? = null)
    fun warn(msg: () -> String)
    fun error(msg: String?, t: Throwable? = null)
    fun error(msg: () -> String)

    /**
     * With contextPath "a.b" and msg "x" this gives "[a.b] - x". A null or empty path returns msg
     * unchanged.
     */
    fun buildMessage(msg: String?) = if (!ctx.contextPath.isNullOrEmpty()) "[${ctx.contextPath}] - $msg" else msg
}
