/*
 * Validates and records certificate signing requests. createRequest checks, in order, the optional
 * private network, the legal name against earlier CSRs, the public key against earlier CSRs, and
 * the certificate role. Only after all of these pass does it save the CSR and register its id as a
 * workflow request. Either duplicate check returns the earlier request's id when that request is
 * still live and has the same subject and attributes, which makes resubmission idempotent;
 * otherwise it throws RequestValidationException. getWorkflowRequest merges plugin status with the
 * stored CSR, and markAsDone stores the certificate path before setting DONE.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestSubmission
import com.r3.corda.networkmanage.api.model.PrivateNetwork
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.corda.networkmanage.common.utils.certRole
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.PrivateNetworkMapGlobalStorage
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nspersistence.WorkflowStorage

import java.security.cert.CertPath
import java.util.UUID

import net.sylarel.core.crypto.Crypto
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.CertRole
import net.sylarel.core.internal.hash

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.pkcs.PKCS10CertificationRequest

class InternalCsrWorkflow(private val workflowStorage: WorkflowStorage<CertificateSigningRequest>,
                          private val pnmStorage: PrivateNetworkMapGlobalStorage,
                          private val csrStorage: CertificateSigningRequestStorage,
                          private val plugin: WorkflowPlugin<CertificateSigningRequest>,
                          ctx_: LoggingContext) :
        WorkflowProcessor<CertificateSigningRequest>(workflowStorage, plugin, ctx_), CsrWorkflow, ENMLoggable {

    /**
     * Replaces the given context with a sub-context labelled "InternalCsrWorkflow". The
     * constructor's ctx_ is the one passed to WorkflowProcessor.
     */
    override val ctx: LoggingContext = ctx_.subContext("InternalCsrWorkflow")

    override fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        devLogger.info("getWorkflowRequest: $requestId")
        return try {
            val pluginRequest = plugin.getRequest(requestId)
                    ?: return workflowStorage.getRequest(requestId)
            val rawRequest = csrStorage.getRequest(requestId)
                    ?: throw IllegalStateException("Request with ID=$requestId does not exist in the CSR database, however it exists in the workflow plugin")
            // For DONE requests the modifier is the recorded signer; otherwise it is the plugin's
            // modifiedBy or "Unknown". A DONE request without a signer throws, is logged below,
            // and yields null. The duplicate checks then report that null as an unregistered
            // request.
            val modifiedBy =
                    // the signer should be part of the request if the request was accepted.
                    if (pluginRequest.status == RequestStatus.DONE) rawRequest.signedBy
                            ?: throw IllegalStateException("The request is DONE but the signer is not defined.") else
                        pluginRequest.modifiedBy ?: "Unknown"
            WorkflowRequest(rawRequest, pluginRequest.status, modifiedBy, pluginRequest.rejectionData)
        } catch (e: IllegalStateException) {
            opsLogger.error(e.message)
            null
        }
    }

    /**
     * Verify name uniqueness before creation of request id.
     */
    override fun createRequest(request: CertificateSigningRequestSubmission): String {
        devLogger.debug { "createRequest - subject=\"${request.pkcS10CertificationRequest.subject}\"" }

        // This check runs only when a private network id is given. An unknown network, or one
        // without auto-enrolment, stops the submission before any name or key parsing.
        request.privateNetworkId?.let { networkMapId: UUID ->
            val pnm: PrivateNetwork? = pnmStorage.getPrivateNetwork(networkMapId)
            if (pnm == null) {
                devLogger.error("InternalCsrWorkflow: PNM ${request.privateNetworkId} does not exist")
                throw PrivateNetworkDoesNotExist(networkMapId)
            }

            if (!pnm.allowAutoEnrollment)
                throw PrivateNetworkAutoEnrollmentNotAllowed(networkMapId)
        }

        // Try to parse and validate the legal name.
        val (legalName: CordaX500Name, existingRequestIdFromLegalName:String?) = validateSubmissionAgainstLegalNameDuplication(request)
        // Returning here skips the public key and role checks for a matching resubmission.
        if (existingRequestIdFromLegalName != null) return existingRequestIdFromLegalName

        // Check if we have previously received a CSR for this key. If yes return its request id.
        val existingRequestIdFromPK = validateSubmissionAgainstPublicKeyDuplication(request)
        if (existingRequestIdFromPK != null) return existingRequestIdFromPK
        // Verify requested cert role is allowed to be issued.
        validateSubmissionAgainstCertRole(legalName, request.pkcS10CertificationRequest)

        // The CSR is persisted only after every check has passed. The id returned by csrStorage
        // becomes the workflow key.
        val requestId = csrStorage.saveRequest(request.pkcS10CertificationRequest, request.privateNetworkId)
        workflowStorage.createRequest(requestId)
        return requestId
    }

    companion object {
        /**
         * A CSR is accepted only if it requests NODE_CA or SERVICE_IDENTITY.
         */
        private val allowedCertRoles: Set<CertRole> = setOf(CertRole.NODE_CA, CertRole.SERVICE_IDENTITY)
    }

    override fun getApprovedWorkflowRequests(): Collection<WorkflowRequest<CertificateSigningRequest>> {
        return workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)
    }

    override fun getNewWorkflowRequests(): Collection<WorkflowRequest<CertificateSigningRequest>> {
        return workflowStorage.getRequestsByStatus(RequestStatus.NEW)
    }

    override fun markAsDone(requestId: String, certPath: CertPath, signedBy: String) {
        // The signer is stored before the status becomes DONE. In the reverse order,
        // getWorkflowRequest could see DONE without a signer and return null.
        csrStorage.putCertificatePath(requestId, certPath, signedBy)
        workflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
    }

    override fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest? {
        return csrStorage.getRequest(publicKeyHash)
    }

    /**
     * Returns the parsed name, paired with the id of a matching earlier request or with null when
     * the submission may proceed.
     */
    private fun validateSubmissionAgainstLegalNameDuplication(submission: CertificateSigningRequestSubmission): Pair<CordaX500Name, String?> {
        val legalName = parseAndValidateLegalName(submission.pkcS10CertificationRequest)
        // TODO implement lock
        val request = csrStorage.getRequest(legalName)
        if (request != null) {
            // Going through getWorkflowRequest makes the plugin's status take precedence. A null
            // result means the CSR row exists without a workflow entry.
            val status = this.getWorkflowRequest(request.requestId)
            if (status == null) throw IllegalStateException("CSR `request ID`=${request.requestId} does exist in the DB, however it is not registered with the workflow framework.")
            // An earlier request does not block the name if it was rejected or its certificate was
            // revoked. For example, a revoked node can re-register under the same name with a new
            // CSR.
            if (status.status != RequestStatus.REJECTED && certNotRevoked(status)) {
                if (subjectAndAttributesMatch(status, submission.pkcS10CertificationRequest)) {
                    return Pair(legalName,status.request.requestId)
                }
                // Reject requests with a duplicate legal name whose subject or attributes differ.
                throw RequestValidationException(
                        legalName,
                        "Duplicate legal name",
                        CertificateSigningRequestRejectionReason.DUPLICATE_X500_NAME)
            }
        }
        return Pair(legalName, null)
    }

    private fun validateSubmissionAgainstPublicKeyDuplication(submission: CertificateSigningRequestSubmission): String? {
        devLogger.debug("validating submission against pub key duplication")
        // Compute public key hash
        val publicKeyInfo: SubjectPublicKeyInfo = submission.pkcS10CertificationRequest.subjectPublicKeyInfo
        // Converting and validating the key throws IllegalArgumentException for an unacceptable
        // key. That exception is not caught here, so it propagates out of createRequest.
        val publicKey = Crypto.toSupportedPublicKey(publicKeyInfo)
        require(Crypto.validatePublicKey(publicKey)) {
            """Invalid Public Key, please see 'https://docs.sylarel.net/permissioning.html#keypair-and-certificate-formats'
                |for acceptable key algorithm and key size""".trimMargin() }

        // The lookup uses the key's hash, so the same key under a different name is still found.
        val request = csrStorage.getRequest(publicKey.hash)
        if (request != null) {
            devLogger.warn("public key: ${publicKey.hash} already stored")
            val status = this.getWorkflowRequest(request.requestId)
            if (status == null) {
                devLogger.debug("Workflow request missing")
                throw IllegalStateException("CSR `request ID`=${request.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
            }
            // Unlike the name check, a revoked certificate does not free the key. An earlier
            // non-rejected request with a revoked certificate throws DUPLICATE_PUBLIC_KEY even
            // when the subject matches.
            if (status.status != RequestStatus.REJECTED) {
                if ( certNotRevoked(status) && subjectAndAttributesMatch(status, submission.pkcS10CertificationRequest)) {
                    return request.requestId
                }
                throw RequestValidationException(
                        request.legalName,
                        "Duplicate public key",
                        CertificateSigningRequestRejectionReason.DUPLICATE_PUBLIC_KEY)
            }
        }
        devLogger.debug("validateSubmissionAgainstPublicKeyDuplication - returning null")
        return null
    }

    private fun validateSubmissionAgainstCertRole(legalName: CordaX500Name, pkcS10CertificationRequest: PKCS10CertificationRequest) {
        if (pkcS10CertificationRequest.certRole !in allowedCertRoles) {
            throw RequestValidationException(
                    legalName,
                    "Requested certificate role ${pkcS10CertificationRequest.certRole} is not allowed.",
                    CertificateSigningRequestRejectionReason.CERTIFICATE_ROLE_NOT_ALLOWED)
        }
    }

    private fun subjectAndAttributesMatch(workflowRequest: WorkflowRequest<CertificateSigningRequest>, request: PKCS10CertificationRequest): Boolean {
        // Subjects are compared by value, and attributes are compared as ordered lists, so the
        // same attributes in a different order count as a mismatch.
        return workflowRequest.request.pkcS10CertificationRequest.subject == request.subject &&
                workflowRequest.request.pkcS10CertificationRequest.attributes.asList() == request.attributes.asList()
    }
}
