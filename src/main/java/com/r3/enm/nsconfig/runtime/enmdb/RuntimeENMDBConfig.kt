/*
 * Database connection settings, turned into HikariCP pool properties for CordaPersistence.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import java.util.Properties

class RuntimeENMDBConfig(
        val jdbcUrl: String,
        val user: String,
        val password: String,
        val driverClassName: String?
) {
    /**
     * The connection pool's settings, under HikariCP's property names.
     */
    fun toDataSourceProperties(): Properties = Properties().apply {
        setProperty("jdbcUrl", jdbcUrl)
        setProperty("username", user)
        setProperty("password", password)
        // With no driverClassName, the pool finds the driver from the JDBC URL.
        driverClassName?.let { setProperty("driverClassName", it) }
    }
}
