package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import net.sylarel.core.serialization.serialize

/**
 * Signs network parameters and saves them, with their signature, through the repository.
 */
class NetworkParametersSigner(private val networkMapRepository: NetworkMapRepository, private val signer: Signer, override val ctx: LoggingContext) : ENMLoggable {
    /** An interactive run ([headLess] false) tells the operator what it signed. */
    fun signAndPersist(unsignedParameters: UnsignedNetworkParametersData, headLess: Boolean = true, renderer: Renderer? = null) {
        val parameters = unsignedParameters.networkParameters
        // Only the signing runs inside the signer's session. For an HSM, it is released before the
        // parameters are saved.
        val signature = signer.withAuthenticatedSigner { it.signBytes(parameters.serialize().bytes) }
        // The parameters are stored together with a signature over their own serialized bytes.
        networkMapRepository.saveNetworkParameters(parameters, signature)
        // The hash logged is the one carried by the unsigned data.
        auditLogger.info("Signed network parameters ${unsignedParameters.hash}")
        if (!headLess) renderer?.printLine("Signed network parameters ${unsignedParameters.hash}")
    }
}
