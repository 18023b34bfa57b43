/*
 * Entry point for the network map service: it sets up logging, serialization and crypto providers,
 * then hands the command-line arguments to picocli, which parses them into RunNetworkMapCommand
 * and runs it.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig
import net.sylarel.core.crypto.Crypto
import picocli.CommandLine

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    // Runs only after the setup calls above, so the command starts with logging, serialization and
    // providers in place.
    CommandLine.run(RunNetworkMapCommand(), *args)
}

internal fun initLogging() {
    // Configure where each logger type writes to
    LoggingConfig(LoggerType.OPS, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.AUDIT, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.DEV, emptySet<LogDestination>())
}
