package com.r3.corda.networkmanage.shared

/** An answer to a [Menu] that names none of its items. */
class InvalidMenuChoiceException(message: String) : Exception(message)
