package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule

/**
 * The main parent class representing the configuration of a single workflow inside the IdentityManager.
 *
 * @param type The type of the workflow.
 * @param enmListener Socket configuration of the workflow.
 */
@CustomConfigParser(parser = IdentityManagerServiceConfigParser::class)
abstract class UserIMServiceConfig<T>(
        open val alias: String?,
        val type: ConfigFileServiceType,
        open val enmListener: UserSocketConfig,
        validationRules: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(validationRules)
{
    /**
     * Convenience form for subclasses with a single rule, wrapped into a one-element set for the
     * primary constructor.
     */
    constructor(
            alias: String?,
            type: ConfigFileServiceType,
            enmListener: UserSocketConfig,
            validationRule: ValidationRule
    ) : this(alias, type, enmListener, setOf(validationRule))
}
