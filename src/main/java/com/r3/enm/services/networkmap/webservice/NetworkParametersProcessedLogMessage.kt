/*
 * Builds, when invoked, a log line that quotes the processed parameters hash in single quotes.
 */
package com.r3.enm.services.networkmap.webservice

internal class NetworkParametersProcessedLogMessage(private val hash: String) : () -> String {

    override fun invoke(): String {
        return "Processed network parameters request for hash: '$hash'"
    }
}
