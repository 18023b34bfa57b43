package com.r3.enm.services.identitymanager

import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

/**
 * Closes the issuance workflow, which stops its processor timers.
 */
internal class CloseIssuanceWorkflow(private val workflow: InternalCsrWorkflow) : () -> Unit {
    override fun invoke() {
        // Closing the workflow is all this does; nothing else is released here.
        workflow.close()
    }
}
