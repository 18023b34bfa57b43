/*
 * Defers a log line naming the requested parameters hash until invoked, with the hash left
 * unquoted.
 */
package com.r3.enm.services.networkmap.webservice

internal class NetworkParametersRequestLogMessage(private val hash: String) : () -> String {

    override fun invoke(): String {
        return "Processing network map request for network map parameters with hash: $hash"
    }
}
