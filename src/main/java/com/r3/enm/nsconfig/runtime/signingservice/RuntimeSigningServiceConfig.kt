/*
 * Holds the runtime signing-service settings: shell settings, an optional shared certificate
 * store, and string-keyed maps of signing keys, service locations and signers.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig

class RuntimeSigningServiceConfig(
    val shell: RuntimeShellConfig,
    val globalCertificateStore: RuntimeLocalKeyStoreConfig? = null,
    val signingKeys: Map<String, RuntimeSigningKeyConfig>,
    val serviceLocations: Map<String, RuntimeRemoteENMServiceConfig>,
    val signers: Map<String, RuntimeSigningTaskConfig>
)
