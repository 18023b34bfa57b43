/*
 * Exit outcomes of config handling; every message here is fixed and ignores its argument.
 */
package com.r3.enm.nsdefaults

enum class NetworkServicesExitFlags(val msg: (String) -> String) {
    OK({ "" }), UnknownError({ "" }),
    ParsingError({ "Error parsing config" }),
    ValidationError({ "Invalid config" })
}
