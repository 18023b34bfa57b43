/*
 * Builds the network-management server that runs an identity manager with up to two certificate
 * workflows: issuance, which handles signing requests, and revocation, which handles revocation
 * requests and serves revocation lists. Which of the two runs depends on which workflow config
 * types appear in `config.workflows`. getServices drives the startup. For each workflow it creates
 * a plugin, the persistent workflow, and a socket server, and it optionally adds a scheduled local
 * signing task and a shell. It then returns the matching web handler. Each resource is added to
 * `closeActions` as soon as it exists, so shutdown covers whatever has already started. The lazy
 * storages are shared, so the socket server, signer and web service of a workflow all see the same
 * storage instance.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.common.signer.CertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.CertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.tools.shell.startShell
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeRevocationServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeWorkflowConfig
import com.r3.enm.nsdefaults.ServiceName
import com.r3.enm.nslocalsigner.getSigner
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.PersistentCertificateRevocationRequestWorkflowStorage
import com.r3.enm.nspersistence.PersistentCertificateSigningRequestWorkflowStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkMapGlobalStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsrepository.local.LocalCertificateRevocationListRepository
import com.r3.enm.nsrepository.local.LocalCertificateSigningRequestRepository
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.identitymanager.protocol.issuance.DoormanSocketServer
import com.r3.enm.services.identitymanager.protocol.revocation.RevocationSocketServer
import com.r3.enm.services.identitymanager.shell.DoormanShellCommands
import com.r3.enm.services.identitymanager.shell.DoormanShellCommandsImpl
import com.r3.enm.services.identitymanager.webservice.CertificateRevocationWebService
import com.r3.enm.services.identitymanager.webservice.RegistrationWebService
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.services.identitymanager.workflow.PluginLoggerImpl
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import com.r3.enmplugins.PluginLogger
import com.r3.enmplugins.WorkflowPluginException
import com.r3.enmplugins.WorkflowPluginFailedAuthenticationException
import com.r3.enmplugins.approveall.ApproveAll
import com.typesafe.config.Config
import net.sylarel.core.internal.uncheckedCast
import net.sylarel.core.schemas.MappedSchema
import net.sylarel.core.utilities.days
import net.sylarel.core.utilities.minutes
import org.apache.commons.io.FileUtils
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import kotlin.reflect.full.createType
import kotlin.reflect.full.withNullability

/**
 * The Identity Manager helps with onboarding a node in the ENM network.
 * It validates CSR(s) and issues signed certificates if the data provided meets
 * the required criteria as specified by the network map.
 * Identity manager communicates with nodes using socket protocol.
 */
