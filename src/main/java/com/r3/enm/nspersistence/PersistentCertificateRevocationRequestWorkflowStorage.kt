/*
 * Creates and reads workflow records for certificate revocation requests, each call inside its own
 * database transaction. createRequest looks up the stored revocation request by requestId under a
 * pessimistic write lock. It throws IllegalArgumentException when none is found, and otherwise
 * saves a new workflow entity in status NEW that links to it. getRequest reads the workflow entity
 * the same way and returns null when it is absent. Status queries, status changes and removal come
 * from PersistentWorkflowStorage, which works through entityClass.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateRevocationRequestEntity

import javax.persistence.LockModeType

class PersistentCertificateRevocationRequestWorkflowStorage(private val database: CordaPersistence,
                                                            override val ctx: LoggingContext)
    :
        PersistentWorkflowStorage<CertificateRevocationRequest>(database), ENMLoggable {


    /**
     * Tells the base class which entity to query for status lookups, status changes and deletions.
     */
    override val entityClass = WorkflowCertificateRevocationRequestEntity::class.java

    override fun createRequest(requestId: String) {
        database.transaction {
            val builder = session.criteriaBuilder
            val criteriaQuery = builder.createQuery(CertificateRevocationRequestEntity::class.java)
            val root = criteriaQuery.from(CertificateRevocationRequestEntity::class.java)
            // Matches on the requestId attribute with a criteria query; setMaxResults(1) with
            // uniqueResult yields one entity or null.
            val query = criteriaQuery.where(builder.equal(root.get<String>("requestId"), requestId))
            // Lock the matching row for the rest of the transaction
            val entity = session.createQuery(query)
                    .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                    .setMaxResults(1)
                    .uniqueResult()
                    ?: throw IllegalArgumentException("Cannot retrieve the certificate revocation request entity for request id: $requestId")
            // The workflow record starts at NEW and references the request entity that is locked
            // above.
            val workflowRequestEntity = WorkflowCertificateRevocationRequestEntity(
                    requestId = requestId, status = RequestStatus.NEW, request = entity)
            session.save(workflowRequestEntity)
            auditLogger.info("New workflow certificate revocation request entity persisted: $requestId")
        }
    }

    override fun getRequest(requestId: String): WorkflowRequest<CertificateRevocationRequest>? {
        return database.transaction {
            val builder = session.criteriaBuilder
            val criteriaQuery = builder.createQuery(WorkflowCertificateRevocationRequestEntity::class.java)
            val root = criteriaQuery.from(WorkflowCertificateRevocationRequestEntity::class.java)
            val query = criteriaQuery.where(builder.equal(root.get<String>("requestId"), requestId))
            // The write lock lasts until the transaction ends when this block returns; a missing
            // row yields null instead of throwing.
            session.createQuery(query)
                    .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                    .setMaxResults(1)
                    .uniqueResult()
                    ?.toWorkflowRequest()
        }
    }

}
