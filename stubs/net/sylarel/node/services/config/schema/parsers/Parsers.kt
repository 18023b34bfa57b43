// Stand-in for the platform library's net.sylarel.node.services.config.schema.parsers (not served by any registry).
package net.sylarel.node.services.config.schema.parsers

import net.sylarel.common.configuration.parsing.internal.Configuration
import net.sylarel.common.validation.internal.Validated
import net.sylarel.core.utilities.NetworkHostAndPort

fun toNetworkHostAndPort(raw: String): Validated<NetworkHostAndPort, Configuration.Validation.Error> = try {
    Validated.Successful(NetworkHostAndPort.parse(raw))
} catch (e: IllegalArgumentException) {
    Validated.Unsuccessful(setOf(Configuration.Validation.Error(e.message ?: "Bad host and port: $raw")))
}
