package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.Request

/** Common type for all requests to allow them to be converted into NM requests */
interface RequestEntity<R : Request> {
    /**
     * Implementations build the network management model from the persisted fields.
     */
    fun toRequest(): R
}
