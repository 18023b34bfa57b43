// Stand-in for the platform library's net.sylarel.common.configuration.parsing.internal (not served by any registry).
package net.sylarel.common.configuration.parsing.internal

object Configuration {
    object Validation {
        /** A configuration value that failed validation, with the reason. */
        data class Error(val message: String)
    }
}
