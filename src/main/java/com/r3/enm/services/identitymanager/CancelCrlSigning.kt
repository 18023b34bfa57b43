package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.utils.ExponentialBackOffTimer

/**
 * Cancels the scheduled signing of the revocation list.
 */
internal class CancelCrlSigning(private val future: ExponentialBackOffTimer) : () -> Unit {
    override fun invoke() {
        // Only the timer is cancelled; the signer it drives is left as is.
        future.cancel()
    }
}
