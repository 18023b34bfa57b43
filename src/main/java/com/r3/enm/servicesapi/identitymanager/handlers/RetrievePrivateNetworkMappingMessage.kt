/*
 * Encodes and decodes the request for the private network mapped to a public key hash. Its only
 * field is written as a 4-byte length followed by the serialized hash bytes. fromStream checks
 * that length against the readable bytes before it allocates, so a corrupt prefix stops decoding
 * before any read. Any failure is rethrown as NetworkServicesSocketException.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class RetrievePrivateNetworkMappingMessage (val publicKeyHash: SecureHash): NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING)
{
    override fun toStream(b: ByteBuf) {
        val bytes = publicKeyHash.serialize().bytes
        // The reader relies on this prefix to know where the hash ends, since nothing else in the
        // buffer marks its end.
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }
    companion object {
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingMessage {
            val len = b.readInt()
            val publicKeyHash = try {
                if (len < 0 || len > b.readableBytes())
                    throw IndexOutOfBoundsException("Invalid length: $len")
                val bytes = ByteArray(len)
                b.readBytes(bytes)
                bytes.deserialize<SecureHash>()
            } catch (e: Exception) {
                throw NetworkServicesSocketException(
                    "Error while deserializing data: " + e.message, e);
            }

            return RetrievePrivateNetworkMappingMessage(publicKeyHash)
        }
    }

}
