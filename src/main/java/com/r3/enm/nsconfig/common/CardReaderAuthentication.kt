/*
 * Card-reader authentication where an omitted device falls back to
 * ENMDefaults.DEFAULT_CARD_READER_ADDRESS and an omitted username to null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsdefaults.ENMDefaults

data class CardReaderAuthentication(
        override val username: String? = null,
        val device: String = ENMDefaults.DEFAULT_CARD_READER_ADDRESS
) : Authentication()
