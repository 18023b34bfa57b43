/*
 * Adapts the PluginLogger interface onto the operations logger that ENMLoggable supplies, under a
 * logging sub-context taken from the given context and name. Each level check reads the matching
 * flag of the underlying logger. Each log call first turns its message into a string through str.
 * Fatal has no level of its own and reuses the error flag and the error methods.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enmplugins.PluginLogger

import net.sylarel.core.internal.uncheckedCast

class PluginLoggerImpl(ctx_ : LoggingContext, name : String) : PluginLogger, ENMLoggable {
    /**
     * The name passed in selects the sub-context of ctx_ that this logger reports under.
     */
    override val ctx = ctx_.subContext(name)

    override fun isDebugEnabled(): Boolean {
        return opsLogger.logger().isDebugEnabled
    }

    override fun isErrorEnabled(): Boolean {
        return opsLogger.logger().isErrorEnabled
    }

    /**
     * Fatal is folded into error, so fatal output is enabled exactly when error output is.
     */
    override fun isFatalEnabled(): Boolean {
        return isErrorEnabled()
    }

    override fun isInfoEnabled(): Boolean {
        return opsLogger.logger().isInfoEnabled
    }

    override fun isTraceEnabled(): Boolean {
        return opsLogger.logger().isTraceEnabled
    }

    override fun isWarnEnabled(): Boolean {
        return opsLogger.logger().isWarnEnabled
    }

    // A message is either a lazily evaluated lambda or a plain string
    private fun str(message: Any?) : String  {
        // A null message logs as an empty string rather than as the text null.
        if (message == null) return ""
        return try {
            // Invoking the cast result checks that the message is a function; a lambda such as {
            // "n=$n" } runs only here, and the string it returns is what gets logged.
            uncheckedCast<Any, () -> String>(message)()
        } catch (e: ClassCastException) {
            // Reached when the message is not a function, in which case it is returned as a
            // String.
            uncheckedCast(message)
        }
    }

    override fun debug(message: Any?) {
        opsLogger.debug(str(message))
    }

    override fun debug(message: Any?, t: Throwable?) {
        opsLogger.debug(str(message), t)
    }

    override fun error(message: Any?) {
        opsLogger.error(str(message))
    }

    override fun error(message: Any?, t: Throwable?) {
        opsLogger.error(str(message), t)
    }

    override fun info(message: Any?) {
        opsLogger.info(str(message))
    }

    override fun info(message: Any?, t: Throwable?) {
        opsLogger.info(str(message), t)
    }

    override fun trace(message: Any?) {
        opsLogger.trace(str(message))
    }

    override fun trace(message: Any?, t: Throwable?) {
        opsLogger.trace(str(message), t)
    }

    override fun warn(message: Any?) {
        opsLogger.warn(str(message))
    }

    override fun warn(message: Any?, t: Throwable?) {
        opsLogger.warn(str(message), t)
    }

    override fun fatal(message: Any?) {
        // Delegates to error, so fatal messages appear at error level.
        error(message)
    }

    override fun fatal(message: Any?, t: Throwable?) {
        error(message, t)
    }

}
