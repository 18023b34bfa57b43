package com.r3.enm.nsconfig

abstract class RuntimeConfigInstantiable<T>(validationRules: Set<ValidationRule> = mutableSetOf()) : ValidatableConfig(validationRules) {

    constructor(validationRule: ValidationRule) : this(setOf(validationRule))

    var isValidated = false

    abstract val instantiate: () -> T

    /**
     * Instantiates a RuntimeConfig using the lambda provided.
     */
    fun toRuntimeConfig(): T {
        // Throws unless isValidated is true, which validate sets only when it returns no errors.
        checkValidated()
        return instantiate.invoke()
    }

    /**
     * Validates the current object. Then all nested [ValidatableConfig] objects.
     */
    override fun validate(parentPath: String): Set<ValidationError> {
        val validationResult = super.validate(parentPath)
        // The flag is set here but never reset, so a later failing validation leaves it true.
        if (validationResult.isEmpty()) isValidated = true
        return validationResult
    }

    private fun checkValidated() {
        if (!isValidated) { // We fail fast
            throw ConfigInstantiationException("${this::class.simpleName} must be validated before RuntimeConfig can be instantiated", null)
        }
    }
}
