/*
 * Thrown when a runtime config is built before validation has succeeded.
 */
package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

class ConfigInstantiationException(override val message: String?, override val cause: Throwable?) : EnterpriseNetworkManagerException(message)
