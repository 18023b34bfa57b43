package com.r3.corda.networkmanage.api.model

import java.util.UUID

/**
 * A private network; with allowAutoEnrollment, nodes may join it by naming it in their request.
 */
data class PrivateNetwork(val uuid: UUID, val name: String, val allowAutoEnrollment: Boolean)
