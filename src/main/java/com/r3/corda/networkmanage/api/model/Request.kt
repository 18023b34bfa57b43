package com.r3.corda.networkmanage.api.model

/**
 * A request that runs through a workflow, known by its id.
 */
interface Request {
    /**
     * Names the request throughout its workflow.
     */
    val requestId: String
}
