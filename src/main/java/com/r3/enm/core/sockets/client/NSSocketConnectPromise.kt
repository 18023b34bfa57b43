/*
 * A Netty promise with a Boolean outcome, bound to the given executor, which may be null.
 */
package com.r3.enm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor

class NSSocketConnectPromise(executor:EventExecutor?) : DefaultPromise<Boolean>(executor)
