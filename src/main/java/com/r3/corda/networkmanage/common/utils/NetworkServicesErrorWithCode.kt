package com.r3.corda.networkmanage.common.utils

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * Exception used to generate the application termination with given code.
 */
class NetworkServicesErrorWithCode(
        message: String?,
        throwable: Throwable?,
        val errorCode: Int
) : EnterpriseNetworkManagerException(message, throwable) {
    /**
     * The message is null, so the handler falls back to a placeholder text.
     */
    constructor(errorCode: Int) : this(null, null, errorCode)
    constructor(message: String?, errorCode: Int) : this(message, null, errorCode)
}
