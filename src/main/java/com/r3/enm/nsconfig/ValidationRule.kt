package com.r3.enm.nsconfig

/**
 * A rule passes when func returns an empty list; each string returned is one failure message for
 * key.
 */
data class ValidationRule(
    val key: String,
    val func: () -> List<String>
) {
    /**
     * @param key - configuration attribute to which this validation is applied
     * @param msg - message to be displayed when function returns false
     * @param function - checking function
     */
    constructor(key: String, msg: String, function: () -> Boolean) : this(key, {
        // The predicate runs lazily, each time func is invoked, not at construction.
        if (function()) {
            emptyList()
        } else {
            listOf(msg)
        }
    })
}
