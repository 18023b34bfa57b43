package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import java.nio.file.Paths

/**
 * Reads a network map configuration file the way the network-map command does; a test runs it in
 * its own process because a bad file ends the process.
 */
fun main(args: Array<String>) {
    val ctx = LoggingContext(fileName = "config-check")
    val config = ConfigFactory.parseFile(getAndValidateFile(Paths.get(args[0])), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
    // A parse error ends the process here (exit code 2 in SampleConfigTest), so the cast only sees
    // a parsed config.
    val userConfig = config.parseAs(UserNetworkMapConfig::class, ctx = ctx).apply { exitOnError(ctx) }.result as UserNetworkMapConfig
    // A validation error ends it with exit code 3.
    userConfig.validate().exitOnError(ctx)
    userConfig.toRuntimeConfig()
    println("valid")
}
