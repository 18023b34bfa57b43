/*
 * Validates a config object and every nested ValidatableConfig reachable through its properties,
 * returning all messages as one set. Rule messages come first. Each property is then read
 * reflectively and dispatched by runtime type to an addAll overload. That overload calls the
 * virtual validate on nested objects with a longer path, so subclass overrides also run for nested
 * objects.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.ENMLoggable
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import net.sylarel.core.internal.declaredField

/**
 * Base class defining the validation logic for a class.
 *
 * There are two ways to validate any class.
 * 1. Using [ValidationRule]s.
 * 2. Overriding [validate].
 *
 * @property validationRules Set of rules to validate the current class.
 */
abstract class ValidatableConfig(var validationRules: Set<ValidationRule> = mutableSetOf()) {

    /**
     * Validates the current object. Then all nested [ValidatableConfig] objects.
     *
     * @param parentPath Path of this object, used as a prefix in the error messages.
     */
    open fun validate(parentPath: String = ""): Set<ValidationError> {
        val errors = applyValidationRules(parentPath)
        // Properties whose names match ENMLoggable members are skipped, so logging properties are
        // never walked.
        val propertiesIncludingDeclared = this::class.memberProperties.filterNot {
            ENMLoggable::class.memberProperties.map { it.name }.contains(it.name)
        }
        for (property in propertiesIncludingDeclared) {
            // List and Set both reach the Collection overload. A Map is not a Collection, so it is
            // handled separately. All other values are ignored.
            when (val value = declaredField<Any?>(property.name).value) {
                is Map<*, *> -> errors.addAll(value, parentPath, property)
                is List<*> -> errors.addAll(value, parentPath, property)
                is Set<*> -> errors.addAll(value, parentPath, property)
                is ValidatableConfig -> errors.addAll(property, parentPath)
            }
        }
        return errors
    }

    private fun applyValidationRules(parentPath: String): MutableSet<ValidationError> {
        val errors = mutableSetOf<ValidationError>()
        for (validationRule in validationRules) {
            // Each message becomes "path.key message": parentPath "node", key "port" and message
            // "must be positive" give "node.port must be positive", and a blank parentPath gives
            // "port must be positive".
            errors.addAll(validationRule.func.invoke().map { parentPath.append("${validationRule.key} $it").toValidationError() })
        }
        return errors
    }

    private fun MutableSet<ValidationError>.addAll(receiver: Map<*, *>,
                                                   parentPath: String,
                                                   property: KProperty1<out ValidatableConfig, *>) {
        if (receiver.isEmpty()) return
        // Only ValidatableConfig values are checked, each under a quoted key: property "nodes"
        // with key "a" gives the path nodes."a".
        receiver.filter { it.value is ValidatableConfig }
                .entries
                .forEach { addAll((it.value as ValidatableConfig).validate(parentPath.append("${property.name}.\"${it.key}\"")))
                }
    }

    private fun MutableSet<ValidationError>.addAll(receiver: Collection<*>,
                                                   parentPath: String,
                                                   property: KProperty1<out ValidatableConfig, *>) {
        if (receiver.isEmpty()) return
        // Elements share the property name as their path, with no index, so identical messages
        // from two elements collapse into one error.
        receiver.filter { it is ValidatableConfig }
                .forEach { addAll((it as ValidatableConfig).validate(parentPath.append(property.name))) }

    }

    private fun MutableSet<ValidationError>.addAll(
            property: KProperty1<out ValidatableConfig, *>,
            parentPath: String) {
        (getValueOf<Any>(property) as? ValidatableConfig)?.let {
            addAll(it.validate(parentPath.append(property.name)))
        }
    }

    private fun String.toValidationError() = ValidationError(this)
    private fun <T> getValueOf(property: KProperty1<out ValidatableConfig, *>): T =
            declaredField<T>(property.name).value
}
