/*
 * Serves as the base for workflow services, each with an optional alias and a listener socket.
 */
package com.r3.enm.nsconfig.runtime

abstract class RuntimeIMServiceConfig(
        val alias: String?,
        val enmListener: RuntimeSocketConfig
)
