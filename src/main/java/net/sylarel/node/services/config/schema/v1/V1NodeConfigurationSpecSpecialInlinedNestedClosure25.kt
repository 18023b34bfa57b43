/*
 * Wraps a parsed ConfigObject as a Config with toConfig, making that object the root for path
 * lookups.
 */
package net.sylarel.node.services.config.schema.v1

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject

object V1NodeConfigurationSpecSpecialInlinedNestedClosure25 : (ConfigObject) -> Config {
    override fun invoke(configObject: ConfigObject): Config {
        return configObject.toConfig()
    }
}
