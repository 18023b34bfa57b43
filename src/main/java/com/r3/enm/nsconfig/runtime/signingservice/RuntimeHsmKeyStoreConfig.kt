/*
 * HSM connection details and the user logins for it.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.Authentication

class RuntimeHsmKeyStoreConfig(
    val host: String,
    val port: Int,
    val users: List<Authentication>
) {
    /**
     * Port comes first: port 1234 and host h give "1234@h".
     */
    val device get() = "$port@$host"
}
