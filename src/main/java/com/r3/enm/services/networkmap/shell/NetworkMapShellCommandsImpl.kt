/*
 * Answers the network map shell commands by reading the network map and node info stores and
 * shaping the results for display. View commands fetch stored entities, unwrap signed node infos
 * with verified() and reduce them to parameters, notary lists or legal names. Participant listings
 * resolve every hash in a network map through the node info store. Run commands delete a
 * quarantined entry, open the private network menu, run the client health checks with the shell
 * renderer, or call the injected shutdown function. All fields are read-only collaborators and no
 * other state is kept, so commands can be called in any order.
 */
package com.r3.enm.services.networkmap.shell

import com.r3.corda.networkmanage.doorman.PrivateNetworkManager
import com.r3.corda.networkmanage.tools.shell.ShellRenderer
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.node.NodeInfo
import net.sylarel.core.node.NotaryInfo
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * Implementation of [NetworkMapShellCommands] interface. Methods of this class define the implementation of each method declared in
 * [NetworkMapShellCommands] interface.
 */
class NetworkMapShellCommandsImpl(
        private val networkMapStorage: NetworkMapStorage,
        private val nodeInfoStorage: NodeInfoStorage,
        private val privateNetworkManager: PrivateNetworkManager,
        private val clientHealthChecker: NetworkMapClientHealthChecker,
        override val ctx:LoggingContext,
        // Function to shutdown the ENM service.
        private val shutdownTask: () -> Unit) : NetworkMapShellCommands, ENMLoggable {

    override fun networkParameters(): NetworkParameters? {
        // Null when storage has no current parameters entity; notaries() builds on this result.
        return networkMapStorage.currentNetworkParameters?.networkParameters
    }

    override fun networkParametersUpdate(): Map<String, Any>? {
        // returns null if currentParametersUpdate is null
        val parametersUpdateEntity = networkMapStorage.getCurrentParametersUpdate()

        // Both values come from the same entity, so the new parameters and the update record
        // describe one update.
        return parametersUpdateEntity?.let { entity ->
            mapOf(
                "New Parameters" to entity.networkParameters.networkParameters,
                "Update entity" to entity.toParametersUpdate()
            )
        }
    }

    override fun notaries(): List<NotaryInfo> {
        // Falls back to an empty list when no parameters are in use, so the shell never gets null
        // here.
        return networkParameters()?.notaries ?: emptyList()
    }

    override fun publicNetworkParticipants(): List<CordaX500Name> {
        val publicNetworkMap = networkMapStorage.getNetworkMaps().publicNetworkMap

        // The !! throws NullPointerException when storage holds no public network map.
        return getNetworkMapParticipants(publicNetworkMap!!.networkMap)
    }

    override fun privateNetworkParticipants(): Map<String, List<CordaX500Name>> {
        // A new HashMap is built on each call with one entry per private network, so the order of
        // the entries is not defined.
        return HashMap<String, List<CordaX500Name>>().apply {
            networkMapStorage.getNetworkMaps().privateNetworkMap.forEach { (privateMapKey, privateNetworkMap) ->
                put(privateMapKey, getNetworkMapParticipants(privateNetworkMap.networkMap))
            }
        }
    }

    override fun nodeInfosInStaging(): List<NodeInfo> {
        // Each staged signed entry is turned into a NodeInfo through verified() before it is
        // listed.
        return nodeInfoStorage.getNodeInfosFromStaging().map { it.verified() }
    }

    override fun quarantinedNodeInfos(): List<QuarantinedNodeInfo> {
        // Pairs each stored hash and quarantine reason with the unwrapped node info so the shell
        // can render one record per entry.
        return nodeInfoStorage
            .nodeInfosFromQuarantine
            .map { QuarantinedNodeInfo(it.nodeInfoHash, it.signedNodeInfo.verified(), it.quarantineReason) }
    }

    override fun purgeQuarantinedNodeInfo(nodeInfoHash: String) {
        opsLogger.info("Puring quarantined node info with hash $nodeInfoHash.")
        // SecureHash.parse turns the shell text into the hash type the storage delete takes.
        nodeInfoStorage.deleteQuarantinedNodeInfo(SecureHash.parse(nodeInfoHash))
    }

    override fun privateNetworkManager() {
        privateNetworkManager.showMenu()
    }

    override fun clientHealthCheck() {
        // Passes the ShellRenderer object so the checker reports through the shell's renderer.
        clientHealthChecker.checkAllServices(ShellRenderer)
    }

    /**
     * Delegates to the injected function; whoever constructs this class decides what shutting down
     * means.
     */
    override fun shutdown() { shutdownTask() }

    private fun getNetworkMapParticipants(networkMap: NetworkMap): List<CordaX500Name> {
        // Every hash must resolve in node info storage, or the !! throws. The name comes from the
        // last legal identity of the verified node info, giving one name per hash in network map
        // order.
        return networkMap.nodeInfoHashes.map { nodeInfoStorage.getNodeInfo(it)!!.verified().legalIdentities.last().name }
    }
}
