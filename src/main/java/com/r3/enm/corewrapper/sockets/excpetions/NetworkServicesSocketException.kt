/*
 * Base exception for socket failures; it extends the network manager exception and makes the cause
 * optional.
 */
package com.r3.enm.corewrapper.sockets.excpetions

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

open class NetworkServicesSocketException : EnterpriseNetworkManagerException {
    constructor(message: String, throwable: Throwable?) : super(message, throwable)
    constructor(message: String) : this(message, null)
}
