package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * Builds the network maps that the current node infos, parameters and parameters update call for.
 * At an update's flag day the maps move to its parameters; before it, they announce the update.
 */
class NetworkMapBuilder(private val networkMapStorage: NetworkMapStorage,
                        private val nodeInfoRetriever: NodeInfoRetriever,
                        override val ctx: LoggingContext) : ENMLoggable {
    /** The public map and every private map when any of them differs from the signed ones, or null when all are up to date or no parameters are signed yet. */
    fun getLatestUnsignedNetworkMap(): NetworkMapsData? {
        val update = networkMapStorage.getCurrentParametersUpdate()
        // At flag day the update's own parameters become current; before it, the current ones are
        // used, falling back to the latest signed.
        val parameters = if (update?.status == UpdateStatus.FLAG_DAY) {
            update.networkParameters
        } else {
            networkMapStorage.currentNetworkParameters ?: networkMapStorage.getLatestSignedNetworkParameters()
        }
        // Unsigned parameters, flag-day ones included, yield no map at all.
        if (parameters == null || !parameters.isSigned()) {
            opsLogger.info("No signed network parameters for a network map")
            return null
        }
        // Only an update still NEW is announced; once it reaches flag day the maps carry no
        // announcement.
        val announced = update?.takeIf { it.status == UpdateStatus.NEW }?.toParametersUpdate()
        val hashes = nodeInfoRetriever.getNodeInfoHashes()
        val parametersHash = SecureHash.parse(parameters.hash)
        val signed = networkMapStorage.getNetworkMaps().toNetworkMapsData()
        // A private network whose last node left keeps a map, an empty one.
        val latest = NetworkMapsData(
                NetworkMap(hashes.publicNodeInfoHashes, parametersHash, announced),
                (signed.privateNetworkMaps.keys + hashes.privateNodeInfoHashes.keys)
                        .associateWith { NetworkMap(hashes.privateNodeInfoHashes[it] ?: emptyList(), parametersHash, announced) })
        // Equal to the signed maps means nothing to sign, so null. Because node info hashes arrive
        // sorted, the same node infos give equal lists.
        return latest.takeIf { it != signed }
    }
}
