/*
 * Lists the three network services, each paired with a readable display name.
 */
package com.r3.enm.nsdefaults

enum class ServiceName(val description: String) {
    IDENTITY_MANAGER("Identity Manager Service"),
    NETWORK_MAP("Network Map Service"),
    REVOCATION("Revocation Service")
}
