/*
 * Defers formatting signed network parameters for logging until the message function is invoked.
 */
package com.r3.enm.services.networkmap.webservice

import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters

internal class NetworkParametersLogMessage(private val signedNetParams: SignedDataWithCert<NetworkParameters>?) : () -> String {

    override fun invoke(): String {
        // The result of verified() is computed only here, at build time, and a null input renders
        // as the text null.
        return "Network parameters : ${signedNetParams?.verified()}"
    }
}
