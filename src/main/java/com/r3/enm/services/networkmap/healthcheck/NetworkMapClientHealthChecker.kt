/*
 * Builds the network map's health-check clients from its config. fromConfig keeps each configured
 * remote service, paired with its client type and a factory. The checker then creates one socket
 * client per entry, keyed by config name. A service configured as null or as the null placeholder
 * gets no entry, so nothing checks it.
 */
package com.r3.enm.services.networkmap.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker.ClientType
import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker.ServiceClientConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient

/**
 * The network map's clients: the identity manager and its revocation service, by config name.
 */
class NetworkMapClientHealthChecker(private val serviceClientConfigs: Map<String, Pair<ClientType, ServiceClientConfig>>, ctx_: LoggingContext) : ClientHealthChecker(), ENMLoggable {

    /**
     * The logging sub-context is named after this checker.
     */
    override val ctx = ctx_.subContext("NetworkMapClientHealthChecker")

    /**
     * Keys stay the config names, "identityManager" and "revocation". Each client comes from its
     * entry's createClient, called with that entry's type.
     */
    override fun createEnmServiceClients(): Map<String, NSNettyClient> = serviceClientConfigs.map { it.key to it.value.second.createClient(it.value.first) }.toMap()

    companion object {
        fun fromConfig(config: RuntimeNetworkMapConfig, ctx: LoggingContext): NetworkMapClientHealthChecker {
            // An absent service is configured as a NullRuntimeRemoteENMServiceConfig placeholder.
            val services = mapOf("identityManager" to (ClientType.IDENTITY_MANAGER to config.identityManager),
                    "revocation" to (ClientType.REVOCATION to config.revocation))
            // For example, a config with only the identity manager set yields a single entry.
            val serviceClientConfigs = services.filterValues { (_, service) -> service != null && service !is NullRuntimeRemoteENMServiceConfig }
                    .mapValues { (_, typeAndService) ->
                        val service = typeAndService.second!!
                        // The lambda is the factory that createClient uses. It receives the type
                        // and config back and picks the client class.
                        typeAndService.first to ServiceClientConfig(service.host, service.port, service.nsNetty(), ctx) { type, config ->
                            when (type) {
                                // Any type other than IDENTITY_MANAGER gets a revocation client,
                                // so only these two types are expected here.
                                ClientType.IDENTITY_MANAGER -> IdentityManagerServiceClient(config.host, config.port, config.socketConfig, config.ctx)
                                else -> RevocationServiceClient(config.host, config.port, config.socketConfig, config.ctx)
                            }
                        }
                    }
            return NetworkMapClientHealthChecker(serviceClientConfigs, ctx)
        }
    }
}
