package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig

/**
 * The administration shell; with no sshdPort no shell is started.
 */
data class UserShellConfig(
        val sshdPort: Int? = null
) : RuntimeConfigInstantiable<RuntimeShellConfig>() {
    /**
     * The sshdPort passes through unchecked; null keeps the shell off.
     */
    override val instantiate: () -> RuntimeShellConfig = { RuntimeShellConfig(sshdPort) }
}
