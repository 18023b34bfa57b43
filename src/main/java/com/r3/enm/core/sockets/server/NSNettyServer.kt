package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel

import java.net.BindException
import java.util.concurrent.locks.ReentrantLock

/**
 * Creates a Netty socket server that opens a server port for processing of the ENM Netty Socket Messages.
 *
 * Message will be proxied to a handler for processing and responses are returned to the client connection.
 *
 * Start and Stop can be issued by external managers.
 */
open class NSNettyServer(
        val port: Int,
        private val dispatcher:NSNettyServerDispatcher<*>,
        private val streamToProtocol:(ordinal: Int, data: ByteBuf) -> NSSocketMessage<*>,
        val logger: NSNettyLogger,
        open val config:SocketConfig = SocketConfig()):AutoCloseable{

    /**
     * One boss thread accepts connections; ten worker threads serve the accepted channels.
     */
    companion object{
        const val BOSS_POOL = 1
        const val WORKER_POOL = 10
    }
    private var bossGroup: EventLoopGroup? = null
    private var workerGroup:EventLoopGroup? = null
    private var serverChannel:Channel? = null
    private val lock = ReentrantLock()
    /**
     * Starts listening on the configured port, stopping any previous instance first.
     */
    fun start(){
        logger.info("Starting listening service on port:$port ssl:" + (if (config.sslConfig == null) "disabled" else "enabled"))

        try {
            // Holding the lock keeps start and stop from interleaving; ReentrantLock lets start
            // call stop while holding it.
            lock.lock()
            // Releases any earlier channel and thread pools first, so repeat starts do not leak
            // threads or keep the old port bound.
            stop()
            bossGroup = NioEventLoopGroup(BOSS_POOL)
            workerGroup = NioEventLoopGroup(WORKER_POOL)

            val b = ServerBootstrap()
            b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel::class.java)
                .childHandler(NSNettyServerChannelInit(config, dispatcher, streamToProtocol, logger)) // Client channel initialiser
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)

            // Bind and start to accept incoming connections.
            val future = b.bind(port).sync()

            if (future.isDone && future.isSuccess) {
                logger.info("Server listening on port $port ssl:" + (if (config.sslConfig == null) "disabled" else "enabled"))
                serverChannel = future.channel()
            } else {
                logger.error("Failed to bind to port $port")
                // Event loop groups created above remain until stop or the next start.
                throw BindException("Failed to bind port $port")
            }
        }finally{
            lock.unlock()
        }
    }

    private fun terminate(group:EventLoopGroup) {
        // Waits for graceful shutdown and then for termination, so the caller blocks until the
        // threads are gone.
        group.shutdownGracefully().sync()
        group.terminationFuture().sync()
    }

    /**
     * Stop the subsystem.
     */
    fun stop(){
        try{
            lock.lock()
            // Closing the listening channel first stops new accepts before the pools shut down.
            serverChannel?.close()
            serverChannel = null

            // Workers go before the boss group so open client channels wind down before accepting
            // stops entirely.
            workerGroup?.let{terminate(it)}
            workerGroup = null

            bossGroup?.let{terminate(it)}
            bossGroup = null
        }finally {
            lock.unlock()
        }
    }

    /**
     * Stop the subsystem.
     */
    override fun close() = stop()
}
