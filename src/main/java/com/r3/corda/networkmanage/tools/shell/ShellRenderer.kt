/*
 * Sends a Renderer's output and prompts to the shell session whose command runs on the current
 * thread, through InteractiveShell's per-thread writer and command.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.common.Renderer
import org.crsh.text.Color

/**
 * Renders to the shell session whose command is running, and reads the operator's answers there.
 */
object ShellRenderer : Renderer {
    /**
     * With no shell command running on this thread, the line is dropped.
     */
    override fun printLine(line: String) = InteractiveShell.println(line)

    override fun printWarning(warning: Any?) = InteractiveShell.println(warning.toString(), Color.yellow)

    override fun printError(error: String?) = InteractiveShell.println(error.toString(), Color.red)

    override fun printTable(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean) =
            InteractiveShell.printTable(columnHeaders, rowValues, headerSeparator)

    /**
     * No more input becomes an InterruptedException, so callers never receive a null answer.
     */
    override fun readInput(prompt: String): String? = InteractiveShell.readLine(prompt) ?: throw InterruptedException("No more input")
}
