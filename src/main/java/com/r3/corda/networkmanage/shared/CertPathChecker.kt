package com.r3.corda.networkmanage.shared

import net.sylarel.nodeapi.internal.crypto.X509Utilities
import java.security.cert.CertPath
import java.security.cert.X509Certificate

/**
 * Checks that certificate paths lead to the network's root certificate.
 */
class CertPathChecker(private val rootCert: X509Certificate) {
    /** Throws [java.security.cert.CertPathValidatorException] when [certPath] does not chain up to the root. */
    fun checkCertPath(certPath: CertPath) {
        // Each certificate is cast to X509Certificate, so a path holding any other type throws
        // ClassCastException.
        X509Utilities.validateCertificateChain(rootCert, certPath.certificates.map { it as X509Certificate })
    }
}
