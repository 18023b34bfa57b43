package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowRequest
import java.io.Serializable

/** A common wrapping type which allows different types of request to be converted between entity and NM types */
abstract class WorkflowRequestEntity<R : Request> : Serializable {
    /**
     * Stored by enum name, so renaming a RequestStatus constant breaks existing rows.
     */
    abstract val status: RequestStatus
    /**
     * Subclasses share their primary key with this request through MapsId, so one workflow row
     * exists per request.
     */
    abstract val request: RequestEntity<R>

    /**
     * Conversion reads the request eagerly loaded with the entity.
     */
    fun toWorkflowRequest(): WorkflowRequest<R> = WorkflowRequest(
            request = request.toRequest(),
            status = status
    )

    /**
     * Children implement a method to make a copy of themselves with a different status.
     */
    abstract fun copyWithStatus(status: RequestStatus): WorkflowRequestEntity<R>
}
