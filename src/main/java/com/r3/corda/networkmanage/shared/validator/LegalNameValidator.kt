package com.r3.corda.networkmanage.shared.validator

/**
 * The rules a part of a legal name must follow.
 */
object LegalNameValidator {
    private const val MAX_LENGTH = 128
    private val forbidden = setOf(',', '=', '$', '"', '\'', '\\')

    /** Throws [IllegalArgumentException] when the value breaks a rule. */
    fun validateAttribute(value: String) {
        // Blank is checked first, so an empty or all-space value gets this message, not the length
        // one.
        require(value.isNotBlank()) { "Must not be blank" }
        require(value == value.trim()) { "Must not begin or end with whitespace" }
        // Length counts UTF-16 chars: "A" fails, "AB" passes, and 129 chars fail.
        require(value.length in 2..MAX_LENGTH) { "Must be between 2 and $MAX_LENGTH characters long" }
        require(value.none { it in forbidden || it.isISOControl() }) { "Must not contain any of ${forbidden.joinToString(" ")} or control characters" }
        // A single inner space is allowed: "A B" passes, "A  B" fails.
        require("  " !in value) { "Must not contain double spaces" }
    }
}
