/*
 * Wraps stopping the revocation socket server as a no-argument function, usable wherever a () ->
 * Unit task is expected.
 */
package com.r3.enm.services.identitymanager

import com.r3.enm.services.identitymanager.protocol.revocation.RevocationSocketServer

/**
 * Stops the revocation socket server.
 */
internal class StopRevocationSocketServer(private val server: RevocationSocketServer) : () -> Unit {
    override fun invoke() {
        server.stop()
    }
}
