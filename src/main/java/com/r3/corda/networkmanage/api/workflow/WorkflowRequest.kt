/*
 * Wraps a typed request with its status, optional modifier and optional rejection details.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.Request

data class WorkflowRequest<R : Request>(val request: R, val status: RequestStatus, val modifiedBy: String? = null, val rejectionData: RejectionData? = null)
