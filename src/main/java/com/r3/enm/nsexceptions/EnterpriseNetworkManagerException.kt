package com.r3.enm.nsexceptions

/**
 * The common type of the network services' own exceptions.
 */
open class EnterpriseNetworkManagerException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
