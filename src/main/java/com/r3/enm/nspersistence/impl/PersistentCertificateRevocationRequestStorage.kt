/*
 * Saves certificate revocation requests and reads them back by id. saveRequest finds the
 * certificate's serial number, either given directly or taken from the signing request that issued
 * it. If a request for that serial number already exists, it returns that request's id instead of
 * adding a second row.
 */
package com.r3.enm.nspersistence.impl

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.model.CertificateStatus
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.findRequest
import java.security.cert.X509Certificate
import java.util.UUID

/**
 * The certificate revocation requests in the identity manager's database. A request names the
 * certificate by serial number, by the id of its signing request, or by legal name.
 */
class PersistentCertificateRevocationRequestStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : CertificateRevocationRequestStorage, ENMLoggable {
    override fun saveRequest(request: net.sylarel.nodeapi.internal.network.CertificateRevocationRequest): String {
        val requestId = database.transaction {
            // A serial number takes precedence. Otherwise the signing request is found by its id,
            // or as the newest one for the legal name. A request naming none of the three is
            // rejected.
            val signingRequest = when {
                request.certificateSerialNumber != null -> null
                request.csrRequestId != null -> session.find(CertificateSigningRequestEntity::class.java, request.csrRequestId)
                request.legalName != null -> findRequest(request.legalName!!)
                else -> throw IllegalArgumentException("A revocation request must name the certificate by serial number, request id or legal name")
            }
            // Without a serial number, the signing request must exist, hold an issued certificate
            // and not be REVOKED. Otherwise require throws IllegalArgumentException and nothing is
            // saved.
            if (request.certificateSerialNumber == null) {
                requireNotNull(signingRequest?.certPath) { "No certificate was issued for the revocation request $request" }
                require(signingRequest!!.certStatus != CertificateStatus.REVOKED) { "The certificate of ${signingRequest.legalName} is revoked already" }
            }
            // Takes the serial number of the path's first certificate, the one issued to the
            // requester.
            val serialNumber = request.certificateSerialNumber ?: (signingRequest!!.certPath!!.certificates[0] as X509Certificate).serialNumber
            val pending = session.createQuery("from ${CertificateRevocationRequestEntity::class.java.name} r where r.certificateSerialNumber = :serial", CertificateRevocationRequestEntity::class.java)
                    .setParameter("serial", serialNumber)
                    .resultList
                    .firstOrNull()
            // For example, a second request for serial 42 finds the first row and returns its id
            // without saving. Otherwise a new upper-case UUID id is saved, with the request's
            // legal name or else the signing request's.
            pending?.requestId ?: UUID.randomUUID().toString().uppercase().also {
                session.save(CertificateRevocationRequestEntity(it, serialNumber, (request.legalName ?: signingRequest?.legalName)?.toString(), request.reason, request.reporter))
            }
        }
        auditLogger.info("Certificate revocation request $requestId saved for $request")
        return requestId
    }

    override fun getRequest(requestId: String): CertificateRevocationRequest? = database.transaction {
        session.find(CertificateRevocationRequestEntity::class.java, requestId)?.toRequest()
    }
}
