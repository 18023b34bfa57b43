package com.r3.enm.nsconfig.runtime

import com.typesafe.config.Config
import kotlin.reflect.KClass

/**
 * A loaded workflow plugin class with its configuration.
 */
interface RuntimeWorkflowConfig {
    /**
     * May be null, when the plugin has no configuration of its own.
     */
    val config: Config?
    val pluginClass: KClass<*>
}
