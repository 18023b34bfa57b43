package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.utils.toTableFormat
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import java.net.URLClassLoader
import org.crsh.text.RenderPrintWriter
import org.crsh.text.Style

/**
 * Bold plus underline, applied only to the table's first row.
 */
val HEADER_STYLE: Style.Composite = Style.style().bold().underline()

/**
 * Extension function that facilitates printing of a table
 * in shell.
 */
fun RenderPrintWriter.printTable(columnHeaders: List<String>, rowValues: List<List<String>>) {
    // Row index 0 is always printed in the header style and every later row with Style.reset, so
    // the first row returned by toTableFormat is assumed to be the header line.
    toTableFormat(columnHeaders, rowValues).forEachIndexed { idx, row ->
        val style = when (idx) {
            0 -> HEADER_STYLE
            else -> Style.reset
        }
        println(row, style)
    }
}

fun RuntimeShellConfig.startShell(commands: NetworkManagementShellCommands, commandsInterface: Class<out NetworkManagementShellCommands>, ctx: LoggingContext): () -> Unit {
    // Loads the CRaSH Shell in its own classloader, parented to this config's classloader
    val loader = URLClassLoader(emptyArray(), this.javaClass.classLoader)
    // The shell is started before the port is logged, so the log lines follow a started shell.
    InteractiveShell.startShell(this, commands, loader, commandsInterface)
    // Report the SSHD port to both the ops log and the console.
    sshdPort?.let { port ->
        ctx.ops.info("Binding Shell SSHD server on port $port")
        ctx.console.info("Binding Shell SSHD server on port $port")
    }
    // The caller receives shutdownShell as the stop action; invoking it is the only shutdown path
    // handed back here.
    return InteractiveShell::shutdownShell
}
