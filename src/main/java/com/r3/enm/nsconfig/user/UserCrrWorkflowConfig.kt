/*
 * User-level CRR workflow settings that build a RuntimeCrrWorkflowConfig from a plugin class name
 * and an optional Config.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeCrrWorkflowConfig
import com.typesafe.config.Config
import net.sylarel.core.internal.uncheckedCast

data class UserCrrWorkflowConfig(
    override val pluginClass: String,
    override val config: Config?
) : RuntimeConfigInstantiable<RuntimeCrrWorkflowConfig>(), UserWorkflowConfig {
    /**
     * Looks pluginClass up by reflection on every call; an unknown name throws
     * ClassNotFoundException.
     */
    override val instantiate: () -> RuntimeCrrWorkflowConfig = {
        RuntimeCrrWorkflowConfig(config, uncheckedCast(Class.forName(pluginClass).kotlin))
    }
}
