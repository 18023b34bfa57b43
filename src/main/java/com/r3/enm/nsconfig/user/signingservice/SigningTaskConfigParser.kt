/*
 * Picks the concrete user signing task class from the block's type value and parses the whole
 * block as that class. An unknown type is reported as a wrong-type parsing error.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

class SigningTaskConfigParser: ConfigParser<UserSigningTaskConfig<*>> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserSigningTaskConfig<*>> {
        val path = "type"
        val type = try {
            config.getEnum(SigningType::class.java, path)
        } catch (e: ConfigException.BadValue) {
            // The message lists every signing type, for example tasks.x.type FOO should be one of
            // CSR, CRL, NETWORK_MAP, NETWORK_PARAMETERS. Other config exceptions, such as a
            // missing key, are not caught here.
            return ParsingError(
                    "$parentPath.$path ${config.getString(path)} should be one of ${SigningType.values().joinToString { it.name }}",
                    ParsingErrorCause.WRONG_TYPE
            ).toParsingResult()
        }
        return when (type) {
            // Unlike the authentication parser, the type key stays in the block passed on to the
            // concrete parser.
            SigningType.CSR -> config.parseAs(UserCSRSigningTaskConfig::class, parentPath, ctx)
            SigningType.CRL -> config.parseAs(UserCRLSigningTaskConfig::class, parentPath, ctx)
            SigningType.NETWORK_MAP -> config.parseAs(UserNetworkMapSigningTaskConfig::class, parentPath, ctx)
            SigningType.NETWORK_PARAMETERS -> config.parseAs(UserNetworkParametersSigningTaskConfig::class, parentPath, ctx)
            else -> throw IllegalArgumentException("Signing type not given for signing task")
        }
    }
}
