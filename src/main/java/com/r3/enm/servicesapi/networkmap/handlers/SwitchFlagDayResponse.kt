/*
 * Reports the outcome of a flag day switch, expecting no reply, with an optional error text sent
 * as a length-prefixed UTF-8 string.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * [errorMessage] holds an error description, if any.
 */
class SwitchFlagDayResponse(val errorMessage: String?)
    : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SWITCH_FLAG_DAY_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        errorMessage?.let {
            // The prefix counts UTF-8 bytes, matching what readCharSequence consumes; "é" gives 2.
            b  .writeInt(it.toByteArray(Charsets.UTF_8).size)
               .writeCharSequence(it, Charsets.UTF_8)
        } ?: b.writeInt(0) //write an empty message length
    }

    companion object {
        fun fromStream(b: ByteBuf): SwitchFlagDayResponse {
            val errorMessageLen = b.readInt()
            // A length of zero or less yields null, so an empty error message also arrives as
            // null.
            val errorMsg = if (errorMessageLen > 0) b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString() else null

            return SwitchFlagDayResponse(errorMsg)
        }
    }
}
