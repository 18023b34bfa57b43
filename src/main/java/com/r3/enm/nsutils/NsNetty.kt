package com.r3.enm.nsutils

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.SslConfig
import com.r3.enm.core.sockets.SslKeyStoreConfig
import com.r3.enm.core.sockets.SslTrustStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig

// The socket layer's settings from the programs' runtime configuration.

fun RuntimeSSLConfig.nsNetty() = SslConfig(
        SslKeyStoreConfig(keyStore.location, keyStore.password, keyStore.keyPassword, keyStore.keyAlias),
        SslTrustStoreConfig(trustStore.location, trustStore.password),
        validate)

/**
 * Reconnect is taken as configured, whichever side uses it; the nsNettyOf below lets a server turn
 * it off.
 */
fun RuntimeRemoteENMServiceConfig.nsNetty() = SocketConfig(verbose, reconnect, ssl?.nsNetty())

/**
 * A client reconnects when the remote service's config asks it to; a server does not.
 */
@JvmName("nsNettyOf")
fun nsNetty(config: RuntimeRemoteENMServiceConfig, isClient: Boolean) = SocketConfig(config.verbose, isClient && config.reconnect, config.ssl?.nsNetty())

/**
 * A listener's settings; a client of the listener (isClient) reconnects.
 */
fun RuntimeSocketConfig.nsNetty(isClient: Boolean = false) = SocketConfig(verbose, isClient, ssl?.nsNetty())

/**
 * Same as the extension with isClient false, so this config never reconnects.
 */
@JvmName("nsNettyOf")
fun nsNetty(config: RuntimeSocketConfig) = config.nsNetty()
