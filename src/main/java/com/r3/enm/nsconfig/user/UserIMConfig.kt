/*
 * Holds the IdentityManager configuration as supplied by the user, and checks it against rules on
 * workflow types and port clashes. Each rule is a lambda that returns true when the configuration
 * passes. `instantiate` then turns the address, database, workflow, signer and shell settings into
 * a RuntimeIMConfig.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import net.sylarel.core.internal.uncheckedCast
import net.sylarel.core.utilities.NetworkHostAndPort

/**
 * The configuration of the whole IdentityManager.
 * @param address The network address of the IdentityManager.
 * @param database Configuration of the database.
 * @param workflows Configuration of the workflows.
 * @param localSigner The configuration of the local signer.
 * @param shell The configuration of the shell.
 */
data class UserIMConfig(
        val address: NetworkHostAndPort,
        val database: UserENMDBConfig,
        val workflows: Map<String, UserIMServiceConfig<*>>,
        val localSigner: UserLocalSignerConfig? = null,
        val shell: UserShellConfig = UserShellConfig()
) : UserServiceConfig<RuntimeIMConfig>(mutableSetOf(
        ValidationRule("workflows", "- no workflow config with type = ISSUANCE") {
            /**
             * At least one ISSUANCE workflow is required, so an empty workflows map fails this
             * rule.
             */
            workflows.values.any { it.type == ConfigFileServiceType.ISSUANCE }
        },
        ValidationRule("workflows", "- multiple workflow configs found with type = ISSUANCE") {
            // Allows zero or one ISSUANCE workflow; the rule above already rejects zero.
            workflows.values.count { it.type == ConfigFileServiceType.ISSUANCE } < 2
        },
        ValidationRule("workflows", "- multiple workflow configs found with type = REVOCATION") {
            workflows.values.count { it.type == ConfigFileServiceType.REVOCATION } < 2
        },
        ValidationRule("workflows", "- workflow config(s) found sharing identical 'enmListener.port' value as 'address' port") {
            // No workflow listener may use the IdentityManager's own address port.
            workflows.values.none { it.enmListener.port == address.port }
        },
        ValidationRule("workflows", "- workflow configs found sharing identical 'enmListener.port' values") {
            // Duplicate ports shrink the distinct list, so two workflows both on port 10001 give 1
            // ≠ 2 and fail.
            workflows.values.map { it.enmListener.port }.distinct().size == workflows.size
        },
        ValidationRule("shell.sshdPort", "- identical port defined in 'address'") {
            // An unset sshdPort always passes.
            shell.sshdPort == null || shell.sshdPort != address.port
        },
        ValidationRule("shell.sshdPort", "- identical port(s) defined under workflows 'enmListener.port'") {
            // A null sshdPort never equals an Int port, so an unset shell port passes here too.
            workflows.values.none { shell.sshdPort == it.enmListener.port }
        }
)) {
    // A lambda, so each invocation builds a new runtime config, and a null localSigner becomes
    // null.
    override val instantiate: () -> RuntimeIMConfig = {
        RuntimeIMConfig(address, database.instantiate(), workflows.mapValues {
            // mapValues keeps each workflow key, and the cast matches each workflow's runtime type
            // to the map's element type.
            uncheckedCast(it.value.instantiate())
        }, localSigner?.instantiate?.invoke(), shell.instantiate())
    }
}
