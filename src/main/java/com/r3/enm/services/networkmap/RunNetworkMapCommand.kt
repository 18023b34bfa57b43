/*
 * Defines a command-line command that either runs the network map service or applies a network
 * parameters change to its database and then exits. Which of the two happens depends on the
 * parameter options. Picocli mixins supply the config file path, the debug options and the
 * parameter options, and their validators are combined and checked before any work starts. The
 * runtime config is built lazily on first access, so config errors only surface once a branch
 * reads it.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.utils.BaseCommand
import com.r3.corda.networkmanage.common.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.doorman.NetworkParametersCmd
import com.r3.corda.networkmanage.doorman.ParametersUpdateHandler
import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.corda.networkmanage.shared.CertPathChecker
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.exitOnError
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nspersistence.configureNetworkMapDatabase
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.services.networkmap.commandline.NetworkParametersParser
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import kotlin.concurrent.thread
import kotlin.io.use
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(name = "network-map",
        header = ["\n@|bold,underline Running network map service|@"],
        description = ["Run Network Map service. Please consult the docs at [docs.netman.r3.com] for more information."])
class RunNetworkMapCommand(override val ctx: LoggingContext = LoggingContext(fileName = "network-map")) : BaseCommand("Network Map", "running network map"), Validated {

    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser
    @Mixin
    lateinit var debugHandler: DebugCmdLineOptions
    @Mixin
    private lateinit var parametersHandler: NetworkParametersParser

    /**
     * Parses the file with missing files allowed and resolves substitutions. It logs the rendered
     * config without origin comments, then maps it to the user config type. An unresolved
     * substitution, or any other failure, is rethrown as ConfigParsingException with the cause
     * attached.
     */
    private val config: RuntimeNetworkMapConfig by lazy {
        val file = configParser.configFile
        val resolvedConfig = ConfigFactory.parseFile(getAndValidateFile(file), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
        ctx.ops.info(resolvedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
        val config = try {
            // exitOnError is applied to the parse result before the cast, so the cast only runs
            // once that check has passed.
            resolvedConfig.parseAs(UserNetworkMapConfig::class, ctx = ctx).apply { exitOnError(ctx) }.result as UserNetworkMapConfig
        } catch (e: Exception) {
            when (e) {
                is ConfigException.UnresolvedSubstitution ->
                    throw ConfigParsingException("""Config substitution error - ${e.message}.
                        |Check your config file and check if the entries there are specified correctly.""".trimMargin(), e)
                else ->
                    throw ConfigParsingException("""Error while parsing config. ${e.message}""", e)
            }
        }
        // Semantic validation runs after parsing succeeds, and only then is the user config
        // converted to its runtime form.
        config.validate().exitOnError(ctx)
        config.toRuntimeConfig()

    }

    /**
     * Concatenates the messages of all three mixins; validate(ctx) in executeCommand consumes this
     * combined list.
     */
    override fun validator(): List<String> = configParser.validator() + parametersHandler.validator() + debugHandler.validator()

    override fun executeCommand() {
        // Validation comes first, so bad arguments stop the command before any config parsing or
        // database access.
        validate(ctx)
        opsLogger.info("Starting Network Services...")
        startNetworkMapContainer()
    }

    private fun startNetworkMapContainer() {
        val networkParametersHandler = parametersHandler
        // Parameter commands only act on the database; otherwise the service itself is started.
        if (networkParametersHandler.setNetworkParametersFile != null || networkParametersHandler.flagDay || networkParametersHandler.cancelUpdate) {
            // The database is opened with use, so it is closed whether the parameter command
            // finishes or throws. Migrations are validated before the storage is touched, and the
            // debug flag lets that validation ignore them.
            configureNetworkMapDatabase(config.database.toDataSourceProperties(), config.database, ctx).use { database ->
                with(MigrationManager(MigrationType.NETWORK_MAP, database, ctx)) {
                    this.validate(debugHandler.ignoreMigration)
                }

                val parametersUpdateHandler = ParametersUpdateHandler(PersistentNetworkMapStorage(database, ctx), ctx)
                // The options are checked in a fixed order: a parameters file wins over flag day,
                // which wins over cancel. For example, passing both flagDay and cancelUpdate
                // yields only FlagDay.
                val command = when {
                    networkParametersHandler.setNetworkParametersFile != null -> {
                        // Loading parameters from a file needs the alias, the trust store file and
                        // its password. If any is absent, requireNotNull throws
                        // IllegalArgumentException carrying that option's message.
                        val rootCertificateAlias = requireNotNull(networkParametersHandler.networkRootCertificateAlias) { "Network root certificate alias needs to be specified in the command line arguments." }
                        val networkTrustStoreFile = requireNotNull(networkParametersHandler.networkTrustStoreFile) { "Network trust store file needs to be specified in the command line arguments." }
                        val networkTrustStorePassword = requireNotNull(networkParametersHandler.networkTrustStorePassword) { "Network trust store password needs to be specified in the command line arguments." }

                        val networkTrustStore = X509KeyStore.fromFile(networkTrustStoreFile, networkTrustStorePassword, true)
                        // The certificate stored under the given alias becomes the root that
                        // CertPathChecker is built with when the parameters file is loaded.
                        val rootCert = networkTrustStore.getCertificate(rootCertificateAlias)
                        parametersUpdateHandler.loadParametersFromFile(networkParametersHandler.setNetworkParametersFile!!, CertPathChecker(rootCert))
                    }
                    networkParametersHandler.flagDay -> NetworkParametersCmd.FlagDay
                    networkParametersHandler.cancelUpdate -> NetworkParametersCmd.CancelUpdate
                    else -> null
                }
                command?.let(parametersUpdateHandler::processNetworkParameters)
            }
        } else {
            NetworkMapService(config, debugHandler, ctx).apply {
                // The hook thread is created unstarted because the runtime starts registered hooks
                // itself at JVM shutdown, and this one then closes the service.
                val shutdownHook = thread(false, name = "ShutdownHook") {
                    close()
                }
                Runtime.getRuntime().addShutdownHook(shutdownHook)
                start()
            }
        }
    }
}
