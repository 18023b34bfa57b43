/*
 * Wraps stopping the doorman socket server as a no-argument function, usable wherever a () -> Unit
 * task is expected.
 */
package com.r3.enm.services.identitymanager

import com.r3.enm.services.identitymanager.protocol.issuance.DoormanSocketServer

/**
 * Stops the doorman socket server.
 */
internal class StopDoormanSocketServer(private val server: DoormanSocketServer) : () -> Unit {
    override fun invoke() {
        server.stop()
    }
}
