/*
 * Adds per-workflow service configs keyed by name, plus an optional local signer, to the shared
 * service config. Address, database and shell go to the base class unchanged.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.sylarel.core.utilities.NetworkHostAndPort

class RuntimeIMConfig(
        address: NetworkHostAndPort,
        database: RuntimeENMDBConfig,
        val workflows: Map<String, RuntimeIMServiceConfig>,
        val localSigner: RuntimeLocalSignerConfig?,
        shell: RuntimeShellConfig
) : RuntimeServiceConfig(address, database, shell)
