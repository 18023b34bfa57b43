/*
 * Asks to switch the flag day for an update id and expects a response; the body is just that id as
 * an eight-byte long.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

class SwitchFlagDayMessage(val updateId: Long) : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SWITCH_FLAG_DAY) {
    override fun toStream(b: ByteBuf) { b.writeLong(updateId) }

    companion object {
        fun fromStream(b: ByteBuf): SwitchFlagDayMessage = SwitchFlagDayMessage(b.readLong())
    }
}
