@file:JvmName("ConfigParsingCalls")

package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.typesafe.config.Config
import java.io.File
import java.nio.file.Path
import kotlin.reflect.KClass

// The forms of the parsing helpers that callers use with the receiver as the first argument.

fun <T : Any> parseAs(config: Config, clazz: KClass<T>, parentPath: String, ctx: LoggingContext): ParsingResult<T> =
        config.parseAs(clazz, parentPath, ctx)

/**
 * Throws IllegalArgumentException for a missing or unreadable file.
 */
fun getAndValidateFile(path: Path): File = path.getAndValidateFile()

fun exitOnError(result: ParsingResult<*>, ctx: LoggingContext) = result.exitOnError(ctx)

/**
 * Exits the same way as for a parsing result, for a set of validation errors.
 */
fun exitOnError(errors: Set<ValidationError>, ctx: LoggingContext) = errors.exitOnError(ctx)
