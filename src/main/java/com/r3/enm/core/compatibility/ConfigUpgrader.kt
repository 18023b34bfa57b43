package com.r3.enm.core.compatibility

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import kotlin.reflect.KClass

internal fun noop(config: ConfigValue) = config

/**
 * Applies the upgrades registered for klass to the top level, then recursively to every object
 * inside list values; returns config unchanged when klass has no rules.
 */
fun <T : Any> upgrade(config: Config, klass: KClass<T>, upgradeRules: Map<KClass<out Any>, Map<String, ConfigUpgrade>>): Config {
    // Rules whose path is absent are dropped, except Added, which creates its path; this keeps
    // Moved from failing on a missing path.
    upgradeRules[klass]?.let { upgrades ->
        val updatedUpgrades = upgrades.filterTo(mutableMapOf()) { config.resolve().hasPath(it.key) || it.value is Added }

        // Upgrade the top level properties
        val topLevelUpgraded = upgrade(updatedUpgrades.values, config)
        // Find the child lists to upgrade as well
        // TODO It would be nicer if klass here is the type of ConfigList (e.g. NodeConfiguration, Logging, etc)
        //      so that that class's upgrader is used.
        val upgradedConfig = getConfigLists(topLevelUpgraded)
                .map { (path, list) -> path to ConfigValueFactory.fromIterable(upgradeList(list, klass, upgradeRules)) }
                .fold(topLevelUpgraded) { upgradedConf, (path, upgradedList) ->
                    upgradedConf.withoutPath(path).withValue(path, upgradedList)
                }

        // Resolving last means substitutions see the moved and added values.
        return upgradedConfig.resolve()
    }

    return config
}

private fun <T : Any> upgradeList(configList: ConfigList, klass: KClass<T>, upgradeRules: Map<KClass<out Any>, Map<String, ConfigUpgrade>>): List<ConfigValue> {
    // Non-object list elements such as strings or numbers are kept as they are.
    return configList.map { if (it is ConfigObject) upgrade(it.toConfig(), klass, upgradeRules).root() else it }
}

private inline fun <reified T : Any> upgrade(config: Config, upgradeRules: Map<KClass<out Any>, Map<String, ConfigUpgrade>>) = upgrade(config, T::class, upgradeRules)

/**
 * Upgrades run in map iteration order, each seeing the previous result.
 */
private fun upgrade(upgrades: Collection<ConfigUpgrade>, config: Config): Config = upgrades.fold(config.resolve(), { conf, upgrade -> upgrade.upgrade(conf) })

private fun getConfigLists(config: Config): List<Pair<String, ConfigList>> {
    // entrySet reports only leaf paths, so a list nested inside another list is not found here.
    return config.resolve().entrySet().filter { (_, value) -> value.valueType() == ConfigValueType.LIST }.mapNotNull { (key, value) -> (value as? ConfigList)?.let { Pair(key, it) } }
}
