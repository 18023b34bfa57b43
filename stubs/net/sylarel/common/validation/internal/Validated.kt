// Stand-in for the platform library's net.sylarel.common.validation.internal (not served by any registry).
package net.sylarel.common.validation.internal

/** Either a value or the errors that kept it from being valid. */
sealed class Validated<out TARGET, out ERROR> {
    data class Successful<TARGET>(val value: TARGET) : Validated<TARGET, Nothing>()
    data class Unsuccessful<ERROR>(val errors: Set<ERROR>) : Validated<Nothing, ERROR>()
}
