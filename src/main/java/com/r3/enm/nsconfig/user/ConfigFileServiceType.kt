/*
 * Service types a config file may declare, each carrying a default alias.
 */
package com.r3.enm.nsconfig.user

enum class ConfigFileServiceType(val defaultAlias: String) {
    ISSUANCE("issuance"), REVOCATION("revocation"), NETWORK_MAP("network-map")
}
