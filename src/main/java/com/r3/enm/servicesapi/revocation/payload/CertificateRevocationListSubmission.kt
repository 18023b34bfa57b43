/*
 * Serializable payload carrying a certificate revocation list, its signer and the revocation time.
 */
package com.r3.enm.servicesapi.revocation.payload

import java.security.cert.X509CRL
import java.time.Instant

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
data class CertificateRevocationListSubmission(val list: X509CRL, val signer: String, val revocationTime: Instant)
