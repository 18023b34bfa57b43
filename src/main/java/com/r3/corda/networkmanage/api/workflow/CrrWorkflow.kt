/*
 * Revocation workflow that takes the node-level revocation request as input and tracks it as the
 * model request type.
 */
package com.r3.corda.networkmanage.api.workflow

import net.sylarel.nodeapi.internal.network.CertificateRevocationRequest

interface CrrWorkflow : Workflow<CertificateRevocationRequest, com.r3.corda.networkmanage.api.model.CertificateRevocationRequest> {
    fun markAsDone(requestId: String, signedBy: String)
}
