/*
 * Abstract base for key-store settings (location, password, validate flag) that forwards its
 * validation rules to RuntimeConfigInstantiable.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule

abstract class KeyStoreConfig<T : Any> constructor(
    open val location: String,
    open val password: String,
    open val validate: Boolean,
    validationRules: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(validationRules) {
    /**
     * Wraps a single rule in a one-element set.
     */
    constructor(
        location: String,
        password: String,
        validate: Boolean,
        validationRule: ValidationRule
    ) : this(location, password, validate, setOf(validationRule))
}
