/*
 * A single validation message; equal messages collapse within Set<ValidationError> results.
 */
package com.r3.enm.nsconfig

data class ValidationError(val msg: String)
