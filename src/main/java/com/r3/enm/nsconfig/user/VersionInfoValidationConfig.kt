package com.r3.enm.nsconfig.user

/**
 * What node versions are accepted: the lowest platform version, and whether only the new PKI is.
 */
data class VersionInfoValidationConfig(
        val minimumPlatformVersion: Int = 1,
        val newPKIOnly: Boolean = false
)