class IMService(override val config: RuntimeIMConfig, cmdLineParams: DebugCmdLineOptions, loggingContext: LoggingContext) :
        NetworkManagementServer(cmdLineParams, loggingContext) {
    init {
        devLogger.info("Creating IM Service")
    }

    /**
     * Both checks add the same schema. The set therefore holds it once when either workflow is
     * configured, and it stays empty when neither is configured.
     */
    override val schemas = mutableSetOf<MappedSchema>().apply {
        if (this@IMService.config.workflows.values.filterIsInstance<RuntimeIssuanceServiceConfig>().firstOrNull() != null) {
            add(NetworkManagementSchemaServices.DoormanSchemaV1)
        }
        if (this@IMService.config.workflows.values.filterIsInstance<RuntimeRevocationServiceConfig>().firstOrNull() != null) {
            add(NetworkManagementSchemaServices.DoormanSchemaV1)
        }
    }
    override val migrationType: MigrationType = MigrationType.DOORMAN
    /**
     * Each storage is built lazily, on first use during service setup, so `database` and `ctx` are
     * read only at that point rather than at construction time.
     */
    private val pnmGlobalStorage by lazy {
        PersistentPrivateNetworkMapGlobalStorage(database, ctx.subContext("Persistence"))
    }
    private val csrStorage by lazy {
        PersistentCertificateSigningRequestStorage(database, ctx.subContext("Persistence"))
    }

    private val crrStorage by lazy {
        PersistentCertificateRevocationRequestStorage(database, ctx.subContext("Persistence"))
    }

    /**
     * The revocation socket server, the local CRL repository and the revocation web service all
     * use this one instance.
     */
    private val crlStorage by lazy {
        PersistentCertificateRevocationListStorage(database, ctx.subContext("Persistence"))
    }

    /**
     * Loads a plugin by reflection. The plugin class needs a constructor taking exactly a nullable
     * `Config` and a non-null `PluginLogger`, in that order. If no such constructor exists, it
     * throws IllegalArgumentException with a list of every constructor the class has.
     */
    private fun createWorkFlowPlugin(
            serviceConfig: RuntimeWorkflowConfig,
            serviceName: ServiceName
    ): WorkflowPlugin<out Request> {
        // Matching compares full Kotlin types, so a constructor whose first parameter is a
        // non-null `Config` does not qualify. Only the first matching constructor is called.
        serviceConfig.pluginClass
                .constructors
                .filter { ctr ->
                    ctr.parameters.size == 2
                            && ctr.parameters[0].type == Config::class.createType().withNullability(true)
                            && ctr.parameters[1].type == PluginLogger::class.createType()

                }.firstOrNull()?.let { const ->
                    val plugin = try {
                        const.call(serviceConfig.config, PluginLoggerImpl(ctx.subContext("WF-Plugin"), "plugin"))
                    }  catch (e: InvocationTargetException) {
                        // Reflection wraps any exception thrown by the constructor. The cause is
                        // unwrapped so callers see the plugin's own failure.
                        val inner = e.cause
                        if (inner != null) {
                            // An authentication failure is rethrown as WorkflowPluginException
                            // carrying only its message, or fixed text if the message is null. Any
                            // other cause is rethrown unchanged.
                            throw when (inner) {
                                is WorkflowPluginFailedAuthenticationException -> WorkflowPluginException(inner.message ?: "AUTH FAILED: NO ERROR MESSAGE", null)
                                else -> inner
                            }
                        } else {
                            throw IllegalStateException(e.message, e)
                        }
                    }
                    if (plugin != null) {
                        return plugin as WorkflowPlugin<out Request>
                    }
                    // A null plugin leads here, and the elvis branch below then reports it as a
                    // missing constructor.
                    null
                } ?: run {
            val sb = StringBuilder()
            sb.append("Cannot find suitable constructor for ${serviceName}: ${serviceConfig.pluginClass.qualifiedName}").appendln()
            serviceConfig.pluginClass
                    .constructors
                    .withIndex()
                    .forEach { (idx, ctr) ->
                        val params = ctr.parameters.map { param ->
                            param.name to param.type
                        }
                        // Each parameter prints as a (name, type) pair. For example, a
                        // one-argument constructor at index 0 gives "  0) nparams: 1 params:
                        // (config, com.typesafe.config.Config)".
                        sb.append("  $idx) nparams: ${ctr.parameters.size} params: ${params.joinToString(", ")}").appendln()
                    }
            throw IllegalArgumentException(sb.toString())
        }
    }

    /**
     * Issuance is set up before revocation, and only the first config of each type is used. With
     * no matching configs the result is an empty list and no servers are started.
     */
    override fun getServices(): List<ENMRestHandler> {
        val enmList = mutableListOf<ENMRestHandler>()

        config.workflows.values.filterIsInstance<RuntimeIssuanceServiceConfig>().firstOrNull()?.let {
            val issuanceService = getDoormanService(it)
            enmList.add(issuanceService)
        }

        config.workflows.values.filterIsInstance<RuntimeRevocationServiceConfig>().firstOrNull()?.let {
            val revocationService = getRevocationService(it)
            enmList.add(revocationService)
        }

        return enmList
    }

    /**
     * Starts the issuance side in this order: plugin, workflow, socket server, processor, optional
     * local signer, optional shell, and finally the web handler that is returned.
     */
    private fun getDoormanService(serviceConfig: RuntimeIssuanceServiceConfig): ENMRestHandler {

        opsLogger.info("""Starting Doorman web service with minimum platform version
                [${serviceConfig.versionInfoValidation.minimumPlatformVersion}] and
                newPKIOnly [${serviceConfig.versionInfoValidation.newPKIOnly}].""".trimMargin())
        // The ApproveAll check compares simple names only. Any configured class named ApproveAll,
        // in any package, gets the built-in ApproveAll instead of being loaded by reflection.
        @Suppress("UNCHECKED_CAST")
        val workflowPlugin = if (serviceConfig.plugin.pluginClass.simpleName == ApproveAll::class.simpleName) {
            ApproveAll(PluginLoggerImpl(this.ctx, "ApproveAll"))
        } else {
            uncheckedCast<WorkflowPlugin<out Request>, WorkflowPlugin<CertificateSigningRequest>>(
                    createWorkFlowPlugin(
                    serviceConfig.plugin,
                    ServiceName.IDENTITY_MANAGER
            ))
        }
        val csrWorkflowStorage = PersistentCertificateSigningRequestWorkflowStorage(database, ctx)
        // Request storage, the global private network map storage and the plugin are combined into
        // one workflow. The socket server, signer repository, shell and web service all share this
        // workflow.
        val workflow = InternalCsrWorkflow(
                csrWorkflowStorage,
                pnmGlobalStorage,
                csrStorage,
                workflowPlugin,
                ctx)
        // Registered at once so the workflow is closed on shutdown even if a later step here
        // throws.
        closeActions.add(CloseIssuanceWorkflow(workflow))

        @Suppress("UNCHECKED_CAST")
        val server = DoormanSocketServer(
                serviceConfig.enmListener.port,
                pnmGlobalStorage,
                workflow,
                serviceConfig.enmListener.nsNetty(),
                ctx)
        opsLogger.info("Starting Doorman socket server on port ${serviceConfig.enmListener.port}.")
        server.start()
        closeActions.add(StopDoormanSocketServer(server))

        // Delay and interval are both `updateInterval`, so the first processing run waits one full
        // interval after startup.
        workflow.startProcessorDemon(
                initialDelay = serviceConfig.updateInterval,
                interval = serviceConfig.updateInterval
        )


        config.localSigner?.let {
            // Currently only one signer config can be passed for the identity manager service.
            val certificateSigningRequestStorage = LocalCertificateSigningRequestRepository(workflow)
            // The local signer works through a repository wrapping the same workflow, so it acts
            // on the requests that this workflow holds.
            val signer = it.getSigner(ctx)
            // The network map validity warning period is fixed at 3650 days instead of coming from
            // config.
            val csrSigner = CertificateSigningRequestSigner(
                    certificateSigningRequestStorage,
                    issuerCrlDistUrl = it.crlDistributionUrl,
                    netMapValidityWarningPeriod = 3650.days,
                    signer = signer,
                    context = ctx.childContext(fileName = "signer")
            )
            // Runs every `signInterval` ms with the configured timeout. Retry backoff is capped at
            // 10 minutes, which is 600000 ms.
            val csrSignTaskFuture = scheduleRetryingTask(
                    taskDescription = "sign CSRs",
                    taskExecutionInterval = it.signInterval,
                    timeoutMillis = it.timeout,
                    ctx = ctx,
                    maxBackoffTimeMillis =  10.minutes.toMillis(),
                    task = SignApprovedCsrs(csrSigner, this, workflow)
            )
            // The returned future is cancelled on shutdown so that signing stops along with the
            // server.
            closeActions.add(CancelCsrSigning(csrSignTaskFuture))
        }

        if (config.shouldStartShell()) {
            // The shell receives `this::close`, so a shell command can shut down the whole server.
            // The shell's own close action is registered too.
            closeActions.add(startShell(
                    config.shell,
                    DoormanShellCommandsImpl(workflow, this::close),
                    DoormanShellCommands::class.java,
                    ctx
            ))
        }

        return RegistrationWebService(
                workflow,
                serviceConfig,
                ctx
        )
    }

    /**
     * Starts the revocation side. Unlike issuance, the processor starts before the socket server,
     * and the local signer needs the socket server to be running already.
     */
    private fun getRevocationService(serviceConfig: RuntimeRevocationServiceConfig): ENMRestHandler {
        opsLogger.info("Starting Revocation web service.")

        // Same simple-name ApproveAll shortcut as in getDoormanService, here typed for revocation
        // requests.
        val workflowPlugin = if (serviceConfig.plugin.pluginClass.simpleName == ApproveAll::class.simpleName) {
            ApproveAll(PluginLoggerImpl(this.ctx, "ApproveAll"))
        } else {
            uncheckedCast<WorkflowPlugin<out Request>, WorkflowPlugin<CertificateRevocationRequest>>(
                    createWorkFlowPlugin(
                    serviceConfig.plugin,
                    ServiceName.REVOCATION
            ))
        }
        val crrWorkflowStorage = PersistentCertificateRevocationRequestWorkflowStorage(database, ctx)
        val workflow = InternalCrrWorkflow(
                crrWorkflowStorage,
                crrStorage,
                workflowPlugin,
                ctx)
        closeActions.add(CloseRevocationWorkflow(workflow))

        // The processor interval reuses `crlCacheTimeout`, the same value that sets the web
        // service cache duration below.
        workflow.startProcessorDemon(
                initialDelay = serviceConfig.crlCacheTimeout,
                interval = serviceConfig.crlCacheTimeout
        )

        val server = RevocationSocketServer(
                serviceConfig.enmListener.port,
                crlStorage,
                workflow,
                serviceConfig.enmListener.nsNetty().apply {
                    // Logs whether SSL is on from the `sslConfig` of the freshly built Netty
                    // settings: null means "false", anything else means "true".
                    opsLogger.info("Starting revocation service ezm listener, port: ${serviceConfig.enmListener.port} sslEnabled: (${if (sslConfig == null) "false" else "true"}")
                },
                ctx)
        // The server must already be listening before the loopback client below connects to the
        // same port.
        server.start()
        closeActions.add(StopRevocationSocketServer(server))

        // Currently only one signer config can be passed for the Revocation service.
        config.localSigner?.let { signerConfig ->
            val issuers = signerConfig.crlDistributionUrl ?: throw IllegalArgumentException("`crlDistributionUrl` cannot be null.")
            // The CRL repository wraps the shared `crlStorage`, so lists produced by the signer
            // land in the same storage that the socket server and web service read.
            val crlRepository = LocalCertificateRevocationListRepository(crlStorage)
            // `signInterval` is in milliseconds. It is converted to a Duration for the signer and
            // passed as a raw number to the scheduler.
            val interval = Duration.ofMillis(signerConfig.signInterval)
            val signer = CertificateRevocationListSigner(
                    crlRepository,
                    interval,
                    issuers,
                    signerConfig.getSigner(ctx),
                    context = ctx.childContext(fileName = "signer")
            )

            opsLogger.info("Revocation client: ${serviceConfig.enmListener.port}")
            // The signing task reaches the revocation server through a loopback client on the same
            // port, so it connects only after server.start() above.
            val revocationClient = RevocationServiceClient("localhost", serviceConfig.enmListener.port, serviceConfig.enmListener.nsNetty(isClient = true), ctx)
            // Connects once during setup, so a connection failure here aborts startup of the
            // revocation service.
            revocationClient.connect()
            // The client is registered for closing before the signing task, and the task is
            // registered right after.
            closeActions.add(revocationClient::close)

            // The task gets the client, the CRL signer, this server and the service config. It
            // runs every `signInterval` ms, and its backoff is capped at 10 minutes.
            val crrSignTaskFuture = scheduleRetryingTask(
                    taskDescription = "sign CRRs",
                    taskExecutionInterval = signerConfig.signInterval,
                    timeoutMillis = signerConfig.timeout,
                    ctx = ctx,
                    maxBackoffTimeMillis = 10.minutes.toMillis(),
                    task = SignApprovedRevocations(revocationClient, signer, this, serviceConfig)
            )

            closeActions.add(CancelCrlSigning(crrSignTaskFuture))
        }

        // CRL files are all read into memory once, here at startup. Later changes to the files are
        // not picked up.
        return CertificateRevocationWebService(
                crlStorage,
                serviceConfig.crlFiles.map {file ->
                    val crlFile = file.toFile()
                    // The name check is case-sensitive, so "root.CRL" is rejected.
                    if (!crlFile.name.endsWith(".crl")) {
                        throw IllegalArgumentException("The CRL file name must be of the `*.crl` format, where everything denoted by * will be used as the issuer key.")
                    }
                    // The issuer key is the text before the first dot, in upper case: "root.crl"
                    // gives "ROOT", and "sub.ca.crl" gives "SUB". If two files produce the same
                    // key, `toMap` keeps the last one.
                    crlFile.name.substringBefore(".").toUpperCase() to FileUtils.readFileToByteArray(crlFile)
                }.toMap(),
        workflow,
        ctx,
        Duration.ofMillis(serviceConfig.crlCacheTimeout))
    }
}
