package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.shell.RunCommand
import com.r3.corda.networkmanage.common.shell.ViewCommand
import org.crsh.cli.Argument
import org.crsh.cli.Command
import org.crsh.cli.Usage
import org.crsh.command.CRaSHCommand
import org.crsh.text.RenderPrintWriter
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Base of the shell's commands. CRaSH finds a command by its script in the resources'
 * crash/verbs (CRaSH's own commands stay out), a one-line Groovy class extending one of the classes below.
 */
open class InteractiveShellCommand : CRaSHCommand() {
    /** The commands of the service that started the shell. */
    fun commands(): NetworkManagementShellCommands = context.attributes[InteractiveShell.COMMANDS] as NetworkManagementShellCommands

    /** Shows what the command printed so far (the question it asks) before the operator answers. */
    fun readInput(prompt: String): String? {
        out.flush()
        // The true echoes what the operator types.
        return readLine(prompt, true)
    }

    fun printTable(out: RenderPrintWriter, columnHeaders: List<String>, rowValues: List<List<String>>) = out.printTable(columnHeaders, rowValues)
}

/**
 * Backs the view verb; ViewCommand is the kind of command handle is given.
 */
open class ViewShellCommand : AbstractShellCommandHandler() {
    @Command
    @Usage("view the service's data: view <command> [parameter: value, ...]")
    fun main(@Argument(name = "command") words: List<String>?) {
        handle(words, ViewCommand::class.java)
    }
}

/**
 * Backs the run verb; RunCommand is the kind of command handle is given.
 */
open class RunShellCommand : AbstractShellCommandHandler() {
    @Command
    @Usage("act on the service: run <command> [parameter: value, ...]")
    fun main(@Argument(name = "command") words: List<String>?) {
        handle(words, RunCommand::class.java)
    }
}

open class ManShellCommand : AbstractShellCommandHandler() {
    @Command
    @Usage("describe a command of view or run: man <command>")
    fun main(@Argument(name = "command") words: List<String>?) {
        handleManRequest(words)
    }
}

open class ShutdownShellCommand : InteractiveShellCommand() {
    @Command
    @Usage("stop the service")
    fun main() {
        // Printed and flushed before the shutdown thread starts, so the operator sees it before
        // the session ends.
        out.println("Shutting down ${commands().serviceName()}")
        out.flush()
        // Stopping the SSH server interrupts this session's thread, so the service closes on a thread of its own,
        // which then ends the program: a session timer that the SSH server's stop leaves queued would keep it running.
        commands().let { thread(name = "Shutdown") { it.shutdown(); exitProcess(0) } }
    }
}
