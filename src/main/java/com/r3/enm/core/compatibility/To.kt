package com.r3.enm.core.compatibility

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

/**
 * A target path of an upgrade, taken only when [predicate] holds, with [operator] applied to the value.
 */
data class To(
        val path: String,
        val predicate: (Config) -> Boolean = { true },
        val operator: (ConfigValue) -> ConfigValue = ::noop
)
