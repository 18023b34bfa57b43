/*
 * Base exception for workflow plugin failures; annotated so it can be serialized, and cause
 * defaults to null.
 */
package com.r3.enmplugins

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
open class WorkflowPluginException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : EnterpriseNetworkManagerException(message, cause)
