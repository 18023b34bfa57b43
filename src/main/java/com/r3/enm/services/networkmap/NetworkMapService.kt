/*
 * Sets up the network map service on top of the shared server base. It builds database-backed
 * storages, checks that network parameters exist, and starts a socket listener. Depending on the
 * config it also starts a revocation client, a periodic local signer, a shell and an identity
 * manager client. It then returns the two REST handlers. Each resource it starts adds a cleanup to
 * closeActions, so closing the server undoes whatever getServices managed to start. The storages
 * are lazy, so they are created the first time getServices uses them, not when the object is
 * constructed.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.signer.NetworkMapSigner
import com.r3.corda.networkmanage.common.signer.NetworkParametersSigner
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.doorman.PrivateNetworkManager
import com.r3.corda.networkmanage.tools.shell.startShell
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nslocalsigner.getSigner
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.local.LocalNetworkMapRepository
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.r3.enm.services.networkmap.protocol.server.NetworkMapSocketServer
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommands
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommandsImpl
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTProtocol
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTUserProtocol
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import io.netty.util.concurrent.Future

/**
 * Starts up the Network Map service.
 */
class NetworkMapService(override val config: RuntimeNetworkMapConfig,
                        cmdLineParams: DebugCmdLineOptions,
                        loggingContext: LoggingContext
): NetworkManagementServer(cmdLineParams, loggingContext) {

    /**
     * The schema set holds only NetworkMapSchemaV1. Together with the NETWORK_MAP migration type,
     * it scopes the database setup to network map tables.
     */
    override val schemas: MutableSet<NetworkManagementSchemaServices.NetworkMapSchemaV1> = mutableSetOf(NetworkManagementSchemaServices.NetworkMapSchemaV1)
    override val migrationType = MigrationType.NETWORK_MAP

    // Network Map API
    private val networkMapStorage by lazy {
        // Each of the three storages takes its own ctx.subContext("Persistence") result and the
        // same database handle.
        PersistentNetworkMapStorage(database, ctx.subContext("Persistence"))
    }
    private val nodeInfoStorage by lazy {
        PersistentNodeInfoStorage(database, ctx.subContext("Persistence"))
    }
    private val pnmStorage by lazy {
        PersistentPrivateNetworkStorage(database, ctx.subContext("Persistence"))
    }

    override fun getServices(): List<ENMRestHandler> {
        // The current parameters are preferred. The latest stored parameters are only a fallback
        // when no current ones exist.
        val currentNetParams = networkMapStorage.currentNetworkParameters ?:
                networkMapStorage.getLatestNetworkParameters()


        // If neither lookup gives parameters, startup stops here with IllegalArgumentException. No
        // listener or client has been started yet, so nothing has been added to closeActions.
        val netParam = currentNetParams?.networkParameters ?:
                throw IllegalArgumentException("No network parameters were found. Please upload initial network parameters before starting network map service.\n" +
                        "Consult documentation on network parameters updating process")

        // trimMargin strips everything up to and including each leading '|', so the message is
        // logged as flush-left lines.
        opsLogger.info("""Starting Network Map web service with minimum platform version
                |[${config.versionInfoValidation.minimumPlatformVersion}],
                |newPKIOnly [${config.versionInfoValidation.newPKIOnly}]
                |network parameters: $netParam,
                |and the EZM listening service on port: ${config.enmListener.port}""".trimMargin())


        // The client is built only when checkRevocation is set. In that case requireNotNull throws
        // IllegalArgumentException if no revocation section is configured.
        val revocationServiceClient: RevocationServiceClient? =
                if (config.checkRevocation) {
                    val revocationConfig = requireNotNull(config.revocation)
                    val nc = nsNetty(revocationConfig , true)
                    val client: RevocationServiceClient =
                            RevocationServiceClient(revocationConfig.host, revocationConfig.port, nc, ctx)
                    // The connection is asynchronous. A failed first connect is only logged and
                    // does not stop startup. If connect returns null, no status is logged at all.
                    val then: Future<Void>? = client.connect()
                    then?.addListener({ result -> client.opsLogger.info("Revocation Service Client - Initial Connection Status:\"${result.isSuccess}\"")})
                    // The close action is registered as soon as the client exists, whether or not
                    // the connection has succeeded.
                    closeActions += CloseRevocationClient(client)
                    client
                } else
                    null

        // The same retriever is passed to both the socket server and the map builder. Both
        // therefore share the possibly-null revocation client.
        val nodeInfoRetriever = NodeInfoRetriever(networkMapStorage, revocationServiceClient , ctx )

        val server = NetworkMapSocketServer(config.enmListener.port, networkMapStorage, nodeInfoRetriever,
                NetworkParametersRetriever(networkMapStorage,  ctx),
                NetworkMapBuilder(networkMapStorage, nodeInfoRetriever, ctx ),
                ctx, nsNetty(config.enmListener))
        server.start()
        // The stop action is registered only after start returns. If start throws, no stop is
        // queued.
        closeActions += server::stop

        // Optionally retry signing network parameters and network map
        config.localSigner?.let {
            // Both signers share one repository and one signer instance from the local signer
            // config.
            val networkMapRepository = LocalNetworkMapRepository(networkMapStorage, ctx)
            val signer = it.getSigner(ctx)
            val netParamsSigner = NetworkParametersSigner(networkMapRepository, signer, ctx.childContext(fileName = "net-param-signer"  ) )
            val netMapSigner = NetworkMapSigner(networkMapRepository, signer, ctx.childContext(fileName = "net-map-signer"  ) )
            // The task runs every signInterval with the configured timeout and up to 16 retries.
            // On each run, pending parameters are signed before the pending network map. A run
            // with nothing unsigned does nothing.
            val task = scheduleRetryingTask("sign Network Parameters and Map", it.signInterval, it.timeout, ctx,
                    maxRetries = 16) {
                val unsignedParams = networkMapRepository.getLatestUnsignedNetworkParameters()
                if(unsignedParams != null) {
                    netParamsSigner.signAndPersist(unsignedParams)
                }
                val unsignedNetworkMap = networkMapRepository.getLatestUnsignedNetworkMap()
                if(unsignedNetworkMap != null) {
                    netMapSigner.signAndPersist(unsignedNetworkMap)
                }
            }
            // Cancelling the scheduled task is what stops signing on close.
            closeActions += task::cancel
        }

        if (config.shouldStartShell()) {
            // The arguments are evaluated first, so the PrivateNetworkManager close action is
            // queued before the shell's own close action. The bound ::close lets shell commands
            // shut down this server.
            closeActions += startShell(config.shell, NetworkMapShellCommandsImpl(
                    networkMapStorage, nodeInfoStorage,
                    PrivateNetworkManager.fromConfig(config, ctx).also { closeActions += it::close },
                    NetworkMapClientHealthChecker.fromConfig(config, ctx), ctx, ::close), NetworkMapShellCommands::class.java, ctx)
        }

        val doormanClient: IdentityManagerServiceClient? =
                if (config.privateNetworkAutoEnrolment) {
                    // Auto-enrolment needs the identity manager location. Without it, startup
                    // fails here after the listener and signer have already registered their
                    // cleanups.
                    val identityManager = config.identityManager ?: throw IllegalArgumentException("Doorman location must be configured")
                    val nc = nsNetty( identityManager , true)
                    val client = IdentityManagerServiceClient(identityManager.host, identityManager.port, nc, ctx)
                    val then: Future<Void>? = client.connect()
                    then?.addListener({ result -> opsLogger.info("Doorman Service Client - Initial Connection Status:\"${result.isSuccess}\"") })
                    closeActions += client::close
                    client
                } else
                    null

        // The publisher receives doormanClient even when it is null, which happens when
        // auto-enrolment is off.
        val nodeInfoPublisher = NodeInfoPublisher(
                pnmStorage,
                nodeInfoStorage, doormanClient, ctx ).also { closeActions += it::close }

        // Only the first handler gets the publisher. The user-facing handler works from the
        // storages and config alone.
        return listOf(NetworkMapRESTProtocol(nodeInfoStorage, networkMapStorage, config, nodeInfoPublisher, ctx),
                NetworkMapRESTUserProtocol(nodeInfoStorage, networkMapStorage, config, ctx))
    }
}
