/*
 * Entry point of the signer: it sets up logging, serialization and crypto providers, then hands
 * the arguments to picocli.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.enm.services.networkmap.initLogging
import net.sylarel.core.crypto.Crypto
import picocli.CommandLine

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    CommandLine.run(RunSignerCommand(), *args)
}
