package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import net.sylarel.core.identity.CordaX500Name
import java.util.UUID

/**
 * Adds the node with this legal name to a private network, or to the public network when networkId is null.
 */
class AddNodeToPrivateNetworkMessage(val identity: CordaX500Name, val networkId: UUID?) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.ADD_NODE_TO_PRIVATE_NETWORK) {
    override fun toStream(b: ByteBuf) {
        b.writeSerialized(identity)
        // A null networkId is written as length 0.
        b.writeSerialized(networkId)
    }

    companion object {
        /**
         * Fields are read in the order toStream writes them, and a length-0 network id reads back
         * as null.
         */
        fun fromStream(b: ByteBuf) = AddNodeToPrivateNetworkMessage(b.readSerialized(), b.readSerializedOrNull())
    }
}
