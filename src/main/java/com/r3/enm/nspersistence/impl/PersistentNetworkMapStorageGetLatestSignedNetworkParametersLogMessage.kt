/*
 * Supplies a fixed log message for reading the latest signed network parameters.
 */
package com.r3.enm.nspersistence.impl

internal object PersistentNetworkMapStorageGetLatestSignedNetworkParametersLogMessage : () -> String {
    override fun invoke(): String = "Retrieving latest signed network parameters from database"
}
