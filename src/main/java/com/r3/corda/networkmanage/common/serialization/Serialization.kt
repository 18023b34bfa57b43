package com.r3.corda.networkmanage.common.serialization

import net.sylarel.core.serialization.SerializationFactory

/**
 * Sets the serialization every service uses for its messages, storage and HTTP bodies.
 */
fun initialiseSerialization() {
    // Replaces the process-wide default; it has to run before anything serializes.
    SerializationFactory.defaultFactory = SerializationFactory()
}
