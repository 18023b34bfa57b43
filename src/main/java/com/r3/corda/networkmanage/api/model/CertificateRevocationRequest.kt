package com.r3.corda.networkmanage.api.model

import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.serialization.CordaSerializable
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant

/**
 * A stored request to revoke the certificate with the given serial number.
 */
@CordaSerializable
data class CertificateRevocationRequest(
        override val requestId: String,
        val certificateSerialNumber: BigInteger,
        val modifiedAt: Instant,
        val legalName: CordaX500Name?,
        val reason: CRLReason,
        val reporter: String
) : Request, java.io.Serializable
