/*
 * Serializable bundle of network parameters with their hash string and whether they are signed.
 */
package com.r3.enm.servicesapi.networkmap.payload

import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
data class NetworkParametersData(val networkParameters: NetworkParameters, val hash: String, val isSigned: Boolean)
