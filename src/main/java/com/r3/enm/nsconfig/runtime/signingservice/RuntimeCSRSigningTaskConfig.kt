/*
 * Runtime settings for a CSR signing task, with the type fixed to SigningType.CSR.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.user.signingservice.SigningType
import java.net.URL

/**
 * Schedule has no default here, and crlDistributionPoint may be null.
 */
class RuntimeCSRSigningTaskConfig(
    override val signingKeyAlias: String,
    override val serviceLocationAlias: String,
    override val schedule: RuntimeScheduleConfiguration?,
    val crlDistributionPoint: URL?,
    val validDays: Int
) : RuntimeSigningTaskConfig(SigningType.CSR, signingKeyAlias, serviceLocationAlias, schedule)
