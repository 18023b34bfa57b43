package com.r3.enm.core.compatibility

import com.typesafe.config.Config

/**
 * Upgrade which removes a path from the [Config].
 */
class Removed(override val path: String) : ConfigUpgrade() {

    /**
     * Removing a path that is absent leaves the config unchanged.
     */
    override fun upgrade(config: Config): Config {
        return config.withoutPath(path)
    }
}
