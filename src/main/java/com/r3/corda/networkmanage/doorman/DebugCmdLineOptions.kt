package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.utils.Validated
import picocli.CommandLine

/**
 * Options meant for debugging a deployment, not for normal running.
 */
class DebugCmdLineOptions : Validated {
    @CommandLine.Option(names = ["--ignore-migration"], description = ["Start even if the database's migration state does not match this version"])
    var ignoreMigration: Boolean = false

    /**
     * No option here depends on another, so nothing is ever rejected.
     */
    override fun validator(): List<String> = emptyList()
}
