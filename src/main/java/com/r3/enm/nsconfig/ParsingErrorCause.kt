/*
 * Categories of parsing failure, attached to each ParsingError alongside its path.
 */
package com.r3.enm.nsconfig

enum class ParsingErrorCause {
    MISSING,
    WRONG_TYPE,
    UNKNOWN_KEY,
    INVALID_WORKFLOW_PLUGIN,
    SIGNING_TASK_CONFIG,
    BAD_VALUE,
    MALFORMED
}
