package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.NetworkServicesExitFlags
import kotlin.system.exitProcess

/**
 * Exits with [NetworkServicesExitFlags.ValidationError] if this set of errors isn't empty. Logs to
 * the console of [ctx] before exiting.
 */
fun Set<ValidationError>.exitOnError(ctx : LoggingContext) {
    if (isEmpty()) {
        return
    }

    ctx.console.error(toErrorString())
    // The process exit code is the enum ordinal, so reordering NetworkServicesExitFlags changes
    // it.
    exitProcess(NetworkServicesExitFlags.ValidationError.ordinal)
}

private fun Set<ValidationError>.toErrorString() : String {
    require(isNotEmpty()) {
        "Method invoked on empty set"
    }

    val sb = StringBuilder("Error while validating config")
    forEach { sb.append("\n - ${it.msg}") }
    return sb.toString()
}

/**
 * Joins path segments with a dot; a blank receiver returns path unchanged, so root paths get no
 * leading dot.
 */
internal fun String.append(path: String) = if (isBlank()) path else this + '.' + path
