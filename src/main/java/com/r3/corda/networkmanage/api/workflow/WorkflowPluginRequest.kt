/*
 * Status snapshot a plugin's getRequest returns for one request id.
 */
package com.r3.corda.networkmanage.api.workflow

data class WorkflowPluginRequest(val requestId: String, val status: RequestStatus, val modifiedBy: String? = null, val rejectionData: RejectionData? = null)
