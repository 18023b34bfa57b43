package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule

/**
 * The root of a service's configuration file, turned into the service's runtime configuration [T].
 */
abstract class UserServiceConfig<T>(validationRules: Set<ValidationRule>) : RuntimeConfigInstantiable<T>(validationRules)
