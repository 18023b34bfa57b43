package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import net.sylarel.core.identity.CordaX500Name

/**
 * A certificate signing request that is refused, with the reason given back to the node.
 */
class RequestValidationException(val subject: String?, message: String, val rejectionReason: CertificateSigningRequestRejectionReason)
    : EnterpriseNetworkManagerException("Validation of the request for $subject failed: $message") {
    /**
     * The legal name may be null, as when a subject is not a valid X.500 name. The message then
     * reads "for null".
     */
    constructor(legalName: CordaX500Name?, message: String, rejectionReason: CertificateSigningRequestRejectionReason)
            : this(legalName?.toString(), message, rejectionReason)
}
