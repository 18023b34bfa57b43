/*
 * Exception for configuration parsing failures, carrying a message and an optional cause.
 */
package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

class ConfigParsingException(override val message: String?, override val cause: Throwable?) : EnterpriseNetworkManagerException(message)
