/*
 * Base class that holds a process's name, type and signing task and gives its subclasses one
 * shared interactive run. interactiveSign calls the task's interactive path and turns every
 * failure into an error message on the renderer, so no exception leaves it. Subclasses supply sign
 * and scheduled.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketTimeoutException
import com.r3.enm.nsconfig.user.signingservice.SigningType

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

abstract class SigningProcessImpl(
        override val name: String,
        override val type: SigningType,
        val signingTask: SigningTask): SigningProcess {

    /**
     * Unlike the scheduled sign, this catches every Exception, so the caller never sees a failure,
     * only the printed message.
     */
    override fun interactiveSign(renderer: Renderer) {
        try {
            signingTask.run(renderer)
        } catch (e: Exception) {
            // Connection, timeout and execution failures get specific advice, and every other
            // exception is reported with its message alone.
            when (e) {
                is NetworkServicesSocketNotConnectedException -> {
                    renderer.printError("Client failed to connect. Please verify that the ENM service is running and properly\n" +
                            "configured. The `run clientHealthCheck` command can be used to verify a successful\n" +
                            "connection to all configured services.")
                }
                is TimeoutException,
                is NetworkServicesSocketTimeoutException -> {
                    renderer.printError("A timeout occurred during connection attempt. Please check configuration settings to\n" +
                            "validate that connection details for the appropriate ENM service is correct. The\n" +
                            "`run clientHealthCheck` command can be used to verify a successful connection to all\n" +
                            "configured services.")
                }
                is ExecutionException -> {
                    renderer.printError("An exception occurred during execution. A possible cause is incorrectly configured\n" +
                            "SSL settings. Message=${e.message}")
                }
                else -> {
                    renderer.printError("Something went wrong during execution: ${e.message}")
                }
            }
        }
    }
}
