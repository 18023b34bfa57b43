/*
 * Base for signing tasks that hold a Signer and a logging context. Subclasses supply an
 * interactive run and a headless run, both given a Renderer, and can pass failures to
 * processError.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.InvalidMenuChoiceException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext

abstract class SigningTask(val signer: Signer, override val ctx: LoggingContext) : ENMLoggable {
    abstract fun run(renderer: Renderer)
    abstract fun runHeadless(renderer: Renderer)

    /**
     * Prints invalid menu choice errors; any other exception is mapped and rethrown.
     */
    protected fun processError(exception: Exception, renderer: Renderer) {
        // Only InvalidMenuChoiceException is handled here: its message is printed and the method
        // returns normally. Any other exception leaves the method.
        when (exception) {
            is InvalidMenuChoiceException -> {
                renderer.printError(exception.message)
            }
            else -> throw mapCryptoServerException(exception)
        }
    }
}
