package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.typesafe.config.Config

/**
 * Parsing returns a possibly null value together with the set of errors found.
 */
interface ConfigParser<T> {
    /**
     * Parses the specified [Config] into a `T`.
     *
     * @param config The `Config` instance to parse.
     * @param parentPath The path which was used to obtain [config]. It is used for error reporting.
     * @return `T` instance and [ParsingError]s that occurred during parsing.
     */
    fun parse(config: Config, parentPath: String = "", ctx: LoggingContext): ParsingResult<out T>
}
