package com.r3.enm.nsconfig.user

import com.typesafe.config.Config

/**
 * A workflow plugin, named by class, with its own optional configuration.
 */
interface UserWorkflowConfig {
    /**
     * A class name as a string; the runtime form holds the loaded class.
     */
    val pluginClass: String
    val config: Config?
}
