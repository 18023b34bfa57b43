/*
 * Exception for failed plugin authentication; only the user name, not the password, goes into the
 * message.
 */
package com.r3.enmplugins

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
class WorkflowPluginFailedAuthenticationException(user: String, password: String, cause: Throwable?) : WorkflowPluginException("Plugin Auth Failed: User:\"$user\"", cause)
