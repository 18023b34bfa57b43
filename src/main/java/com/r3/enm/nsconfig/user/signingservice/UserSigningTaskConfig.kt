/*
 * Base for one signer's user configuration: signing type, key and service-location aliases, and an
 * optional schedule. SigningTaskConfigParser handles parsing, and subclasses pass extra validation
 * rules upward.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule

@CustomConfigParser(parser = SigningTaskConfigParser::class)
abstract class UserSigningTaskConfig<T>(
        open val type: SigningType,
        open val signingKeyAlias: String,
        open val serviceLocationAlias: String,
        open val schedule: UserScheduleConfiguration?,
        validationRules: Set<ValidationRule> = mutableSetOf()
) : RuntimeConfigInstantiable<T>(validationRules)
