/*
 * Describes a certificate store file and its optional password, and converts them unchanged into a
 * RuntimeCertificatesStoreConfig.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCertificatesStoreConfig
import java.nio.file.Path

data class UserCertificatesStoreConfig(
        val file: Path,
        val password: String?
) : RuntimeConfigInstantiable<RuntimeCertificatesStoreConfig>() {

    /**
     * The path and password are handed over as given, including a null password.
     */
    override val instantiate: () -> RuntimeCertificatesStoreConfig = {
        RuntimeCertificatesStoreConfig(
                file,
                password
        )
    }
}
