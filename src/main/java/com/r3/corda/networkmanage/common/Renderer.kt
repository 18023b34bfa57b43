package com.r3.corda.networkmanage.common

/**
 * Where an interactive task writes for the operator and reads the operator's answers.
 */
interface Renderer {
    fun printLine(line: String)
    fun printWarning(warning: Any?)
    /**
     * error may be null, as when a caught exception has no message.
     */
    fun printError(error: String?)
    fun printTable(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean)

    /** The operator's answer; throws InterruptedException when no more input can come. */
    @Throws(InterruptedException::class)
    fun readInput(prompt: String): String?
}
