package com.r3.enm.nsconfig

/**
 * Represents an error that occurs while parsing.
 *
 * @property path String representation of the error's location, in [Config]'s path format.
 *           You should construct [path] relative to the root path you used to perform the parse.
 * @property cause Cause of the error.
 */
data class ParsingError(val path: String, val cause: ParsingErrorCause)
