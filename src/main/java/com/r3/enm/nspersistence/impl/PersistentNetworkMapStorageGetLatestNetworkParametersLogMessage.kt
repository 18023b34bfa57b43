/*
 * Supplies a fixed log message for reading the latest network parameters.
 */
package com.r3.enm.nspersistence.impl

internal object PersistentNetworkMapStorageGetLatestNetworkParametersLogMessage : () -> String {
    override fun invoke(): String = "Retrieving latest network parameters from database"
}
