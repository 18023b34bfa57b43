package com.r3.corda.networkmanage.doorman

import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.node.NotaryInfo
import java.time.Instant

/**
 * What the network map's parameters commands do to the stored network parameters.
 */
sealed class NetworkParametersCmd {
    /**
     * New network parameters from a file: the initial ones, or, with [parametersUpdate], an update announced to the nodes.
     */
    data class Set(val minimumPlatformVersion: Int,
                   val notaries: List<NotaryInfo>,
                   val maxMessageSize: Int,
                   val maxTransactionSize: Int,
                   val parametersUpdate: ParametersUpdateConfig?) : NetworkParametersCmd() {
        /**
         * The caller supplies the modified time and the epoch. No package whitelist is set.
         */
        fun toNetworkParameters(modifiedTime: Instant, epoch: Int) =
                NetworkParameters(minimumPlatformVersion, notaries, maxMessageSize, maxTransactionSize, modifiedTime, epoch, emptyMap())
    }

    /**
     * updateDeadline is the instant by which the nodes are asked to accept the update.
     */
    data class ParametersUpdateConfig(val description: String, val updateDeadline: Instant)

    /**
     * Carries no data: it acts on the current parameters update.
     */
    object FlagDay : NetworkParametersCmd()
    object CancelUpdate : NetworkParametersCmd()
}
