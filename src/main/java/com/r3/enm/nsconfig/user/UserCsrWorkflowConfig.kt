/*
 * User-level CSR workflow settings that turn a plugin class name and an optional Config into a
 * RuntimeCsrWorkflowConfig.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeCsrWorkflowConfig
import com.typesafe.config.Config
import net.sylarel.core.internal.uncheckedCast

data class UserCsrWorkflowConfig(
    override val pluginClass: String,
    override val config: Config?
) : RuntimeConfigInstantiable<RuntimeCsrWorkflowConfig>(), UserWorkflowConfig {
    /**
     * Each invocation reloads pluginClass through Class.forName, which throws
     * ClassNotFoundException for unknown names.
     */
    override val instantiate: () -> RuntimeCsrWorkflowConfig = {
        RuntimeCsrWorkflowConfig(config, uncheckedCast(Class.forName(pluginClass).kotlin))
    }
}
