package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

/**
 * The network parameters that wait for a signature: the newest ones when they are unsigned, with
 * the parameters update that announces them, if any.
 */
class NetworkParametersRetriever(private val networkMapStorage: NetworkMapStorage, override val ctx: LoggingContext) : ENMLoggable {
    fun getLatestUnsignedNetworkParameters(): UnsignedNetworkParametersData? {
        // Only the newest parameters count: if they are signed, nothing is offered, even when
        // older ones are unsigned.
        val latest = networkMapStorage.getLatestNetworkParameters()?.takeUnless { it.isSigned() } ?: return null
        // The current update is attached only when it announces these very parameters, compared by
        // hash string.
        val update = networkMapStorage.getCurrentParametersUpdate()?.takeIf { it.networkParameters.hash == latest.hash }
        return UnsignedNetworkParametersData(latest.networkParameters, latest.hash, update?.toParametersUpdate())
    }
}
