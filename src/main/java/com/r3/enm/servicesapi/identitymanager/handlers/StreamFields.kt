/*
 * Shared field codecs for the identity manager's messages. Strings are UTF-8 and other values use
 * the platform serializer. Reads must follow the same field order as writes.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.corewrapper.sockets.client.readAndDeserialize
import com.r3.enm.corewrapper.sockets.client.readAndDeserializeOrNull
import io.netty.buffer.ByteBuf
import net.sylarel.core.serialization.serialize

// The fields of the identity manager's messages: a length before each value, and 0 for null.

internal fun ByteBuf.writeNullableString(value: String?) {
    val bytes = value?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    writeInt(bytes.size)
    writeBytes(bytes)
}

internal fun ByteBuf.readNullableString(): String? {
    val length = readInt()
    // A length beyond the remaining bytes throws before anything is read. For example, a length of
    // 100 with 10 readable bytes throws.
    if (length > readableBytes()) throw IndexOutOfBoundsException("Invalid length: $length")
    // A zero or negative length gives null, so an empty string also reads back as null.
    return if (length > 0) readCharSequence(length, Charsets.UTF_8).toString() else null
}

internal fun ByteBuf.writeSerialized(value: Any?) {
    val bytes = value?.serialize()?.bytes ?: ByteArray(0)
    writeInt(bytes.size)
    writeBytes(bytes)
}

internal inline fun <reified T : Any> ByteBuf.readSerialized(): T = readAndDeserialize(readInt())

/**
 * The length prefix is read here and passed on to the library reader.
 */
internal inline fun <reified T : Any> ByteBuf.readSerializedOrNull(): T? = readAndDeserializeOrNull(readInt())
