/*
 * Routes shell input to methods on the shell's command type that carry a given annotation, and
 * either runs the chosen command or prints its manual page. Both public entry points call the
 * private handle. It builds a name-to-method map and a parser over the same command type, then
 * checks the first word. A missing or unknown command falls back to a sorted help table.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.common.shell.Description
import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import net.sylarel.client.jackson.StringToMethodCallParser
import org.crsh.text.Color
import org.crsh.text.Style
import java.lang.reflect.Method

@Suppress("MemberVisibilityCanBePrivate")
open class AbstractShellCommandHandler : InteractiveShellCommand() {

    companion object {
        private val HEADER_STYLE = Style.style().bold().underline()
    }

    /**
     * Returns the result of running the command, or null after help has been printed.
     */
    fun <T : Annotation> handle(commandWithArguments: List<String>?, commandType: Class<T>): Any? {
        return handle(commandWithArguments, commandType, false)
    }

    /**
     * Filters on Description, so only methods carrying that annotation can have a man page.
     */
    fun handleManRequest(commandWithArguments: List<String>?): Any? {
        return handle(commandWithArguments, Description::class.java, true)
    }

    private fun <T : Annotation> handle(commandWithArguments: List<String>?, requiredCommandAnnotation: Class<T>, printManPage: Boolean): Any? {
        // Overloaded methods share a name, so toMap keeps only the last method seen for each name.
        val availableMethods = InteractiveShell.getCommandType()
                .declaredMethods
                .filter { it.isAnnotationPresent(requiredCommandAnnotation) }
                .map { Pair(it.name, it) }.toMap()
        val parser = StringToMethodCallParser(InteractiveShell.getCommandType() as Class<in NetworkManagementShellCommands>, objectMapper(InteractiveShell.getClassLoader()))
        val command = commandWithArguments?.firstOrNull()
        return if (command != null && availableMethods.containsKey(command)) {
            if (printManPage) {
                val method = availableMethods.getValue(command)
                // Throws if the parser lists no entry under this method name.
                val parameters = parser.availableCommands.entries.find { it.key == command }!!.value
                printMan(method, parameters)
            } else {
                InteractiveShell.runCommandFromString(commandWithArguments, out, commands(), parser, this)
            }
        } else {
            // A null or empty input prints only the help table. Input such as ["foo"] first prints
            // a red error naming 'foo'.
            if (command != null) out.println("Unknown option '${commandWithArguments?.get(0)}'. The possible options are:", Color.red)
            printHelp(parser, availableMethods)
            null
        }
    }

    private fun printHelp(parser: StringToMethodCallParser<in NetworkManagementShellCommands>, availableMethods: Map<String, Method>) {
        if (availableMethods.isEmpty()) {
            out.print("No available commands.")
        } else {
            out.println("More detailed information is available for each of the following commands by typing 'man <COMMAND>':\n")
            // Takes the parser's entries sorted by name and drops any whose method lacks the
            // required annotation.
            val entryList = parser.availableCommands.entries.sortedBy { it.key }
                    .filter { availableMethods.containsKey(it.key) }
                    .map {
                        listOf(
                            it.key,
                            it.value,
                            availableMethods.getValue(it.key).getAnnotation(Description::class.java).description
                        )
                    }
            printTable(out, listOf("name", "parameters", "description"), entryList)
        }
    }

    private fun printMan(command: Method, parameters: String) {
        val annotation = command.getAnnotation(Description::class.java)
        out.println("\nDescription", HEADER_STYLE)
        out.println(annotation.description)
        out.println("\nParameters", HEADER_STYLE)
        // An empty parameter string is shown as "None".
        out.println(if (parameters.isEmpty()) "None" else parameters)
        out.println("\nExample", HEADER_STYLE)
        out.println(annotation.example)
    }
}
