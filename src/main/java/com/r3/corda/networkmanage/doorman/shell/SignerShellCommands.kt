package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.shell.Description
import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.shell.RunCommand
import com.r3.corda.networkmanage.common.shell.ViewCommand

/**
 * Shell commands for the signer service; the annotations supply the help text and whether a
 * command views or runs.
 */
interface SignerShellCommands : NetworkManagementShellCommands {
    /**
     * This name labels the service in the shell.
     */
    override fun serviceName(): String = "Signer"

    /** Print a list of the currently configured scheduled signing processes */
    @Description(description = "View all configured signing processes", example = "view signers")
    @ViewCommand
    fun signers()

    /** Run a signing process for given name */
    @Description(description = "Run a given manual signing process", example = "run signer name: \"Example Signer Name\"")
    @RunCommand
    fun signer(name: String)

    /** Test and report on the health of connections to the configured services */
    @Description(description = "Test connections to the configured ENM services", example = "run clientHealthCheck")
    @RunCommand
    fun clientHealthCheck()
}
