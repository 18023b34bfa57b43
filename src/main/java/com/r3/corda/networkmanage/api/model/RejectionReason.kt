/*
 * A common interface for rejection reasons, and the four reasons a signing request can be refused.
 */
package com.r3.corda.networkmanage.api.model

/**
 * Why a request was rejected.
 */
interface RejectionReason

enum class CertificateSigningRequestRejectionReason : RejectionReason {
    DUPLICATE_X500_NAME,
    DUPLICATE_PUBLIC_KEY,
    CERTIFICATE_ROLE_NOT_ALLOWED,
    INCORRECT_X500_NAME_FORMAT
}
