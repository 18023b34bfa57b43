package com.r3.enm.logging

/**
 * Describes the type(s) of logger to configure.
 */
enum class LoggerType {
    /**
     * Each name must match a logger declared in log4j2.xml, except CONSOLE.
     */
    AUDIT,
    OPS,
    DEV,
    CONSOLE
}
