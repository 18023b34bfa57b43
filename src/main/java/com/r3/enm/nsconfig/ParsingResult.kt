/*
 * Pairs a possibly null parse result with the set of errors found.
 */
package com.r3.enm.nsconfig

data class ParsingResult<out T>(val result: T?, val errors: Set<ParsingError>)
