/*
 * Holds settings for signing with a key from a local key store, including the key alias and
 * password, sign interval and CRL URL.
 */
package com.r3.enm.nsconfig.runtime

import net.sylarel.core.utilities.seconds
import java.net.URL

/**
 * The timeout defaults to 30 seconds in milliseconds, which is 30000.
 */
@Suppress("MagicNumber")
class RuntimeLocalSignerConfig(
        val keyStore: RuntimeLocalKeyStoreConfig,
        val keyAlias: String,
        val keyPassword: String,
        val signInterval: Long,
        val timeout: Long = 30.seconds.toMillis(),
        val crlDistributionUrl: URL? = null
)
