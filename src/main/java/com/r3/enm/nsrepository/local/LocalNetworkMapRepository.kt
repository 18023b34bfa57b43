/*
 * Serves the signer straight from NetworkMapStorage. Reads go through a NetworkParametersRetriever
 * and a NetworkMapBuilder built on the same storage, and writes go directly to the storage.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * The network map's own storage, for the signer that runs inside the network map.
 */
class LocalNetworkMapRepository(private val networkMapStorage: NetworkMapStorage, override val ctx: LoggingContext) : NetworkMapRepository, ENMLoggable {
    private val networkParametersRetriever = NetworkParametersRetriever(networkMapStorage, ctx)
    /**
     * The NodeInfoRetriever gets no revocation client, so its crl stays null and no node info is
     * left out for revocation here.
     */
    private val networkMapBuilder = NetworkMapBuilder(networkMapStorage, NodeInfoRetriever(networkMapStorage, null, ctx), ctx)

    /**
     * Null when the newest parameters are already signed.
     */
    override fun getLatestUnsignedNetworkParameters(): UnsignedNetworkParametersData? = networkParametersRetriever.getLatestUnsignedNetworkParameters()

    /**
     * Null when the built maps equal the signed ones or no parameters are signed.
     */
    override fun getLatestUnsignedNetworkMap(): NetworkMapsData? = networkMapBuilder.getLatestUnsignedNetworkMap()

    /**
     * The signature is passed on as given, even when it is null.
     */
    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?) {
        networkMapStorage.saveNetworkParameters(networkParameters, signature)
    }

    /**
     * The storage decides what a null networkId means.
     */
    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) =
            networkMapStorage.saveNewNetworkMap(networkId, signedNetworkMap)
}
