package com.r3.enm.core.compatibility

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

/**
 * Moves the given path to [movedTo]'s path.
 *
 * @property path The key to move to [movedTo]'s path.
 */
class Moved(
        override val path: String,
        private vararg val movedTo: To
) : ConfigUpgrade() {

    /**
     * Creates an instance of a [To] for you.
     */
    constructor(path: String, to: String, predicate: (Config) -> Boolean = { true }, operator: (ConfigValue) -> ConfigValue = ::noop) : this(path, To(to, predicate, operator))

    /**
     * Throws if path is missing; the caller filters such rules out first.
     */
    override fun upgrade(config: Config): Config {
        val configValue = config.getValue(path)

        return movedTo
                .fold(config) { conf, moved ->
                    val (newPath, predicate, operator) = moved
                    // Existing values at the target are overwritten, and the source is removed
                    // even when no predicate matched, losing the value.
                    if (predicate(conf)) conf.withValue(newPath, operator(configValue)) else conf
                }
                .withoutPath(path)
    }
}
