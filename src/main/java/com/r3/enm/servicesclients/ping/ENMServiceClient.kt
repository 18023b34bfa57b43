/*
 * Contract for a client that can ping its server and get back a typed response promise.
 */
package com.r3.enm.servicesclients.ping

import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.servicesapi.ping.handlers.PingResponse

interface ENMServiceClient<T: PingResponse<*>> {
    fun pingServer() : NSSocketMessagePromise<T>
}
