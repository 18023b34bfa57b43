/*
 * Keeps one Netty channel open to a remote host and port, reconnecting with exponential backoff,
 * and matches replies to requests through one NSNettyClientResponses. connect() builds a pipeline
 * that decodes bytes into protocol messages and hands them to the dispatcher, which shares the
 * same response queue. connectListener either schedules a retry or stores the channel, attaches
 * closeListener and completes the promises queued by waitForConnection. closeListener drops the
 * channel, resets pending responses and reconnects unless close() has set stopping. writeAndRead
 * registers a promise under a fresh request id before writing, so it needs a stored channel.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.util.concurrent.Future
import io.netty.util.internal.logging.InternalLoggerFactory
import io.netty.util.internal.logging.Slf4JLoggerFactory

import java.io.IOException
import java.nio.channels.NotYetConnectedException
import java.security.InvalidParameterException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

/**
 * # NSNettyClient
 *
 * A thread-safe client for socket communication.
 *
 * ## Asynchronous Request / Response Processing
 *
 * Response data is tracked using the request ID attached to the message. In order
 * to write a request and read a response the [writeAndRead] function should be
 * used. This makes use of the [NSNettyClientResponses] helper to generate the unique
 * request ID and track callbacks appropriately.
 *
 *
 * ## Usage
 *
 * For a client simply instantiate a `NSNettyClient` object, optionally passing any
 * configuration via `SocketConfig` and then call the `.connect()` method.
 */

