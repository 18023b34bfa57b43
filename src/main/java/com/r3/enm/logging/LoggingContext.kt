/*
 * Represents a node in a tree of logging contexts: each context has a label, an optional parent
 * and a file name, and asks the factory for one wrapper per logger type on first access.
 * Sub-contexts share the parent's file, while child contexts nest a new file name under the
 * parent's.
 */
package com.r3.enm.logging

import com.r3.enm.logging.LoggerType.AUDIT
import com.r3.enm.logging.LoggerType.CONSOLE
import com.r3.enm.logging.LoggerType.DEV
import com.r3.enm.logging.LoggerType.OPS

class LoggingContext(
        private var label: String = "",
        private val parent: LoggingContext? = null,
        val fileName: String = LoggerConfigurator.ROOT,
        private val wrapperFactory: ILoggingContextWrapperFactory = LoggingContextWrapperFactory()
) {
    val console by lazy { wrapperFactory.create(this, CONSOLE) }

    val ops: ILoggingContextWrapper by lazy { wrapperFactory.create(this, OPS) }

    val audit: ILoggingContextWrapper by lazy { wrapperFactory.create(this, AUDIT) }

    val dev: ILoggingContextWrapper by lazy { wrapperFactory.create(this, DEV) }

    /**
     * Computed once at construction from the parent's finished path: parent "a" with label "b"
     * gives "a.b", and a blank label gives "a".
     */
    val contextPath: String? = buildContextPath()

    fun subContext(label:String) = LoggingContext(label, this, fileName, wrapperFactory)

    fun childContext(label: String = "", fileName: String) =  LoggingContext(label, this, fileName.buildFilePath())

    private fun buildContextPath() =
            if (parent == null || parent.contextPath.isNullOrBlank()) {
                label
            } else {
                if (label.isNotBlank()) {
                    "${parent.contextPath}.$label"
                } else {
                    "${parent.contextPath}"
                }
            }

    /**
     * The receiver is the requested name, so file "app" with "db" gives "app/db".
     */
    private fun String.buildFilePath() = if (fileName != this) {
        "$fileName/$this"
    } else {
        this
    }

    fun withLoggers(vararg loggers: ILoggingContextWrapper) = loggers.toSet()
}
