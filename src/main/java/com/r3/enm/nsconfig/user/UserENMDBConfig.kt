package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig

/**
 * The database of a service: a JDBC URL with its credentials and, optionally, the driver class.
 */
data class UserENMDBConfig(
        val jdbcUrl: String,
        val user: String = "",
        val password: String = "",
        val driverClassName: String? = null
) : RuntimeConfigInstantiable<RuntimeENMDBConfig>(
        ValidationRule("jdbcUrl", "\"$jdbcUrl\" is not a JDBC URL") { jdbcUrl.startsWith("jdbc:") }
) {
    // User and password default to empty strings and pass through unchanged; only the URL is
    // checked, for its jdbc: prefix.
    override val instantiate: () -> RuntimeENMDBConfig = { RuntimeENMDBConfig(jdbcUrl, user, password, driverClassName) }
}
