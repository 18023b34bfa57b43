package com.r3.corda.networkmanage.common.shell

/**
 * The commands a service offers in its shell: the methods of a sub-interface marked [ViewCommand]
 * or [RunCommand], each with a [Description].
 */
interface NetworkManagementShellCommands {
    /**
     * Identifies the service the shell belongs to.
     */
    fun serviceName(): String

    /** Stops the service that started the shell. */
    fun shutdown()
}
