/*
 * Pairs a target class with the list of config upgrade rules meant for it.
 */
package com.r3.enm.core.compatibility

import kotlin.reflect.KClass

data class ConfigUpgrades<out T : Any>(val forClass: KClass<out T>,
                                       val upgrades: List<ConfigUpgrade>)
