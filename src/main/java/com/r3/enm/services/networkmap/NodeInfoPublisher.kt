package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.utils.executeTaskWithBackOff
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.PrivateNetworkStorage
import com.r3.enm.nsutils.nodePublicKey
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTProtocol
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.hash
import net.sylarel.core.utilities.seconds
import net.sylarel.nodeapi.internal.NodeInfoAndSigned
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Processes NodeInfo publication requests.
 */
class NodeInfoPublisher(
        private val privateNetworkMapStorage: PrivateNetworkStorage,
        private val nodeInfoStorage: NodeInfoStorage,
        private val identityManagerServiceClient: IdentityManagerServiceClient?,
        override val ctx: LoggingContext
) : ENMLoggable {

    /**
     * Lazy, so no threads are started unless a Doorman lookup is actually scheduled.
     */
    private val executor: ScheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(5)
    }

    /**
     * Staging survives restarts, so requests left unfinished by a previous run are resumed here
     * before any new publish arrives.
     */
    init {
        // If we have NodeInfos in staging from previous publish requests, then re-issue doorman request.
        nodeInfoStorage.getNodeInfosFromStaging().forEach {
            val nodeInfoAndSigned = NodeInfoAndSigned(it)
            opsLogger.info("Resuming two-phase node info publish request for node info ${nodeInfoAndSigned.nodeInfo}.")
            asynchronouslyGetMappingFromDoormanAndPublish(nodeInfoAndSigned)
        }
    }

    /**
     * Process a new [NodeInfoAndSigned] publication request.
     * If a private network id is given in the request, the node info is published straight away: to the
     * previously stored private network if the id matches it, otherwise to the given private network after
     * validating it locally. Without an id, a previously published node info keeps its stored mapping, and if
     * private network auto-enrolment is disabled the node info is published without a private network. Otherwise
     * the node info is put in staging and a request is made to the Doorman to provide the correct mapping. If
     * there is already a node info in staging with the same hash, or it has been previously quarantined, the
     * publication request will be ignored.
     *
     * @param privateNetworkIdFromRequest Private network map to which the node info should be published; an
     * empty id means no private network.
     * @param nodeInfoAndSigned the [NodeInfo] to publish.
     */
    fun publish(privateNetworkIdFromRequest: String?, nodeInfoAndSigned: NodeInfoAndSigned) {
        val newNodeInfoHash = nodeInfoAndSigned.signed.raw.hash
        val newNodeInfo = nodeInfoAndSigned.nodeInfo

        if (privateNetworkIdFromRequest != null) {
            val privateNetworkId = if (previouslyPublished(newNodeInfoHash)) {
                val previousPrivateNetworkId = nodeInfoStorage.getPrivateNetworkMapping(newNodeInfoHash)
                // A stored mapping of null is compared as the empty string, so an empty id in the
                // request matches "no private network" and keeps it without validation.
                if (privateNetworkIdFromRequest != (previousPrivateNetworkId?.toString() ?: "")) {
                    // The request asks for a different private network than the stored one, so the
                    // new one must pass the auto-join checks before it replaces the mapping.
                    locallyValidateAsAutoJoinable(privateNetworkIdFromRequest)
                } else {
                    previousPrivateNetworkId
                }
            } else {
                locallyValidateAsAutoJoinable(privateNetworkIdFromRequest)
            }
            nodeInfoStorage.putNodeInfo(nodeInfoAndSigned, privateNetworkId)
        } else if (previouslyPublished(newNodeInfoHash)) {
            val privateNetworkId = nodeInfoStorage.getPrivateNetworkMapping(newNodeInfoHash)
            nodeInfoStorage.putNodeInfo(nodeInfoAndSigned, privateNetworkId)
        } else if (privateNetworkAutoEnrolmentDisabled()) {
            nodeInfoStorage.putNodeInfo(nodeInfoAndSigned, null)
        } else if (inStaging(newNodeInfoHash)) {
            opsLogger.warn("The previous node-info publish request for $newNodeInfo is still in-flight. " +
                    "Check the logs for any issues during communication with the Doorman.")
        } else if (quarantined(newNodeInfoHash)) {
            opsLogger.error("The previous node-info publish request for $newNodeInfo was quarantined due to an" +
                    "unrecoverable error. Check the previous logs for more information.")
        } else {
            nodeInfoStorage.putNodeInfoToStaging(nodeInfoAndSigned)
            asynchronouslyGetMappingFromDoormanAndPublish(nodeInfoAndSigned)
        }
    }

    /**
     * An empty id returns null, meaning no private network. A malformed UUID, an unknown network
     * or one that disallows auto-enrolment each raise a RequestException.
     */
    private fun locallyValidateAsAutoJoinable(privateNetworkId: String): UUID? {
        if (privateNetworkId.isEmpty()) {
            return null
        }
        try {
            val privateNetworkUUID = UUID.fromString(privateNetworkId)
            val privateNetwork = privateNetworkMapStorage.getPrivateNetwork(privateNetworkUUID)
                    ?: throw NetworkMapRESTProtocol.RequestException("Unknown Private Network Map $privateNetworkId")
            if (!privateNetwork.allowAutoEnrollment) {
                throw NetworkMapRESTProtocol.RequestException("Private Network $privateNetworkId is not set to allow auto joining")
            }
            return privateNetworkUUID
        } catch (e: IllegalArgumentException) {
            throw NetworkMapRESTProtocol.RequestException(
                "Error while parsing private network id $privateNetworkId. ${e.message ?: ""}", e
            )
        }
    }

    private fun asynchronouslyGetMappingFromDoormanAndPublish(nodeInfoAndSigned: NodeInfoAndSigned) {
        val publicKeyHash = nodePublicKey(nodeInfoAndSigned.nodeInfo).hash
        val nodeInfoHash = nodeInfoAndSigned.signed.raw.hash
        executeTaskWithBackOff(executor, initialRetryDelayMillis = 2.seconds.toMillis(), taskDescription = "Get private network mapping", ctx = ctx) {
            opsLogger.info("Requesting private network mapping from Doorman for node info $nodeInfoHash.")
            val privateNetworkMappingResponse = try {
                // Non-null here because staging is only reached when auto-enrolment is enabled,
                // which requires a client.
                identityManagerServiceClient!!.waitForConnection().get(5, TimeUnit.SECONDS)
                identityManagerServiceClient.run { getPrivateNetworkMapping(publicKeyHash).get(20, TimeUnit.SECONDS) }
            } catch (e: Exception) {
                throw NetworkMapRESTProtocol.RequestException("Error connecting to Doorman service" + (e.message?.let { ": $it" } ?: ""))
            }
            if (privateNetworkMappingResponse == null) {
                throw NetworkMapRESTProtocol.RequestException("Error fetching private network mapping from Doorman: null response")
            }
            // A Doorman error message is treated as unrecoverable: the request is quarantined
            // rather than retried, and later publishes of the same hash are ignored.
            if (privateNetworkMappingResponse.errorMessage != null) {
                opsLogger.error("Error fetching private network mapping from Doorman: ${privateNetworkMappingResponse.errorMessage}\n" +
                        "Unable to recover from error. Quarantining publish request for ${nodeInfoAndSigned.nodeInfo}.")
                nodeInfoStorage.putNodeInfoToQuarantine(nodeInfoHash, privateNetworkMappingResponse.errorMessage!!)
            } else {
                opsLogger.info("Publishing node info from staging: ${nodeInfoAndSigned.nodeInfo}")
                // A null privateNetworkId in the response publishes the node info without a
                // private network.
                nodeInfoStorage.publishNodeInfoFromStaging(nodeInfoHash, privateNetworkMappingResponse.privateNetworkId)
            }
        }
    }

    /**
     * Stops the Doorman lookups, dropping any retry still waiting, so the executor's threads end.
     */
    fun close() {
        executor.shutdownNow()
    }

    private fun previouslyPublished(hash: SecureHash) = nodeInfoStorage.getNodeInfo(hash) != null

    private fun inStaging(hash: SecureHash) = nodeInfoStorage.getNodeInfoFromStaging(hash) != null

    private fun quarantined(hash: SecureHash) = nodeInfoStorage.getNodeInfoFromQuarantine(hash) != null

    // If not specified, assume that private network auto-enrolment is disabled
    private fun privateNetworkAutoEnrolmentDisabled() = identityManagerServiceClient == null
}
