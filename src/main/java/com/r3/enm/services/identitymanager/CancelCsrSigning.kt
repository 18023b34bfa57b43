package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.utils.ExponentialBackOffTimer

/**
 * Cancels the scheduled signing of certificate signing requests.
 */
internal class CancelCsrSigning(private val future: ExponentialBackOffTimer) : () -> Unit {
    override fun invoke() {
        // Only the timer is cancelled; the request signer is left as is.
        future.cancel()
    }
}
