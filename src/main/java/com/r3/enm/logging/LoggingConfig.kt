package com.r3.enm.logging

/**
 * Sets the Logger to the specific LogDestination(s)
 *
 * @param loggerType The {@link LoggerType} to configure.
 * @param logDestinations The destinations to add appenders for. If logDestinations is empty, a Null Appender will be added to the logger.
 */
class LoggingConfig(loggerType: LoggerType, logDestinations: Set<LogDestination>) {

    /**
     * Constructing a LoggingConfig can end the process when a required logger is undeclared.
     */
    init {
        LoggerConfigurator.checkLoggersExist()

        // Add Appender(s) to the Logger
        if (logDestinations.isEmpty()) {
            // An empty set still records that this logger type was configured.
            LoggerConfigurator.loggerTypeDestinationsMap[loggerType] = mutableSetOf()
            LoggerConfigurator.addNullAppender(loggerType)
        } else {
            logDestinations
                    .forEach { logDestination ->
                        logDestination.addInitialAppender(loggerType)
                        // When the key is missing, the first destination is inserted and then
                        // added again, which a set ignores.
                        LoggerConfigurator
                                .loggerTypeDestinationsMap
                                .computeIfAbsent(loggerType) { mutableSetOf(logDestination) }.add(logDestination)
                    }
        }
    }
}
