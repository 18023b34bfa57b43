package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule

@CustomConfigParser(UserSigningKeyConfigParser::class)
abstract class UserSigningKeyConfig<T>(
    open val alias: String, validationRules_: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(validationRules_ +
    ValidationRule("alias","alias cannot be empty") { alias.isNotBlank() }
) {

    constructor(alias: String, validationRule_: ValidationRule) : this(alias, setOf(validationRule_))

    /**
     * @return whether this key configuration needs further user input.
     */
    abstract fun requiresUserInput() : Boolean

    /**
     * @return whether this key configuration requires a global certificate store.
     */
    abstract fun requiresGlobalCertificateStore() : Boolean

}
