/*
 * Encodes and decodes the request that asks for a new private network, carrying its UUID, name and
 * auto-enrol flag through a Netty buffer. toStream writes the identifier and the name as
 * length-prefixed blocks, then a single boolean byte. fromStream must read them back in exactly
 * that order, because the format has no field tags.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.util.UUID
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class NewPrivateNetworkMessage (val networkId: UUID,val networkName: String, val autoEnrol: Boolean): NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.NEW_PRIVATE_NETWORK)
{
    override fun toStream(b: ByteBuf) {
        val networkIdBytes = networkId.serialize().bytes
        b.writeInt(networkIdBytes.size)
        b.writeBytes(networkIdBytes)
        // The prefix is the UTF-8 byte count, not the character count, so a name such as "é"
        // writes 2 rather than 1 and the reader takes the right number of bytes.
        b.writeInt(networkName.toByteArray(Charsets.UTF_8).size)
        b.writeCharSequence(networkName, Charsets.UTF_8)
        b.writeBoolean(autoEnrol)
    }

    companion object {
        fun fromStream(b: ByteBuf): NewPrivateNetworkMessage {
                val networkIdSize = b.readInt()
                val networkId = try {
                    if (networkIdSize < 0 || networkIdSize > b.readableBytes())
                        throw IndexOutOfBoundsException("Invalid length: $networkIdSize")
                    val networkIdBytes = ByteArray(networkIdSize)
                    b.readBytes(networkIdBytes)
                    networkIdBytes.deserialize<UUID>()
                } catch (e: Exception) {
                    // Any failure in the length check, the read or the deserialization of the
                    // identifier is rethrown as NetworkServicesSocketException, with the cause
                    // attached.
                    throw NetworkServicesSocketException(
                            "Error while deserializing data: " + e.message, e);
                }
                val networkNameLen = b.readInt()
                if (networkNameLen < 0 || networkNameLen > b.readableBytes())
                    // This check sits outside any try block, so a bad name length raises a bare
                    // IndexOutOfBoundsException.
                    throw IndexOutOfBoundsException("Invalid length: $networkNameLen")
                val networkName = b.readCharSequence(networkNameLen, Charsets.UTF_8).toString()
                val autoEnrol = b.readBoolean()

                return NewPrivateNetworkMessage(networkId, networkName, autoEnrol)
            }
        }
    }
