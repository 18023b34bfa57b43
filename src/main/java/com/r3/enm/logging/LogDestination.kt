/*
 * Chooses where logs go. Each constant installs its first appender for the given logger type
 * through LoggerConfigurator.
 */
package com.r3.enm.logging

enum class LogDestination {
    FILE {
        override fun addInitialAppender(loggerType: LoggerType) {
            // File output adds a routing appender attached to the ROOT logger.
            LoggerConfigurator.addRoutingAppender(listOf(LoggerConfigurator.ROOT), loggerType)
        }
    },

    CONSOLE {
        override fun addInitialAppender(loggerType: LoggerType) {
            LoggerConfigurator.addConsoleAppender(loggerType)
        }
    },

    NULL {
        override fun addInitialAppender(loggerType: LoggerType) {
            LoggerConfigurator.addNullAppender(loggerType)
        }
    }
    ;

    abstract fun addInitialAppender(loggerType: LoggerType);
}
