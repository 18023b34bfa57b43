/*
 * Enumerates seven CRL reason names, each spelled like a java.security.cert.CRLReason constant.
 */
package com.r3.corda.networkmanage.common.utils

enum class SupportedCrlReasons {
    UNSPECIFIED,
    KEY_COMPROMISE,
    CA_COMPROMISE,
    AFFILIATION_CHANGED,
    SUPERSEDED,
    CESSATION_OF_OPERATION,
    PRIVILEGE_WITHDRAWN
}
