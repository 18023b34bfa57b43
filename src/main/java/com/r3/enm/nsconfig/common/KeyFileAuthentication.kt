/*
 * Key-file authentication where keyFilePath must be given, while username and password default to
 * null.
 */
package com.r3.enm.nsconfig.common

import java.nio.file.Path

data class KeyFileAuthentication(
        override val username: String? = null,
        val keyFilePath: Path,
        val password: String? = null
) : Authentication()
