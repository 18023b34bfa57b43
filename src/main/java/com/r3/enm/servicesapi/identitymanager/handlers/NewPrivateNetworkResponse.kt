/*
 * Carries the outcome of a new private network request, where a null error message means success.
 * The message is written as a byte-count prefix followed by its UTF-8 bytes, and a prefix of 0
 * stands for null.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

class NewPrivateNetworkResponse (val errorMessage: String?): NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.NEW_PRIVATE_NETWORK_RESPONSE)
{
    override fun toStream(b: ByteBuf) {
        if(errorMessage == null)
            b.writeInt(0)
        else {
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NewPrivateNetworkResponse {
            val errorMessageLen = b.readInt()
            if (errorMessageLen > b.readableBytes())
                throw IndexOutOfBoundsException("Invalid length: $errorMessageLen")
            // A zero length decodes to null, so an empty error string written by toStream arrives
            // as null, the same as success.
            val errorMessage = if(errorMessageLen>0) {
                b.readCharSequence(
                errorMessageLen,
                Charsets.UTF_8
            ).toString()} else {null}

            return NewPrivateNetworkResponse(errorMessage)
        }
    }

}
