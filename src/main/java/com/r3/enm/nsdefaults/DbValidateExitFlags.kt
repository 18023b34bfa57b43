/*
 * Exit outcomes of a database validation, each turning one detail string into the message to
 * report.
 */
package com.r3.enm.nsdefaults

enum class DbValidateExitFlags(val msg: (String) -> String) {
    /**
     * OK always yields an empty message, and both pass-through flags return their argument
     * unchanged.
     */
    OK({ "" }), UnknownError({ msg -> msg }),
    MissingDriverError({  className -> "Could not connect to the database. Please check your JDBC connection URL, or the connectivity to the database. Missing class: $className" }),
    OutstandingMigrations({ msg -> msg })
}
