/*
 * Socket exception for a socket operation that timed out; the cause is optional.
 */
package com.r3.enm.corewrapper.sockets.excpetions

class NetworkServicesSocketTimeoutException : NetworkServicesSocketException {
    constructor(message: String, throwable: Throwable?) : super(message, throwable)
    constructor(message: String) : this(message, null)
}
