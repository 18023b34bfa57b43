/*
 * Wraps a revocation service client as a no-argument function, so invoking it closes that client.
 */
package com.r3.enm.services.networkmap

import com.r3.enm.servicesclients.revocation.RevocationServiceClient

internal class CloseRevocationClient(private val client: RevocationServiceClient) : () -> Unit {
    override fun invoke() {
        client.close()
    }
}
