/*
 * Builds, on demand, a log line with the requested node info hash in single quotes.
 */
package com.r3.enm.services.networkmap.webservice

internal class NodeInfoRequestLogMessage(private val nodeInfoHash: String) : () -> String {

    override fun invoke(): String {
        return "Processing node info request for hash: '$nodeInfoHash'"
    }
}
