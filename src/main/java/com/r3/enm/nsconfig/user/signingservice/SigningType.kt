/*
 * Names the kinds of signing task a user configuration can declare.
 */
package com.r3.enm.nsconfig.user.signingservice

enum class SigningType {
    CSR, CRL, NETWORK_MAP, NETWORK_PARAMETERS
}
