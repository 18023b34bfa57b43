// Stand-in for the platform library's net.sylarel.nodeapi.internal.network (not served by any registry).
package net.sylarel.nodeapi.internal.network

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import java.io.Serializable
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant

data class NetworkMap(
        val nodeInfoHashes: List<SecureHash>,
        val networkParameterHash: SecureHash,
        val parametersUpdate: ParametersUpdate?
) : Serializable

data class ParametersUpdate(val newParametersHash: SecureHash, val description: String, val updateDeadline: Instant) : Serializable

/** A node's request to revoke a certificate, named by serial number, request id or legal name. */
data class CertificateRevocationRequest(
        val certificateSerialNumber: BigInteger?,
        val csrRequestId: String?,
        val legalName: CordaX500Name?,
        val reason: CRLReason,
        val reporter: String
) : Serializable
