/*
 * Chooses which concrete signing key config class a key block is parsed as, based on which paths
 * the block contains.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.parseAs
import com.typesafe.config.Config

class UserSigningKeyConfigParser : ConfigParser<UserSigningKeyConfig<*>> {

    override fun parse(
        config: Config, parentPath: String, ctx: LoggingContext
    ): ParsingResult<out UserSigningKeyConfig<*>> {
        // Any one of group, specifier or keyStore.host selects the HSM form; a block with only
        // keyStore.host set still parses as UserHsmSigningKeyConfig.
        return if (!config.hasPath("group") && !config.hasPath("specifier") &&
            !config.hasPath("keyStore.host")) {
            parseAs(config, UserLocalSigningKeyConfig::class, parentPath, ctx)
        } else {
            parseAs(config, UserHsmSigningKeyConfig::class, parentPath, ctx)
        }
    }

}
