/*
 * Creates and reads workflow records for certificate signing requests, each call inside its own
 * database transaction. createRequest loads the signing request entity with session.find, using
 * requestId as the key. It throws IllegalArgumentException if the entity is absent, and otherwise
 * saves a workflow entity at NEW that references it. getRequest finds the workflow entity by the
 * same key and returns null when there is none. The other operations come from
 * PersistentWorkflowStorage through entityClass.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateSigningRequestEntity

class PersistentCertificateSigningRequestWorkflowStorage(private val database: CordaPersistence,
                                                         ctx_: LoggingContext)
    :
        PersistentWorkflowStorage<CertificateSigningRequest>(database),
        ENMLoggable {

    /**
     * Debug output from this storage is logged under its own named subcontext of the given
     * context.
     */
    override val ctx: LoggingContext = ctx_.subContext("CSR Workflow Storage")

    override val entityClass = WorkflowCertificateSigningRequestEntity::class.java

    override fun createRequest(requestId: String) {
        ctx.dev.debug { "create request - $requestId" }
        database.transaction {
            // Unlike the revocation storage, this lookup takes no explicit lock.
            val entity = session.find(CertificateSigningRequestEntity::class.java, requestId)
                    ?: throw IllegalArgumentException("Cannot retrieve the certificate signing request entity for request id: $requestId")
            val workflowRequestEntity = WorkflowCertificateSigningRequestEntity(
                    requestId = requestId, status = RequestStatus.NEW, request = entity)
            session.save(workflowRequestEntity)
            // The audit line logs the whole entity's string form, not only its id.
            auditLogger.info("New workflow certificate signing request entity persisted: $workflowRequestEntity")
        }
    }

    override fun getRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        return database.transaction {
            session.find(WorkflowCertificateSigningRequestEntity::class.java, requestId)?.toWorkflowRequest()
        }
    }
}
