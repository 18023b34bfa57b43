package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.nodeapi.internal.network.NetworkMap
import java.time.Instant

/**
 * The network map's own data: network parameters, their updates and the signed network maps.
 */
interface NetworkMapStorage {
    /** The signed public network map and the private ones by network id. */
    fun getNetworkMaps(): NetworkMaps

    /** The newest network parameters, signed or not. */
    fun getLatestNetworkParameters(): NetworkParametersEntity?

    fun getLatestSignedNetworkParameters(): NetworkParametersEntity?

    /** The parameters of the current public network map; null before the first map is signed. */
    val currentNetworkParameters: NetworkParametersEntity?

    /** The one parameters update that is NEW or at FLAG_DAY. */
    fun getCurrentParametersUpdate(): ParametersUpdateEntity?

    /** The parameters with this hash and their signature; null when they are unknown or unsigned. */
    fun getSignedNetworkParameters(hash: SecureHash): SignedDataWithCert<NetworkParameters>?

    /** Saves the map of a network: the public one when networkId is null. */
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>)

    /** Saves parameters, or adds the signature to stored ones; a signature must cover them. */
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NetworkParametersEntity

    /** Replaces all stored parameters with the first signed ones. */
    fun saveInitialNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert): NetworkParametersEntity

    /** Stores the parameters unsigned and announces them as a NEW update. */
    fun saveNewParametersUpdate(networkParameters: NetworkParameters, description: String, updateDeadline: Instant): ParametersUpdateEntity

    /**
     * Sets the status of the given update. getCurrentParametersUpdate treats NEW and FLAG_DAY as
     * pending and throws IllegalStateException when more than one update has either status. So
     * moving an update into NEW or FLAG_DAY while another update is pending makes that lookup
     * fail. Any other status, such as APPLIED, stops the update from being returned as the current
     * one.
     */
    fun setParametersUpdateStatus(update: ParametersUpdateEntity, newStatus: UpdateStatus)

    /** Marks the update at FLAG_DAY as APPLIED, once a network map with its parameters is signed. */
    fun switchFlagDay(updateId: Long)

    /** The published node infos that are current. */
    fun getActiveNodeInfos(): List<NodeInfoEntity>
}
