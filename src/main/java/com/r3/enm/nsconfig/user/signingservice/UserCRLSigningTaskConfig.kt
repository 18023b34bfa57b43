/*
 * Holds a user's CRL signing task settings and turns them into the runtime CRL configuration
 * through the instantiate lambda.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCRLSigningTaskConfig
import java.net.URL

/**
 * Signing configuration entry for CRL.
 * @property crlDistributionPoint The URL this CRL is expected to be distributed on.
 */
data class UserCRLSigningTaskConfig(override val signingKeyAlias: String,
                                    override val serviceLocationAlias: String,
                                    override val schedule: UserScheduleConfiguration? = null,
                                    val crlDistributionPoint: URL,
                                    val updatePeriod: Long)
    : UserSigningTaskConfig<RuntimeCRLSigningTaskConfig>(SigningType.CRL, signingKeyAlias, serviceLocationAlias, schedule) {
    /**
     * Each call of this lambda builds a fresh runtime config from the current fields. It converts
     * the schedule only when one is given and passes null otherwise.
     */
    override val instantiate: () -> RuntimeCRLSigningTaskConfig = {
            RuntimeCRLSigningTaskConfig(signingKeyAlias,
                    serviceLocationAlias,
                    schedule?.toRuntimeConfig(),
                    crlDistributionPoint,
                    updatePeriod)
    }
}
