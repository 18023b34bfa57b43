package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.sylarel.core.utilities.NetworkHostAndPort

/**
 * What every service has: its address, its database and its shell.
 */
abstract class RuntimeServiceConfig(
        val address: NetworkHostAndPort,
        val database: RuntimeENMDBConfig,
        val shell: RuntimeShellConfig
) {
    /**
     * The shell starts only when it has a port to listen on.
     */
    fun shouldStartShell(): Boolean = shell.sshdPort != null
}
