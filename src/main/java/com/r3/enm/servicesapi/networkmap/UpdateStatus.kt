/*
 * Four status values, annotated so the platform serialization framework can encode them.
 */
package com.r3.enm.servicesapi.networkmap

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
enum class UpdateStatus {
    NEW, FLAG_DAY, APPLIED, CANCELLED
}
