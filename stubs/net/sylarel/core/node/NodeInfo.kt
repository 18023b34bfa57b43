// Stand-in for the platform library's net.sylarel.core.node (not served by any registry).
package net.sylarel.core.node

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.Party
import net.sylarel.core.identity.PartyAndCertificate
import net.sylarel.core.utilities.NetworkHostAndPort
import java.io.Serializable
import java.time.Instant

/**
 * Unlike the platform's NodeInfo, this one accepts an empty identity list and any platform
 * version.
 */
data class NodeInfo(
        val addresses: List<NetworkHostAndPort>,
        val legalIdentitiesAndCerts: List<PartyAndCertificate>,
        val platformVersion: Int,
        val serial: Long
) : Serializable {
    val legalIdentities: List<Party> get() = legalIdentitiesAndCerts.map { it.party }
}

data class NotaryInfo(val identity: Party, val validating: Boolean) : Serializable

data class NetworkParameters(
        val minimumPlatformVersion: Int,
        val notaries: List<NotaryInfo>,
        val maxMessageSize: Int,
        val maxTransactionSize: Int,
        val modifiedTime: Instant,
        val epoch: Int,
        val whitelistedContractImplementations: Map<String, List<SecureHash>>
) : Serializable
