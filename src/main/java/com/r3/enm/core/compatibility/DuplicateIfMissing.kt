package com.r3.enm.core.compatibility

import com.typesafe.config.Config

/**
 * Copies the value at the given path to duplicateTo.
 *
 * @param path The key to duplicate to [duplicateTo]s path
 */
class DuplicateIfMissing(
        override val path: String,
        private vararg val duplicateTo: To
) : ConfigUpgrade() {

    /**
     * Constructor that builds a [To] instance for you.
     */
    constructor(path: String, to: String, predicate: (Config) -> Boolean = { true }) : this(path, To(to, predicate))

    /**
     * Unlike Moved, the source path is kept, and targets that already exist are never overwritten.
     */
    override fun upgrade(config: Config): Config {
        if (!config.hasPath(path)) {
            return config
        }

        val configValue = config.getValue(path)

        return duplicateTo.fold(config) { conf, duplicate ->
            val (newPath, predicate) = duplicate
            // Each predicate sees the config as changed by the earlier targets, so one duplicate
            // can enable or block a later one.
            if (predicate(conf) && !conf.hasPath(newPath)) conf.withValue(newPath, configValue) else conf
        }
    }
}
