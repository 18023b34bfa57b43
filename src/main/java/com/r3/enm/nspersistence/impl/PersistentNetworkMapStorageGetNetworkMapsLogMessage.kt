/*
 * Supplies a fixed log message for loading all network maps.
 */
package com.r3.enm.nspersistence.impl

internal object PersistentNetworkMapStorageGetNetworkMapsLogMessage : () -> String {
    override fun invoke(): String = "Get network maps"
}
