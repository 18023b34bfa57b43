package com.r3.enm.nsconfig.common

/**
 * Without an explicit device, the default ":cs2:auto:USB0" string is used.
 */
data class CardReaderAuthentication(
        override val username: String? = null,
        val device: String = ":cs2:auto:USB0"
) : Authentication()
