/*
 * Renders a certificate's subject X.500 principal name inside square brackets.
 */
package com.r3.corda.networkmanage.common.utils

import java.security.cert.X509Certificate

object BracketedSubjectName : (X509Certificate) -> String {
    override fun invoke(certificate: X509Certificate): String {
        return "[${certificate.subjectX500Principal.name}]"
    }
}
