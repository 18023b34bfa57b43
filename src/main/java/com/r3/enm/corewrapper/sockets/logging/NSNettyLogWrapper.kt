/*
 * Adapts the Netty-facing logger interface onto this program's ops logger. Each call turns its
 * message into a string and then forwards it at the same level. The one exception is fatal, which
 * maps onto error in both the level check and the logging calls.
 */
package com.r3.enm.corewrapper.sockets.logging

import com.r3.enm.core.socketsapi.NSNettyLogger
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.sylarel.core.internal.uncheckedCast

class NSNettyLogWrapper(ctx_: LoggingContext, name: String) : NSNettyLogger, ENMLoggable {
    /**
     * Logging uses a sub-context named after the given name, so opsLogger, inherited from
     * ENMLoggable, resolves against this sub-context and not the one passed in.
     */
    override val ctx = ctx_.subContext(name)

    override fun isDebugEnabled(): Boolean = opsLogger.logger().isDebugEnabled
    override fun isErrorEnabled(): Boolean = opsLogger.logger().isErrorEnabled
    /**
     * There is no separate fatal level, so fatal is reported as enabled exactly when error is.
     */
    override fun isFatalEnabled(): Boolean = isErrorEnabled()
    override fun isInfoEnabled(): Boolean = opsLogger.logger().isInfoEnabled
    override fun isTraceEnabled(): Boolean = opsLogger.logger().isTraceEnabled
    override fun isWarnEnabled(): Boolean = opsLogger.logger().isWarnEnabled

    // Messages are either string suppliers or plain strings.
    private fun str(msg: Any?) = msg?.let {
        // A null message becomes "". Otherwise the message is first invoked as a () -> String
        // supplier.
        try {
            uncheckedCast<Any?, () -> String>(msg)()
        } catch (e: ClassCastException) {
            // A plain String fails the supplier cast with ClassCastException and is returned as it
            // is.
            uncheckedCast<Any?, String>(msg)
        }
    } ?: ""

    override fun debug(message: Any?) = opsLogger.debug(str(message))
    override fun debug(message: Any?, t: Throwable?) = opsLogger.debug(str(message), t)

    override fun error(message: Any?) = opsLogger.error(str(message))
    override fun error(message: Any?, t: Throwable?) = opsLogger.error(str(message), t)

    override fun info(message: Any?) = opsLogger.info(str(message))
    override fun info(message: Any?, t: Throwable?) = opsLogger.info(str(message), t)

    override fun trace(message: Any?) = opsLogger.trace(str(message))
    override fun trace(message: Any?, t: Throwable?) = opsLogger.trace(str(message), t)

    override fun warn(message: Any?) = opsLogger.warn(str(message))
    override fun warn(message: Any?, t: Throwable?) = opsLogger.warn(str(message), t)

    /**
     * Fatal messages are logged at error level.
     */
    override fun fatal(message: Any?) = error(message)
    override fun fatal(message: Any?, t: Throwable?) = error(message, t)
}
