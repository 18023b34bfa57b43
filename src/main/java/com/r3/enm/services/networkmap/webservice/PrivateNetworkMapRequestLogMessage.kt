/*
 * Defers a log line for a network map request by ID, and a null ID prints as the text null.
 */
package com.r3.enm.services.networkmap.webservice

internal class PrivateNetworkMapRequestLogMessage(private val privateNetworkID: String?) : () -> String {

    override fun invoke(): String {
        return "Processing request for get network map with id: $privateNetworkID"
    }
}
