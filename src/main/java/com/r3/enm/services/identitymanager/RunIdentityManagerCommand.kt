/*
 * Implements the picocli "identity-manager" command, which turns a config file into a runtime
 * config and then starts the identity manager service. When the command runs, it first checks the
 * two command-line mixins. It then reads the lazy config, which parses the file, logs it, maps it
 * to a user config, validates it and converts it. Finally it builds the service, registers a JVM
 * shutdown hook that closes it, and starts it.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.utils.BaseCommand
import com.r3.corda.networkmanage.common.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.exitOnError
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import kotlin.concurrent.thread

import picocli.CommandLine

@CommandLine.Command(name = "identity-manager",
        description = ["Run Identity Manager service. Please consult the docs at [docs.netman.r3.com] for more information."],
        header = ["\n@|bold,underline Running identity manager service|@"])
class RunIdentityManagerCommand(override val ctx: LoggingContext = LoggingContext(fileName = "identity-manager")) : BaseCommand("Identity Manager", "running identity manager"), Validated
{
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    @CommandLine.Mixin
    lateinit var debugHandler: DebugCmdLineOptions

    // Built once, on first access. That access comes from executeCommand after validate, so
    // picocli has already filled in both mixins.
    val config: RuntimeIMConfig by lazy {
        val config = configParser.configFile.getAndValidateFile().let {
            // With setAllowMissing(true), parseFile returns an empty config for a missing file
            // instead of failing. resolve() then replaces the ${...} substitutions.
            ConfigFactory.parseFile(it, ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
        }

        // Warning - lets hope this config does not contain sensitive information as it gets logged in full
        ctx.ops.info(config.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
        @Suppress("TooGenericExceptionCaught")
        val userConfig = try {
            val result = config.parseAs<UserIMConfig>(ctx = ctx)
            exitOnError(result, ctx)
            // If result.result is null, this assertion throws NullPointerException, and the catch
            // below wraps it as a generic parse error.
            result.result!!
        } catch (e: Exception) {
            // Unresolved substitutions get a hint about checking the file's entries. Any other
            // exception is wrapped with its message, and the cause is kept in both cases.
            when (e) {
                is ConfigException.UnresolvedSubstitution -> throw ConfigParsingException("Config substitution error - ${e.message}.\n" +
                        "Check your config file and check if the entries there are specified correctly.", e)
                else -> throw ConfigParsingException("Error while parsing config. ${e.message}", e)
            }
        }
        // Perform additional validation
        exitOnError(userConfig.validate(), ctx)
        // If valid, convert to runtime config
        userConfig.toRuntimeConfig()
    }

    // The result is the validation messages from the config-path mixin followed by those from the
    // debug mixin.
    override fun validator(): List<String> =
            configParser.validator() + debugHandler.validator()

    override fun executeCommand() {
        // Checks the command-line options before config is touched, so option errors come up
        // before any file parsing.
        validate(ctx)
        opsLogger.info("Starting Network Services...")
        startNetworkServicesContainer(config)
    }

    private fun startNetworkServicesContainer(config: RuntimeIMConfig) {
        val service = IMService(config, debugHandler, ctx)

        // The thread is created unstarted because Runtime.addShutdownHook rejects a thread that is
        // already started. The JVM starts it at shutdown to close the service.
        val shutdownHandler = thread(start = false, name = "ShutdownHook") {
            //process shutdown events
            service.close()
        }
        Runtime.getRuntime().addShutdownHook(shutdownHandler)

        // The hook is registered before start, so a shutdown that happens during startup still
        // reaches close().
        service.start()
    }
}
