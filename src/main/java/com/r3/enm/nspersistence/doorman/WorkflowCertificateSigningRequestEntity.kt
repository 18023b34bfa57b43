/*
 * Keeps the workflow status of one certificate signing request in its own table, under the same
 * key as the request row. @MapsId takes requestId from the linked CertificateSigningRequestEntity
 * through the shared request_id column, giving at most one status row per signing request. The
 * request is fetched eagerly with it, and WorkflowRequestEntity turns the pair into a
 * WorkflowRequest.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import java.io.Serializable
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.MapsId
import javax.persistence.OneToOne
import javax.persistence.Table

/** Entity which is used to associate [RequestStatus] with a concrete [CertificateSigningRequest] which is unique per sign request. */
@Entity
@Table(name = "workflow_certificate_signing_request")
data class WorkflowCertificateSigningRequestEntity(
        @Id
        @Column(name = "request_id", length = 64, nullable = false)
        val requestId: String,

        @Column(name = "status", length = 16, nullable = false, columnDefinition = "NVARCHAR(16)")
        @Enumerated(EnumType.STRING)
        override val status: RequestStatus = RequestStatus.NEW,

        @OneToOne(fetch = FetchType.EAGER)
        @JoinColumn(name = "request_id")
        @MapsId
        override val request: CertificateSigningRequestEntity
) : WorkflowRequestEntity<CertificateSigningRequest>(), Serializable {

    /**
     * The data-class copy keeps requestId and request and swaps only status, so saving the result
     * updates the same row; the receiver itself is not changed.
     */
    override fun copyWithStatus(status: RequestStatus): WorkflowCertificateSigningRequestEntity = copy(
            status = status
    )
}
