package com.r3.enm.nsrepository

import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.nodeapi.internal.network.NetworkMap

/**
 * What the network map and network parameters signers read and write, in the network map's own
 * storage or over its socket.
 */
interface NetworkMapRepository {
    /** The parameters waiting for a signature, or null. */
    fun getLatestUnsignedNetworkParameters(): UnsignedNetworkParametersData?

    /** The network maps that differ from the signed ones, or null when there is nothing to sign. */
    fun getLatestUnsignedNetworkMap(): NetworkMapsData?

    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?)
    /**
     * A null networkId goes with the public map and an id with a private one, matching the two
     * parts of NetworkMapsData, whose private keys NodeInfoRetriever lowercases.
     */
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>)
}
