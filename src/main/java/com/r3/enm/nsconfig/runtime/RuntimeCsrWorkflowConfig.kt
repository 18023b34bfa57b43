/*
 * Pairs a nullable Typesafe Config block with a plugin class, and data-class equality compares
 * both.
 */
package com.r3.enm.nsconfig.runtime

import com.typesafe.config.Config
import kotlin.reflect.KClass

data class RuntimeCsrWorkflowConfig(
        override val config: Config?,
        override val pluginClass: KClass<*>
) : RuntimeWorkflowConfig
