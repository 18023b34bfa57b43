/*
 * Fixed defaults for the signature algorithm, a day offset and the card reader address.
 */
package com.r3.enm.nsdefaults

object ENMDefaults {
    const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    const val DEFAULT_DAYS_BEFORE = 0
    const val DEFAULT_CARD_READER_ADDRESS = ":cs2:auto:USB0"

}
