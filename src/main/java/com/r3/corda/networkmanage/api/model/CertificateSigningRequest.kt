package com.r3.corda.networkmanage.api.model

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.serialization.CordaSerializable
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.util.UUID

/**
 * A stored certificate signing request; certData and signedBy are set once it is signed.
 */
@CordaSerializable
data class CertificateSigningRequest(
        override val requestId: String,
        val legalName: CordaX500Name?,
        val publicKeyHash: SecureHash,
        val pkcS10CertificationRequest: PKCS10CertificationRequest,
        val certData: CertificateData?,
        val signedBy: String?,
        val privateNetwork: UUID?
) : Request, java.io.Serializable

/**
 * The certificate issued for a request, with its status.
 */
@CordaSerializable
data class CertificateData(val certStatus: CertificateStatus, val certPath: CertPath) : java.io.Serializable

/**
 * State of an issued certificate; a request without certData has no status yet.
 */
enum class CertificateStatus {
    VALID, SUSPENDED, REVOKED
}

/**
 * What a node submits: its PKCS#10 request and, optionally, the private network it asks to join.
 */
data class CertificateSigningRequestSubmission(
        val pkcS10CertificationRequest: PKCS10CertificationRequest,
        val privateNetworkId: UUID?
)
