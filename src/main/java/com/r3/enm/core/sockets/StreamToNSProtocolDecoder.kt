package com.r3.enm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

/**
 * Handles the Decoding of inbound Bytes into [NSSocketMessage]
 */
internal class StreamToNSProtocolDecoder(
        val decode : (Int, ByteBuf) -> NSSocketMessage<*>?
) : ByteToMessageDecoder() {
    override fun decode(ctx: ChannelHandlerContext?, buf: ByteBuf, out: MutableList<Any>?) {
        // Header is two ints: ordinal first, then id, each read in that order.
        val ordinal = buf.readInt()
        val id = buf.readInt()
        // The decoded message gets the header id; a null decode adds nothing to out.
        decode.invoke(ordinal, buf)?.let {
            it.id = id
            out?.add(it)
        }
    }
}
