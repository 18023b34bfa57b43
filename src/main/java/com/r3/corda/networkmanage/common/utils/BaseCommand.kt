/*
 * Gives command-line tools a shared picocli base with standard help, version and logging options.
 * run builds a CommandLine over this object and prints version help and stops if asked. Otherwise
 * it installs a process-wide uncaught-exception handler bound to this command, turns the logging
 * options into system properties, and only then calls the subclass's executeCommand, so the
 * subclass starts with logging already set up.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.ENMLoggable
import org.apache.logging.log4j.Level
import picocli.CommandLine
import java.util.Locale

@CommandLine.Command(
        mixinStandardHelpOptions = true,
        versionProvider = VersionProvider::class,
        sortOptions = false,
        synopsisHeading = "%n@|bold,underline Usage|@:%n%n",
        descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n%n",
        optionListHeading = "%n@|bold,underline Options|@:%n%n",
        commandListHeading = "%n@|bold,underline Commands|@:%n%n")
abstract class BaseCommand(val serviceName: String = "Network services and tools",
                           val documentation: String = "docs.service.example") : ENMLoggable, Runnable {

    lateinit var args: Array<String>
    override fun run() {
        val cmdLine = CommandLine(this)
        if (cmdLine.isVersionHelpRequested) {
            cmdLine.printVersionHelp(System.out)
            return
        }
        // Installed before initLogging and executeCommand, so a failure in either goes through
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(NetworkServicesUncaughtExceptionHandler(this))
        initLogging()
        executeCommand()
    }

    @CommandLine.Option(
            names = ["-v", "--verbose"],
            description = ["If set, prints logging to the console as well as to a file."]
    )
    var verbose = false

    @CommandLine.Option(
            names = ["--logging-level"],
            description = ["Enable logging at this level and higher. Defaults to INFO. Possible values: OFF, INFO, WARN, TRACE, DEBUG, ERROR, FATAL, ALL"],
            converter = [LoggingLevelConverter::class]
    )
    var loggingLevel: Level = Level.INFO

    abstract fun executeCommand()
    /**
     * Lets callers test the lateinit args without the UninitializedPropertyAccessException that
     * reading it unset would throw.
     */
    fun argsInitialized() = ::args.isInitialized

    private fun initLogging() {
        // For example Level.WARN becomes "warn".
        val loggingLevelName = loggingLevel.name().toLowerCase(Locale.ENGLISH)
        System.setProperty("defaultLogLevel", loggingLevelName)
        // Without verbose, only defaultLogLevel is set and consoleLogLevel is left as it was.
        if (verbose) {
            System.setProperty("consoleLogLevel", loggingLevelName)
        }
    }
}
