/*
 * Wraps a NodeInfoHashes payload as a network map message that expects no reply, writing it in
 * serialized form and rebuilding it from a received buffer.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NodeInfoHashes

import io.netty.buffer.ByteBuf

import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class NodeInfoHashesResponseMessage(val nodeInfoHashes: NodeInfoHashes) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES_RESPONSE) {

    /**
     * No length prefix is written, so the serialized bytes must be the only content of the message
     * body.
     */
    override fun toStream(b: ByteBuf) {
        b.writeBytes(nodeInfoHashes.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): NodeInfoHashesResponseMessage {
            val bytes = ByteArray(b.readableBytes())
            b.readBytes(bytes)
            return NodeInfoHashesResponseMessage(bytes.deserialize<NodeInfoHashes>())
        }
    }
}
