package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.nsconfig.user.signingservice.SigningType

/**
 * A signing process with no schedule: it runs when an operator asks for it, with its prompts.
 */
internal class ManualSigningProcessImpl(name: String, type: SigningType, signingTask: SigningTask) : SigningProcessImpl(name, type, signingTask) {
    /**
     * A manual process has no schedule; it signs only through the operator prompts below.
     */
    override val scheduled: Boolean
        get() = false

    /**
     * Every step and answer goes through the given renderer.
     */
    override fun sign(renderer: Renderer) = interactiveSign(renderer)
}
