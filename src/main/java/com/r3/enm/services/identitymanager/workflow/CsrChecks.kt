/*
 * Two checks used when handling certificate signing requests. One parses a PKCS#10 subject into a
 * CordaX500Name and checks its organisation, turning any IllegalArgumentException into a rejection
 * with INCORRECT_X500_NAME_FORMAT. The other reports whether a workflow request's certificate is
 * not marked REVOKED.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.CertificateStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.corda.networkmanage.shared.validator.LegalNameValidator
import com.r3.enm.nspersistence.RequestValidationException

import javax.security.auth.x500.X500Principal

import net.sylarel.core.identity.CordaX500Name

import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Attempt to parse the legal name from the CSR to validate it is a genuine X.500 type request (i.e. allow birth).
 */
internal fun parseAndValidateLegalName(request: PKCS10CertificationRequest): CordaX500Name {
    try {
        // The subject is re-encoded and wrapped in an X500Principal so that CordaX500Name.build
        // can parse it.
        val name = CordaX500Name.build(X500Principal(request.subject.encoded))
        LegalNameValidator.validateAttribute(name.organisation)
        return name
    } catch (e: IllegalArgumentException) {
        throw RequestValidationException(
                request.subject.toString(),
                "Name validation failed: ${e.message}",
                CertificateSigningRequestRejectionReason.INCORRECT_X500_NAME_FORMAT)
    }
}

internal fun certNotRevoked(workflowRequest: WorkflowRequest<CertificateSigningRequest>): Boolean {
    // When certData is null, for example because no certificate has been issued, the safe call
    // yields null, which is not REVOKED, so the request counts as not revoked.
    return workflowRequest.request.certData?.certStatus !== CertificateStatus.REVOKED
}
