/*
 * States a workflow request moves through, annotated for platform serialization.
 */
package com.r3.corda.networkmanage.api.workflow

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
enum class RequestStatus {
    NEW,
    APPROVED,
    REJECTED,
    DONE
}
