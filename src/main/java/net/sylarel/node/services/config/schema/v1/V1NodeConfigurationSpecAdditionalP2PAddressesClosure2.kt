/*
 * Adapts the shared host-and-port parser into a single stateless function object, so each
 * configured address string yields a NetworkHostAndPort or a validation error.
 */
package net.sylarel.node.services.config.schema.v1

import net.sylarel.common.configuration.parsing.internal.Configuration
import net.sylarel.common.validation.internal.Validated
import net.sylarel.core.utilities.NetworkHostAndPort
import net.sylarel.node.services.config.schema.parsers.toNetworkHostAndPort

internal object V1NodeConfigurationSpecAdditionalP2PAddressesClosure2 : (String) -> Validated<NetworkHostAndPort, Configuration.Validation.Error> {
    override fun invoke(string: String): Validated<NetworkHostAndPort, Configuration.Validation.Error> {
        // Any failure comes back inside the Validated result rather than as a separate error path.
        return toNetworkHostAndPort(string)
    }
}
