/*
 * Holds the user-supplied settings for a CSR signing task and converts them into the matching
 * runtime config through the instantiate function.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCSRSigningTaskConfig
import java.net.URL

data class UserCSRSigningTaskConfig(
        override val signingKeyAlias: String,
        override val serviceLocationAlias: String,
        override val schedule: UserScheduleConfiguration? = null,
        val crlDistributionPoint: URL? = null,
        val validDays: Int
) : UserSigningTaskConfig<RuntimeCSRSigningTaskConfig>(
        SigningType.CSR,
        signingKeyAlias,
        serviceLocationAlias,
        schedule) {

    /**
     * Each call builds a fresh runtime object; a missing schedule stays null instead of being
     * converted, and crlDistributionPoint and validDays are passed through unchanged.
     */
    override val instantiate: () -> RuntimeCSRSigningTaskConfig = {
        RuntimeCSRSigningTaskConfig(
                signingKeyAlias,
                serviceLocationAlias,
                schedule?.toRuntimeConfig(),
                crlDistributionPoint,
                validDays
        )
    }
}
