/*
 * Carries network parameters with their hash as a string and an optional parameters update,
 * annotated with CordaSerializable for transport.
 */
package com.r3.enm.servicesapi.networkmap.payload

import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.CordaSerializable
import net.sylarel.nodeapi.internal.network.ParametersUpdate

@CordaSerializable
data class UnsignedNetworkParametersData(
        val networkParameters: NetworkParameters,
        val hash: String,
        val parametersUpdate: ParametersUpdate?)
