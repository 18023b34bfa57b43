/*
 * Turns a config file into running signers. The file is parsed and validated as a user config,
 * then converted to a runtime config. Each configured key becomes one Signer, and each configured
 * signer becomes a SigningProcess that joins its task, its key's signer and its target service
 * location. executeCommand starts a timer for every scheduled process and, when an SSH port is
 * set, a shell over the same storage. Every way to stop what was started is queued in
 * closeActions, which close unwinds from both the shutdown hook and the shell.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.signer.LocalSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.signer.HsmSigner
import com.r3.corda.networkmanage.signer.process.CrlSigningTask
import com.r3.corda.networkmanage.signer.process.CsrSigningTask
import com.r3.corda.networkmanage.signer.process.NetworkMapSigningTask
import com.r3.corda.networkmanage.signer.process.NetworkParametersSigningTask
import com.r3.corda.networkmanage.signer.process.SigningSchedule
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCRLSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCSRSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeLocalSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkParametersSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeScheduleConfiguration
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningTaskConfig

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.utils.BaseCommand
import com.r3.corda.networkmanage.common.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.common.utils.toTableFormat
import com.r3.corda.networkmanage.doorman.shell.SignerShellCommands
import com.r3.corda.networkmanage.doorman.shell.SignerShellCommandsImpl
import com.r3.corda.networkmanage.shared.healthcheck.SignerClientHealthChecker
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.tools.shell.startShell
import com.r3.enm.nsconfig.exitOnError
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import picocli.CommandLine
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import kotlin.concurrent.thread
import kotlin.concurrent.timer

import net.sylarel.core.utilities.days

/**
 * An HSM key loads the service-wide globalCertificateStore when usingGlobalCertificateStore says
 * so, and otherwise its own store; requireNotNull throws IllegalArgumentException if the chosen
 * store is null. A local key opens its key store file with the store password and the key's alias
 * and password.
 */
fun RuntimeSigningKeyConfig.getSigner(parent: RuntimeSigningServiceConfig, ctx: LoggingContext): Signer {
    return when (this) {
        is RuntimeHsmSigningKeyConfig -> {
            val certificateStore = if (this.usingGlobalCertificateStore()) {
                requireNotNull(parent.globalCertificateStore).load()
            } else {
                requireNotNull(this.certificateStore).load()
            }
            return HsmSigner(Authenticator(
                    keyStore.users,
                    createProvider(group, specifier, keyStore.device),
                    authThreshold,
                    ctx
            ), alias, listOf(certificateStore), ctx)
        }
        is RuntimeLocalSigningKeyConfig -> {
            LocalSigner(keyStore.file, keyStore.password, alias, password, ctx)
        }
        else -> {
            throw IllegalStateException("Unknown runtime signing key config type. Must be either a HSM or Local signing key.")
        }
    }
}

/**
 * Network parameters and network map tasks log under a sub-context named by serviceLocationAlias,
 * while CRL and CSR tasks log under ctx itself. For CSR tasks, validDays is turned into a day
 * duration, so 365 gives 365 days.
 */
fun RuntimeSigningTaskConfig.getSigningTask(signer: Signer, serviceLocation: RuntimeRemoteENMServiceConfig, ctx: LoggingContext): SigningTask {
    return when (this) {
        is RuntimeNetworkParametersSigningTaskConfig -> NetworkParametersSigningTask.make(signer, serviceLocation, ctx.subContext(this.serviceLocationAlias))
        is RuntimeNetworkMapSigningTaskConfig -> NetworkMapSigningTask.make(signer, serviceLocation, ctx.subContext(this.serviceLocationAlias))
        is RuntimeCRLSigningTaskConfig -> CrlSigningTask.make(signer, serviceLocation, updatePeriod, crlDistributionPoint, ctx)
        is RuntimeCSRSigningTaskConfig -> CsrSigningTask.make(signer, serviceLocation, validDays.days, crlDistributionPoint, ctx)
        else -> {
            throw IllegalStateException("Unknown runtime signing task config type. Must be one of Csr, Crl, Network Map or Network Parameters.")
        }
    }
}

/**
 * With no configured start, the schedule counts from the moment of conversion, which is when
 * signingProcesses runs.
 */
fun RuntimeScheduleConfiguration.toSchedule(): SigningSchedule {
    return SigningSchedule(this.interval, this.start ?: LocalDateTime.now())
}

