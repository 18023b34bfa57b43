package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.Renderer

/**
 * The private network menu's exception handler: reports the failure and lets the menu go on.
 */
class PrivateNetworkMenuErrorHandler(private val renderer: Renderer) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        // Exceptions without a message fall back to toString, so the printed error is never empty.
        renderer.printError(e.message ?: e.toString())
    }
}
