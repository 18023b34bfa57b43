/*
 * Signs every network map in NetworkMapsData within one authenticated signer session and saves
 * each as SignedDataWithCert, keyed by network id, with the public map under a null id. Each map
 * is serialized once, and the same bytes are both signed and stored, so the saved signature always
 * covers the saved data.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.serialization.serialize

/**
 * Signs the public and private network maps and saves them through the repository.
 */
class NetworkMapSigner(private val networkMapRepository: NetworkMapRepository, private val signer: Signer, override val ctx: LoggingContext) : ENMLoggable {
    /** An interactive run ([isHeadLess] false) tells the operator of each map it signs. */
    fun signAndPersist(networkMapsData: NetworkMapsData, isHeadLess: Boolean = true, renderer: Renderer? = null) {
        signer.withAuthenticatedSigner { authenticatedSigner ->
            val maps = listOfNotNull(networkMapsData.publicNetworkMap?.let { null to it }) + networkMapsData.privateNetworkMaps.toList()
            maps.forEach { (networkId, networkMap) ->
                val raw = networkMap.serialize()
                networkMapRepository.saveNewNetworkMap(networkId, SignedDataWithCert(raw, authenticatedSigner.signBytes(raw.bytes)))
                auditLogger.info("Signed the network map of ${networkId ?: "the public network"}")
                if (!isHeadLess) renderer?.printLine("Signed the network map of ${networkId ?: "the public network"}")
            }
        }
    }
}
