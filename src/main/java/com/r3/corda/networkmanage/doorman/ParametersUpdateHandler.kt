/*
 * Reads network parameter settings from a HOCON file into a NetworkParametersCmd.Set, and applies
 * Set, FlagDay and CancelUpdate commands to NetworkMapStorage. Loading checks each notary's signed
 * node info and certificate paths before the command is built. A Set without an update block is
 * accepted only while no parameters are stored; otherwise it becomes an announced update. FlagDay
 * later moves that update to FLAG_DAY once its parameters are signed, and CancelUpdate moves it to
 * CANCELLED.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.shared.CertPathChecker
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.typesafe.config.ConfigFactory
import net.sylarel.core.node.NotaryInfo
import net.sylarel.core.serialization.deserialize
import net.sylarel.nodeapi.internal.SignedNodeInfo
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Loads network parameters from a file and runs the parameters commands on the network map's storage.
 */
class ParametersUpdateHandler(private val storage: NetworkMapStorage, override val ctx: LoggingContext) : ENMLoggable {
    /**
     * Reads a HOCON parameters file. Each notary is given by a file holding its serialized signed node info, relative
     * to the parameters file, whose identities' certificate paths must lead to the network root.
     */
    fun loadParametersFromFile(file: Path, checker: CertPathChecker): NetworkParametersCmd.Set {
        // resolve() substitutes references inside the file before any value is read.
        val config = ConfigFactory.parseFile(file.toFile()).resolve()
        val notaries = config.getConfigList("notaries").map { notary ->
            val nodeInfo = Files.readAllBytes(file.resolveSibling(notary.getString("notaryNodeInfoFile"))).deserialize<SignedNodeInfo>().verified()
            nodeInfo.legalIdentitiesAndCerts.forEach { checker.checkCertPath(it.certPath) }
            // The first legal identity of the node info becomes the notary's identity.
            NotaryInfo(nodeInfo.legalIdentities.first(), notary.getBoolean("validating"))
        }
        val update = if (config.hasPath("parametersUpdate")) {
            config.getConfig("parametersUpdate").let {
                // updateDeadline must be an ISO-8601 instant, or Instant.parse throws.
                NetworkParametersCmd.ParametersUpdateConfig(it.getString("description"), Instant.parse(it.getString("updateDeadline")))
            }
        } else null
        // Missing keys make Typesafe Config throw, so a file without one of these three integers
        // yields no command.
        return NetworkParametersCmd.Set(config.getInt("minimumPlatformVersion"), notaries,
                config.getInt("maxMessageSize"), config.getInt("maxTransactionSize"), update)
    }

    fun processNetworkParameters(cmd: NetworkParametersCmd) {
        when (cmd) {
            is NetworkParametersCmd.Set -> {
                val latest = storage.getLatestNetworkParameters()?.networkParameters
                // The epoch is one above the latest stored one: a first set gets 1, and after
                // epoch 3 the new parameters get 4.
                val parameters = cmd.toNetworkParameters(Instant.now(), (latest?.epoch ?: 0) + 1)
                val update = cmd.parametersUpdate
                if (update == null) {
                    // require throws IllegalArgumentException, so parameters already stored can
                    // only change through an announced update.
                    require(latest == null) { "Network parameters are set already; a change needs a parametersUpdate block" }
                    // The parameters are saved with a null signature; signing them is a separate
                    // step.
                    storage.saveNetworkParameters(parameters, null)
                    opsLogger.info("Saved the initial network parameters; they are used once signed")
                } else {
                    storage.saveNewParametersUpdate(parameters, update.description, update.updateDeadline)
                    opsLogger.info("Announced a network parameters update with deadline ${update.updateDeadline}")
                }
            }
            NetworkParametersCmd.FlagDay -> {
                val update = checkNotNull(storage.getCurrentParametersUpdate()) { "There is no network parameters update" }
                // Only a NEW update can reach flag day, so a second flag day or a cancelled update
                // fails here.
                check(update.status == UpdateStatus.NEW) { "The network parameters update is ${update.status} already" }
                check(update.networkParameters.isSigned()) { "The network parameters of the update are not signed yet" }
                storage.setParametersUpdateStatus(update, UpdateStatus.FLAG_DAY)
            }
            NetworkParametersCmd.CancelUpdate -> {
                val update = checkNotNull(storage.getCurrentParametersUpdate()) { "There is no network parameters update" }
                storage.setParametersUpdateStatus(update, UpdateStatus.CANCELLED)
            }
        }
    }
}
