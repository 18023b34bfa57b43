/*
 * Sealed base of the authentication variants, tagged with AuthenticationParser as its custom
 * config parser.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.user.signingservice.AuthenticationParser

@CustomConfigParser(AuthenticationParser::class)
sealed class Authentication {

    enum class Mode {
        PASSWORD,
        CARD_READER,
        KEY_FILE
    }

    /**
     * Nullable, so a subclass may leave it unset.
     */
    abstract val username: String?
}