/**
 * The signer program: signs for the other services with the configured keys, each signer on its schedule or from
 * the shell.
 */
@CommandLine.Command(name = "signer",
        description = ["Run the signing service. Please consult the docs at [docs.netman.r3.com] for more information."],
        header = ["\n@|bold,underline Running signing service|@"])
class RunSignerCommand(override val ctx: LoggingContext = LoggingContext(fileName = "signer")) : BaseCommand("Signer", "running signer"), Validated {
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * Evaluated on first use, after picocli has filled configParser. setAllowMissing(true) yields
     * an empty config instead of a parse error for an absent file. result!! relies on exitOnError
     * having returned only for a successful parse.
     */
    val config: RuntimeSigningServiceConfig by lazy {
        val config = ConfigFactory.parseFile(configParser.configFile.getAndValidateFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
        val result = config.parseAs<UserSigningServiceConfig>(ctx = ctx)
        exitOnError(result, ctx)
        val userConfig = result.result!!
        exitOnError(userConfig.validate(), ctx)
        userConfig.toRuntimeConfig()
    }

    /**
     * Stop functions in start order; close runs them newest first.
     */
    private val closeActions = mutableListOf<() -> Unit>()

    /** Scheduled runs have no shell session to print to (the shell prints only for its own commands): they report to the ops log. */
    private val opsRenderer = object : Renderer {
        override fun printLine(line: String) = opsLogger.info(line)
        override fun printWarning(warning: Any?) = opsLogger.warn(warning.toString())
        override fun printError(error: String?) = opsLogger.error(error)
        override fun printTable(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean) =
                toTableFormat(columnHeaders, rowValues, headerSeparator).forEach(::printLine)
        // A scheduled process that asks for input aborts its run; the timer body below logs the
        // exception and the schedule continues.
        override fun readInput(prompt: String): String? = throw InterruptedException("No operator answers a scheduled run")
    }

    override fun validator(): List<String> = configParser.validator()

    override fun executeCommand() {
        validate(ctx)
        opsLogger.info("Starting the signing service...")
        // addShutdownHook needs an unstarted thread, hence thread(false).
        Runtime.getRuntime().addShutdownHook(thread(false, name = "ShutdownHook") { close() })
        val storage = SignerProcessStorage(signingProcesses())
        // Each scheduled process first runs at its nextExecutionTime, read as system-zone local
        // time, then every signIntervalMillis (60000 means once a minute). The !! assumes every
        // scheduled process has a next time. Non-daemon timers keep the JVM alive, and the bound
        // cancel of each Timer is kept for close.
        storage.getScheduledSigners().forEach { process ->
            val firstRun = Date.from(process.nextExecutionTime()!!.atZone(ZoneId.systemDefault()).toInstant())
            closeActions += timer(process.name, false, firstRun, process.signIntervalMillis) {
                // A failure the process does not report itself is logged, so that it does not end the schedule's timer.
                runCatching { process.sign(opsRenderer) }.onFailure { opsLogger.error("Signing task ${process.name} failed", it) }
            }::cancel
        }
        if (config.shell.sshdPort != null) {
            // The shell receives ::close, so a shell command can stop the timers and the shell
            // itself.
            closeActions += config.shell.startShell(SignerShellCommandsImpl(storage, SignerClientHealthChecker.fromConfig(config, ctx), ::close),
                    SignerShellCommands::class.java, ctx)
        }
    }

    /** One process per configured signer, with the signer of its key and the service it signs for. */
    fun signingProcesses(): List<SigningProcess> {
        // One signer per key alias, shared by every task naming that alias. getValue throws
        // NoSuchElementException for an alias that is not configured.
        val signers = config.signingKeys.mapValues { it.value.getSigner(config, ctx) }
        return config.signers.map { (name, task) ->
            val signingTask = task.getSigningTask(signers.getValue(task.signingKeyAlias), config.serviceLocations.getValue(task.serviceLocationAlias), ctx)
            // A task without a schedule gets a null schedule, so it is not among
            // getScheduledSigners and gets no timer.
            SigningProcess.make(name, task.type, signingTask, task.schedule?.toSchedule())
        }
    }

    fun close() {
        // clear makes a second call, such as from the shutdown hook after a shell stop, do
        // nothing.
        closeActions.asReversed().forEach { it() }
        closeActions.clear()
    }
}
