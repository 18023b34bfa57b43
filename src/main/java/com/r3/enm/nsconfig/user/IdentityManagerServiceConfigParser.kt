/*
 * Chooses the parser for an identity-manager service block by reading its `type` enum value. It
 * hands issuance and revocation blocks to parseAs, and turns any other value into a WRONG_TYPE
 * parsing error.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

/**
 * Essentially a factory picking the correct parser for the service config.
 */
class IdentityManagerServiceConfigParser : ConfigParser<UserIMServiceConfig<*>> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserIMServiceConfig<*>> {
        val typeName = "type"
        val type = try {
            config.getEnum(ConfigFileServiceType::class.java, typeName)
        } catch (e: ConfigException.BadValue) {
            // An unknown enum name yields the WRONG_TYPE error instead of throwing; a missing key
            // throws ConfigException.Missing, which is not caught here.
            return errorParsingResult(typeName, parentPath, config)
        }
        return when (type) {
            ConfigFileServiceType.ISSUANCE -> config.parseAs(UserIssuanceServiceConfig::class, parentPath, ctx)
            ConfigFileServiceType.REVOCATION -> config.parseAs(UserRevocationServiceConfig::class, parentPath, ctx)
            else -> errorParsingResult(typeName, parentPath, config)
        }
    }

    private fun errorParsingResult(key: String, parentPath: String, config: Config): ParsingResult<UserIMServiceConfig<*>> {
        return ParsingError(
            "$parentPath.$key ${config.getString(key)} should be one of [ISSUANCE, REVOCATION]",
            ParsingErrorCause.WRONG_TYPE
        ).toParsingResult()
    }
}
