package com.r3.corda.networkmanage.tools.shell

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.utils.toTableFormat
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import net.sylarel.client.jackson.StringToMethodCallParser
import org.crsh.standalone.Bootstrap
import org.crsh.text.Color
import org.crsh.text.RenderPrintWriter
import org.crsh.vfs.Path
import java.lang.reflect.InvocationTargetException
import java.util.Properties

/**
 * The operator shell: CRaSH over SSH on the shell config's sshdPort, with the verbs `view`, `run`,
 * `man` and `shutdown` (the scripts in the resources' crash/verbs) acting on one service's
 * [NetworkManagementShellCommands]. The login is CRaSH's (crash/crash.properties on the class
 * path); system properties named crash.* override it.
 */
object InteractiveShell {
    private var shell: Bootstrap? = null
    /**
     * Set by startShell; getCommandType throws until then.
     */
    private var commandType: Class<out NetworkManagementShellCommands>? = null
    private var classLoader: ClassLoader? = null

    /** The writer and the command of the command line that runs on this thread. */
    private val current = ThreadLocal<Pair<RenderPrintWriter, InteractiveShellCommand>>()

    fun startShell(config: RuntimeShellConfig, commands: NetworkManagementShellCommands, classLoader: ClassLoader, commandsInterface: Class<out NetworkManagementShellCommands>) {
        this.commandType = commandsInterface
        this.classLoader = classLoader
        val properties = Properties()
        // The crash.* system properties are copied first, so the sshdPort set next wins over any
        // crash.ssh.port among them.
        System.getProperties().stringPropertyNames().filter { it.startsWith("crash.") }.forEach { properties.setProperty(it, System.getProperty(it)) }
        config.sshdPort?.let { properties.setProperty("crash.ssh.port", it.toString()) }
        shell = Bootstrap(classLoader).apply {
            addToConfPath(Path.get("/crash/"))
            addToCmdPath(Path.get("/crash/verbs/"))
            setConfig(properties)
            // InteractiveShellCommand.commands() reads the commands back from this attribute.
            setAttributes(mapOf(COMMANDS to commands))
            bootstrap()
        }
    }

    fun shutdownShell() {
        shell?.shutdown()
        // Cleared, so context() throws after shutdown instead of reaching a stopped shell.
        shell = null
    }

    fun getCommandType(): Class<*> = commandType!!

    fun getClassLoader(): ClassLoader? = classLoader

    /** Calls the command the words name on [commands] and prints what it returns. */
    fun runCommandFromString(words: List<String>, out: RenderPrintWriter, commands: NetworkManagementShellCommands,
                             parser: StringToMethodCallParser<in NetworkManagementShellCommands>, caller: InteractiveShellCommand): Any? {
        // Set for this call only, so that println and readLine reach this session; the finally
        // removes it even when the command throws.
        current.set(out to caller)
        // Only parse errors and exceptions thrown by the command itself are caught; anything else
        // propagates, with current still cleared.
        try {
            // The words are joined again with single spaces, so ["a", "b: 1"] is parsed as "a b:
            // 1".
            val result = parser.parse(commands, words.joinToString(" ")).invoke()
            when (result) {
                null -> Unit
                is Map<*, *> -> result.forEach { (key, value) -> out.println("$key: $value") }
                is Iterable<*> -> result.forEach { out.println(it) }
                else -> out.println(result)
            }
            return result
        } catch (e: StringToMethodCallParser.UnparseableCallException) {
            out.println(e.message, Color.red)
        } catch (e: InvocationTargetException) {
            // The wrapped exception is what the command threw; its message is shown, or the
            // exception itself when it has none.
            out.println("${words.first()} failed: ${e.targetException.message ?: e.targetException}", Color.red)
        } finally {
            current.remove()
        }
        // Null both for a failed call and for a command that returned null.
        return null
    }

    // Flushed at once, so that a menu's text shows before its prompt.
    fun println(text: String) {
        // Does nothing when no command is running on this thread.
        current.get()?.first?.apply { println(text) }?.flush()
    }

    fun println(text: String, color: Color) {
        current.get()?.first?.apply { println(text, color) }?.flush()
    }

    fun printTable(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean) {
        toTableFormat(columnHeaders, rowValues, headerSeparator).forEach { println(it) }
    }

    /** The operator's answer, null when the session gives no more input. */
    fun readLine(prompt: String): String? = current.get()?.second?.readInput(prompt)

    /**
     * The attribute key under which startShell stores the service's commands.
     */
    internal const val COMMANDS = "commands"

    /** For tests: the running shell's CRaSH context. */
    internal fun context() = shell!!.context
}

/** Reads the arguments of shell commands, written as in `name: value, other: value`. */
fun objectMapper(classLoader: ClassLoader?): ObjectMapper = ObjectMapper(YAMLFactory()).apply {
    classLoader?.let { typeFactory = typeFactory.withClassLoader(it) }
}

/** The form the network map and identity manager use to start their shell; returns the stop action. */
fun startShell(config: RuntimeShellConfig, commands: NetworkManagementShellCommands, commandsInterface: Class<out NetworkManagementShellCommands>, ctx: LoggingContext): () -> Unit =
        config.startShell(commands, commandsInterface, ctx)
