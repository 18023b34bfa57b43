package com.r3.enm.services.identitymanager

import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

/**
 * Closes the revocation workflow, which stops its processor timers.
 */
internal class CloseRevocationWorkflow(private val workflow: InternalCrrWorkflow) : () -> Unit {
    override fun invoke() {
        // Closing the workflow is all this does; nothing else is released here.
        workflow.close()
    }
}
