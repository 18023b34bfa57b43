/*
 * Bundles a network parameters update with a numeric update id and its status, annotated with
 * CordaSerializable for transport.
 */
package com.r3.enm.servicesapi.networkmap.payload

import com.r3.enm.servicesapi.networkmap.UpdateStatus

import net.sylarel.core.serialization.CordaSerializable
import net.sylarel.nodeapi.internal.network.ParametersUpdate

@CordaSerializable
data class ParametersUpdateData(val updateId: Long, val parametersUpdate: ParametersUpdate, val status: UpdateStatus)
