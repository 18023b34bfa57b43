/*
 * Supplies a fixed log text as a function object, so it is built only when invoked.
 */
package com.r3.enm.services.networkmap.webservice

internal object NetworkMapRequestLogMessage : () -> String {

    override fun invoke(): String {
        return "Processing request for get network map"
    }
}
