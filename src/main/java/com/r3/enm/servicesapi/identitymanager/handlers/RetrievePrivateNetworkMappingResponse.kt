/*
 * Encodes and decodes the reply to a private network mapping request. The reply repeats the public
 * key hash and carries the mapped network UUID, an error message, or both, and either of those two
 * may be null. The three fields are written in a fixed order as length-prefixed blocks, and
 * fromStream reads them back in the same order. A length of 0 stands for null in both optional
 * fields, so no bytes follow such a prefix.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.util.UUID
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize

class RetrievePrivateNetworkMappingResponse (val publicKeyHash: SecureHash, val privateNetworkId: UUID?, val errorMessage: String?): NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE)
{
    override fun toStream(b: ByteBuf) {
        val bytes = publicKeyHash.serialize().bytes
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
        if(privateNetworkId == null)
            // A zero prefix marks a missing network identifier, and fromStream then returns null
            // without reading any more bytes for this field.
            b.writeInt(0)
        else {
            val networkIdBytes = privateNetworkId.serialize().bytes
            b.writeInt(networkIdBytes.size)
            b.writeBytes(networkIdBytes)
        }

        if(errorMessage == null)
            b.writeInt(0)
        else {
            // The prefix counts UTF-8 bytes, so it matches what readCharSequence later consumes,
            // even for multibyte characters.
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
    companion object {
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingResponse {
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
                // A length of 0 gives null. A positive length is checked against the readable
                // bytes, then read and deserialized, and any failure in those steps becomes
                // NetworkServicesSocketException.
                val networkId = run {
                    val networkIdLen = b.readInt()
                    if(networkIdLen>0) {
                        try {
                            // Only an over-long length needs checking here because networkIdLen is already
                            // known to be positive.
                            if (networkIdLen > b.readableBytes())
                                throw IndexOutOfBoundsException("Invalid length: $networkIdLen")
                            val bytes = ByteArray(networkIdLen)
                            b.readBytes(bytes)

                            bytes.deserialize<UUID>()
                        } catch (e: Exception) {
                            throw NetworkServicesSocketException(
                                "Error while deserializing data: " + e.message, e);
                        }
                    } else null
                }
                val errorMessageLen = b.readInt()
                // Unlike the identifier, this check is not wrapped, so a length longer than the
                // remaining bytes raises IndexOutOfBoundsException directly.
                if (errorMessageLen > b.readableBytes())
                    throw IndexOutOfBoundsException("Invalid length: $errorMessageLen")
                // An empty error message written by toStream comes back as null here.
                val errorMessage = if (errorMessageLen > 0) {
                    b.readCharSequence(
                        errorMessageLen,
                        Charsets.UTF_8
                    ).toString()
                } else {
                    null
                }

            return RetrievePrivateNetworkMappingResponse(publicKeyHash, networkId, errorMessage)
        }

    }
}
