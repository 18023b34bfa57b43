/*
 * Runtime settings for a CRL signing task; the type is fixed to SigningType.CRL, and the key
 * alias, location alias and optional schedule go to the base task config.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.user.signingservice.SigningType
import java.net.URL

class RuntimeCRLSigningTaskConfig(
    override val signingKeyAlias: String,
    override val serviceLocationAlias: String,
    override val schedule: RuntimeScheduleConfiguration? = null,
    val crlDistributionPoint: URL,
    val updatePeriod: Long
) : RuntimeSigningTaskConfig(SigningType.CRL, signingKeyAlias, serviceLocationAlias, schedule)
