package com.r3.enm.core.sockets

import io.netty.buffer.ByteBuf

/**
 * A message of one of the socket protocols: the protocol constant names its type, and [id]
 * matches a response to its request. On the wire it is the protocol ordinal, the id, then the body
 * that [toStream] writes.
 */
abstract class NSSocketMessage<T : Enum<*>>(val protocol: T, private val responds: Boolean, id: Int = 0) {
    /**
     * Assignable after construction, and 0 unless given, so a message can take its id once it is
     * known.
     */
    var id: Int = id

    /** Whether the peer answers this message. */
    fun getResponds(): Boolean = responds

    /** Writes the body of the message. */
    abstract fun toStream(b: ByteBuf)

    override fun toString() = "${javaClass.simpleName}(protocol=$protocol, id=$id)"
}

/** A request that the peer answers. */
abstract class NSSocketMessageResponds<T : Enum<*>>(protocol: T, id: Int = 0) : NSSocketMessage<T>(protocol, true, id)

/** A response, or a message that gets no answer. */
abstract class NSSocketMessageNoResponse<T : Enum<*>>(protocol: T, id: Int = 0) : NSSocketMessage<T>(protocol, false, id)
