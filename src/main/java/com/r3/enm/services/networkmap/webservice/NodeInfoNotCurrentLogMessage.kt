/*
 * Supplies a constant log text as a singleton function object.
 */
package com.r3.enm.services.networkmap.webservice

internal object NodeInfoNotCurrentLogMessage : () -> String {

    override fun invoke(): String {
        return "Requested node info is not current, returning null."
    }
}
