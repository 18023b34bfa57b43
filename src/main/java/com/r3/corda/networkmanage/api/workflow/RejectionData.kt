/*
 * Pairs a rejection reason with an optional remark.
 */
package com.r3.corda.networkmanage.api.workflow

import com.r3.corda.networkmanage.api.model.RejectionReason

data class RejectionData(val rejectionReason: RejectionReason, val remark: String?)
