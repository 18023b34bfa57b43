/*
 * Adds a promise helper that waits at most the shared default timeout, in milliseconds, for a
 * socket message result.
 */
package com.r3.enm.corewrapper.sockets

import com.r3.enm.core.sockets.client.NSSocketMessagePromise

import java.util.concurrent.TimeUnit

fun <T : Any?> NSSocketMessagePromise<T>.getWithDefaultTimeout(): T? {
    return this.get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
}