abstract class NSNettyClient(
        private val remoteHost: String,
        private val remotePort: Int,
        private val dispatcher: NSNettyClientDispatcher<*>,
        private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
        protected val logger: NSNettyLogger,
        open val config: SocketConfig = SocketConfig()
) : AutoCloseable {

    companion object {
        /**
         * Backoff bounds in milliseconds: retries start at one second, double each time and stop
         * growing at ten minutes.
         */
        const val MIN_RETRY_INTERVAL_MILLIS = 1000L
        const val MAX_RETRY_INTERVAL_MILLIS = 600_000L
        const val BACKOFF_MULTIPLIER = 2L
        init {
            // Runs once when the class loads and sends Netty's internal logging to SLF4J for the
            // whole process.
            InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE)
        }
    }

    /**
     * Set by close() and cleared by connect(); both listeners read it to decide whether a
     * reconnect is scheduled.
     */
    private var stopping = false
    /**
     * Runs channel IO and scheduled reconnects, and supplies the executors for the promises; it is
     * shut down by close().
     */
    private val workerGroup = NioEventLoopGroup()
    /**
     * Volatile because caller threads read it while event-loop listeners set and clear it.
     */
    @Volatile private var clientChannel: Channel? = null

    private var retryInterval = MIN_RETRY_INTERVAL_MILLIS
    private val lock = ReentrantLock()
    /**
     * Promises from waitForConnection that wait for the next connect outcome; connectListener
     * completes and clears them.
     */
    private val connectors = ConcurrentLinkedQueue<NSSocketConnectPromise>()
    /**
     * Handed to the dispatcher in connect(), so the promises and request ids created by
     * writeAndRead are the ones it resolves.
     */
    private val responseQueue = NSNettyClientResponses()

    private fun waitLonger() {
        // Example: 1000 becomes 2000, 4000 and so on up to 512000, then 1024000 is capped to
        // 600000 and stays there.
        retryInterval = min(MAX_RETRY_INTERVAL_MILLIS, retryInterval * BACKOFF_MULTIPLIER)
    }

    /**
     * Attached to the close future of every channel that connects successfully.
     */
    private val closeListener = object : ChannelFutureListener {
        override fun operationComplete(future: ChannelFuture) {
            logger.info("Disconnected from $remoteHost:$remotePort - cause='${future.cause()}'")
            future.channel()?.disconnect()

            // Drop the dead channel and reset the pending responses
            clientChannel = null
            responseQueue.reset("Disconnected from server - stopping='$stopping'")

            // A close caused by close() must not trigger a reconnect; any other close retries when
            // config.reconnect is set.
            if (!stopping && config.reconnect) {
                // retryInterval was reset to 1000 on connect, so the first reconnect after a drop
                // waits 2000 ms.
                waitLonger()
                logger.info("Retrying connection in $retryInterval milliseconds")
                workerGroup.schedule({ connect() }, retryInterval, TimeUnit.MILLISECONDS)
            } else {
                logger.info("Stopping set or reconnect disabled, cancelling reconnect")
            }
        }
    }

    private val connectListener = object : ChannelFutureListener {
        override fun operationComplete(future: ChannelFuture) {
            if (!future.isSuccess) {
                if (!stopping && config.reconnect) {
                    logger.error("Failed to connect to $remoteHost:$remotePort" +
                            " - cause:'${future.cause()?.message}' - retrying in $retryInterval milliseconds")
                    // The delay uses the current interval and the increase happens inside the
                    // task, so successive failures wait 1000, 2000, 4000 ms.
                    workerGroup.schedule({
                        waitLonger()
                        connect()
                    }, retryInterval, TimeUnit.MILLISECONDS)
                } else {
                    logger.error("Failed to connect to $remoteHost:$remotePort" +
                            " - cause:'${future.cause()?.message}'")
                    // With no retry coming, every waiting connector is failed and the queue
                    // emptied so its callers do not wait forever.
                    connectors.map {
                        it.setFailure(IOException("Failed to connect and retry disabled"))
                    }
                    connectors.clear()
                }
            } else {
                logger.info("Connected to $remoteHost:$remotePort")
                // waitForConnection checks the channel and adds connectors under the same lock, so
                // a new connector either sees the active channel or is queued before this clear.
                lock.withLock {
                    // ultimate success, reset the connection interval
                    retryInterval = MIN_RETRY_INTERVAL_MILLIS
                    clientChannel = future.channel()
                    clientChannel?.closeFuture()?.addListener(closeListener)
                    connectors.map { it.setSuccess(true) }
                    connectors.clear()
                }
            }
        }
    }

    /**
     * Also the target of scheduled retries; each call builds a new Bootstrap on the same worker
     * group and returns the connect future with connectListener attached.
     */
    open fun connect(): ChannelFuture? {
        lock.withLock {
            stopping = false
        }

        logger.info(
                "Connecting to $remoteHost:$remotePort" +
                        " ssl:${if (config.sslConfig != null) "enabled" else "disabled"}"
        )

        val bootstrap = Bootstrap()
        bootstrap.group(workerGroup).channel(NioSocketChannel::class.java)
                .option(ChannelOption.SO_KEEPALIVE, true)

        // Must be set before any message arrives, because the dispatcher's responses getter
        // requires it.
        dispatcher.localResponses = responseQueue
        bootstrap.handler(
                NSNettyClientChannelInit(
                        config,
                        dispatcher,
                        streamToProtocol,
                        logger
                )
        )
        val future = bootstrap.connect(remoteHost, remotePort)
        return future?.addListener(connectListener)
    }

    /**
     * This method will only be successful if the request protocol message
     * has responds set to true
     */
    fun writeAndRead(msg: NSSocketMessage<*>): NSSocketMessagePromise<NSSocketMessage<*>> {
        // The promise completes on one event loop of the worker group and is bound to
        // responseQueue.
        val promise: NSSocketMessagePromise<NSSocketMessage<*>> =
                NSSocketMessagePromise(responseQueue, workerGroup.next())
        // Without a channel the promise fails at once and no response slot is taken.
        if (clientChannel == null) {
            promise.setFailure(NotYetConnectedException())
            return promise
        }
        try {
            // A message that gets no answer fails the promise and is neither queued nor sent.
            if (!msg.getResponds()) {
                promise.setFailure(
                        InvalidParameterException(
                                "Cannot request response for a protocol option that doesn't" +
                                        " produce one"
                        )
                )
                return promise
            }
            // enqueue hands back the id of the slot holding this promise; writing it into the
            // message lets the reply be matched.
            msg.id = responseQueue.enqueue(promise)
            logger.debug { "response slot = ${msg.id}" }
            // If the channel was cleared after the earlier check, the safe calls give null, so the
            // slot is released and the promise fails.
            if (clientChannel?.writeAndFlush(msg)?.addListener(
                            WriteAndFlushCompleteListener(promise, logger)
                    ) == null
            ) {
                responseQueue.dequeue(msg.id)
                promise.setFailure(NotYetConnectedException())
            }
        } catch (e: Exception) {
            // Any exception from the checks, the enqueue or the write fails the promise instead of
            // reaching the caller.
            promise.setFailure(e)
        }
        return promise
    }

    /**
     * Fire-and-forget: no request id, no promise and no response tracking; throws when no channel
     * is stored.
     */
    fun write(msg: NSSocketMessage<*>) {
        if (clientChannel == null ||
                clientChannel?.writeAndFlush(msg) == null) {
            throw NotYetConnectedException()
        }
    }

    override fun close() {
        lock.withLock {
            // Set first so the close listener sees it and skips the reconnect.
            stopping = true
            workerGroup.shutdownGracefully()
            // Blocks the caller until the current channel has closed.
            clientChannel?.closeFuture()?.sync()
            connectors.forEach { waitingForConnection ->
                waitingForConnection.setFailure(IOException("Client shutting down"))
            }
        }
    }

    fun waitForConnection(): Future<Boolean> {
        lock.withLock {
            // Returns an already failed promise while stopping, an already succeeded one when the
            // channel is active, and otherwise a pending one.
            return when {
                stopping ->
                    NSSocketConnectPromise(workerGroup.next())
                            .setFailure(IOException("Client shutting down"))

                // The channel must be active, not merely stored, to count as connected here.
                clientChannel?.isActive ?: false ->
                    NSSocketConnectPromise(workerGroup.next())
                            .setSuccess(true)
                else ->
                    NSSocketConnectPromise(
                            workerGroup.next()
                    ).also { connectors.add(it) }
            }
        }
    }

    /**
     * Reports only whether a channel is stored: set after a successful connect and cleared when it
     * closes.
     */
    fun connected(): Boolean {
        lock.withLock {
            return clientChannel != null
        }
    }
}
