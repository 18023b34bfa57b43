package com.r3.enm.core.sockets

/**
 * Socket configurations
 */
data class SocketConfig(
        val verbose : Boolean = false,
        val reconnect : Boolean = true,
        val sslConfig: SslConfig? = null
) {
}
