/*
 * Password authentication where both username and password are optional and default to null.
 */
package com.r3.enm.nsconfig.common

data class PasswordAuthentication(
        override val username: String? = null,
        val password: String? = null
) : Authentication()
