/*
 * Builds the Netty pipeline of each new socket channel for either end. The pipeline holds an
 * optional TLS handler, an optional debug wire log, four-byte length framing and the message
 * encoder, and then the subclass appends its own handlers. The TLS context is built once per
 * initializer, when the first channel is set up, from the key store and, when validating, from the
 * trust store.
 */
package com.r3.enm.core.sockets

import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelPipeline
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.LengthFieldPrepender
import io.netty.handler.codec.MessageToByteEncoder
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.util.InsecureTrustManagerFactory
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.TrustManagerFactory

/**
 * The pipeline both ends share: TLS when configured, then one frame per message (a four-byte
 * length before each), the message encoder, and what the subclass adds for reading messages.
 */
abstract class NSNettyChannelInit(protected val config: SocketConfig, protected val logger: NSNettyLogger) : ChannelInitializer<SocketChannel>() {
    companion object {
        /**
         * 64 shl 20 is 64 MiB; an incoming length field above this makes the frame decoder fail
         * with a TooLongFrameException.
         */
        const val MAX_FRAME_LENGTH = 64 shl 20
    }

    /**
     * Lazy, so a config with no sslConfig never opens a key store, and a key store that fails to
     * load fails when the first channel is initialised.
     */
    private val sslContext: SslContext? by lazy { config.sslConfig?.let(::buildSslContext) }

    /**
     * Chooses between the client and the server TLS context in buildSslContext.
     */
    abstract fun isClient(): Boolean

    /**
     * Runs last in initChannel, so inbound handlers added here receive whole frames with the
     * length prefix already removed.
     */
    abstract fun channelInitialiser(pipeline: ChannelPipeline)

    override fun initChannel(ch: SocketChannel) {
        val pipeline = ch.pipeline()
        // TLS is first in the pipeline, so every handler after it sees plaintext.
        sslContext?.let { pipeline.addLast("ssl", it.newHandler(ch.alloc())) }
        if (config.verbose) pipeline.addLast("wire log", LoggingHandler(LogLevel.DEBUG))
        // Length field at offset 0, four bytes long, no adjustment, four bytes stripped: the bytes
        // 00 00 00 05 followed by five bytes give one five-byte frame.
        pipeline.addLast("frame decoder", LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4))
        pipeline.addLast("frame encoder", LengthFieldPrepender(4))
        // Outbound data runs from the tail towards the head, so the encoder's bytes pass through
        // the length prepender and then TLS.
        pipeline.addLast("Protocol to Stream", NSProtocolToStreamEncoder())
        channelInitialiser(pipeline)
    }

    private fun loadKeyStore(store: KeyStoreConfig): KeyStore {
        // Paths.get(URI) needs a URI with a scheme, so the path of a relative URI is read as a
        // file path against the working directory.
        val path = if (store.location.isAbsolute) Paths.get(store.location) else Paths.get(store.location.path)
        return KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            Files.newInputStream(path).use { load(it, store.password.toCharArray()) }
        }
    }

    /** Both ends present their key and check the other's certificate against the trust store, unless validation is off. */
    private fun buildSslContext(ssl: SslConfig): SslContext {
        val keyStore = loadKeyStore(ssl.keyStore)
        // When keyAlias is set, every other private-key entry is removed from the in-memory store,
        // so only that key can be presented; certificate entries stay, and an empty alias leaves
        // the store unchanged.
        if (ssl.keyStore.keyAlias.isNotEmpty()) {
            keyStore.aliases().toList().filter { it != ssl.keyStore.keyAlias && keyStore.isKeyEntry(it) }.forEach(keyStore::deleteEntry)
        }
        // keyPassword, not the store password, unlocks the key entries.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, ssl.keyStore.keyPassword.toCharArray()) }
        // With validation off, any certificate the peer presents is accepted.
        val trustManagers = if (ssl.validate) {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(loadKeyStore(ssl.trustStore)) }
        } else {
            InsecureTrustManagerFactory.INSTANCE
        }
        val builder = if (isClient()) SslContextBuilder.forClient().keyManager(keyManagers)
        else SslContextBuilder.forServer(keyManagers).clientAuth(ClientAuth.REQUIRE)
        return builder.trustManager(trustManagers).build()
    }
}

/**
 * Writes a message as its protocol ordinal, its id and its body; the inverse of [StreamToNSProtocolDecoder].
 */
internal class NSProtocolToStreamEncoder : MessageToByteEncoder<NSSocketMessage<*>>(NSSocketMessage::class.java) {
    override fun encode(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>, out: ByteBuf) {
        // The enum ordinal goes on the wire, so reordering a protocol's constants changes what
        // each message is read as.
        out.writeInt(msg.protocol.ordinal)
        out.writeInt(msg.id)
        msg.toStream(out)
    }
}
