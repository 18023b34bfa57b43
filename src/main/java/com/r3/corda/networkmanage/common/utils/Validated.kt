/*
 * Lets a picocli options object check itself: validator collects error messages, and validate ends
 * the process if any are returned.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.RED
import com.r3.enm.nsdefaults.RESET
import picocli.CommandLine
import kotlin.system.exitProcess

interface Validated {
    fun validator(): List<String>
    fun validate(ctx: LoggingContext) {
        validator().let {
            // An empty list returns normally. Otherwise the messages print in red, one per line,
            // followed by usage and exit code 1.
            if (it.isNotEmpty()) {
                ctx.console.error("${RED}Exceptions when parsing command line arguments:")
                ctx.console.error(it.joinToString("\n") + RESET)
                CommandLine(this).usage(System.err)
                exitProcess(1)
            }
        }
    }
}
