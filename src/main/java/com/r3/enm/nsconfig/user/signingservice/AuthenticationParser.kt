/*
 * Reads the authentication mode from an authentication config block and hands the rest of the
 * block to the parser for the matching authentication class. If the value names no known mode, it
 * returns a wrong-type parsing error instead.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

class AuthenticationParser: ConfigParser<Authentication> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out Authentication> {
        // The key name comes from the enum's simple name with its first letter lowered, so Mode
        // gives mode.
        val path = Authentication.Mode::class.simpleName?.decapitalize()
        val mode = try {
            config.getEnum(Authentication.Mode::class.java, path)
        } catch (e: ConfigException.BadValue) {
            // Only a bad value becomes a parsing error, and other config exceptions pass through.
            // For a block at auth holding mode FOO, the message reads auth.mode FOO should be one
            // of PASSWORD, CARD_READER, KEY_FILE.
            return ParsingError(
                    "$parentPath.$path ${config.getString(path)} should be one of ${Authentication.Mode.values().joinToString { it.name }}",
                    ParsingErrorCause.WRONG_TYPE
            ).toParsingResult()
        }
        return when (mode) {
            // The mode key is dropped first, so each concrete parser sees only its own fields
            // under the same parent path.
            Authentication.Mode.PASSWORD -> config.withoutPath(path).parseAs(PasswordAuthentication::class, parentPath, ctx)
            Authentication.Mode.CARD_READER -> config.withoutPath(path).parseAs(CardReaderAuthentication::class, parentPath, ctx)
            Authentication.Mode.KEY_FILE -> config.withoutPath(path).parseAs(KeyFileAuthentication::class, parentPath, ctx)
        }
    }
}
