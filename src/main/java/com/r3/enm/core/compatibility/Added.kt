package com.r3.enm.core.compatibility

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

/**
 * Upgrade which adds a new path to the config.
 */
class Added(
        override val path: String,
        private val value: ConfigValue,
        private val predicate: (Config) -> Boolean = { true }
) : ConfigUpgrade() {

    // Overwrites any existing value at path when the predicate holds; otherwise config is returned
    // untouched.
    override fun upgrade(config: Config): Config {
        return if (predicate(config)) config.withValue(path, value) else config
    }
}
