/*
 * Sealed base for config upgrade rules; each names a path and returns a transformed Config.
 */
package com.r3.enm.core.compatibility

import com.typesafe.config.Config

sealed class ConfigUpgrade {
    abstract val path: String

    abstract fun upgrade(config: Config): Config
}
