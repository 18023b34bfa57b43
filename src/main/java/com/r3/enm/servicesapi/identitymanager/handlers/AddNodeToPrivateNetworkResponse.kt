/*
 * Socket response to adding a node to a private network; it carries only an optional error string.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * A null errorMessage means the node was added.
 */
class AddNodeToPrivateNetworkResponse(val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE) {
    /**
     * An empty message is written with length 0, so it reads back as null, which means success.
     */
    override fun toStream(b: ByteBuf) = b.writeNullableString(errorMessage)

    companion object {
        fun fromStream(b: ByteBuf) = AddNodeToPrivateNetworkResponse(b.readNullableString())
    }
}
