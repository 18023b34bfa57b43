package com.r3.corda.networkmanage.hsm.utils

import BelraTo.CryptoServerException
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * An HSM error, found as [exception] or among its causes (the JCE provider wraps them), becomes an error that names
 * it; anything else is returned unchanged.
 */
fun mapCryptoServerException(exception: Exception): Throwable {
    // Walks exception, its cause, and so on until a null cause. The first HSM error found wins.
    val hsmError = generateSequence<Throwable>(exception) { it.cause }.filterIsInstance<CryptoServerException>().firstOrNull()
            ?: return exception
    // The original exception is kept as the cause.
    return EnterpriseNetworkManagerException("The HSM refused the operation: ${hsmError.message}", exception)
}
