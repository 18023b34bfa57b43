/*
 * Holds one certificate revocation entry: serial number, revocation date and CRL reason.
 */
package com.r3.corda.networkmanage.common.utils

import java.math.BigInteger
import java.security.cert.CRLReason
import java.util.Date

data class Revocation(val certificateSerialNumber: BigInteger, val date: Date, val reason: CRLReason)
