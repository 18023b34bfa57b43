/*
 * Picocli converter that turns the --logging-level text into a log4j Level and fails conversion
 * for null or unknown names.
 */
package com.r3.corda.networkmanage.common.utils

import org.apache.logging.log4j.Level
import picocli.CommandLine

class LoggingLevelConverter : CommandLine.ITypeConverter<Level> {
    override fun convert(value: String?): Level {
        return value?.let { Level.getLevel(it) }
                ?: throw CommandLine.TypeConversionException("Unknown option for --logging-level: $value")
    }
}
