/*
 * Builds a health checker for the services that the signing service's signers use, working from
 * the runtime signing config. fromConfig walks the configured signers and looks up each signer's
 * service location by alias. It pairs a client type, chosen from the signing type, with a
 * ServiceClientConfig that carries a client factory lambda, and keys the pair by that alias.
 * createEnmServiceClients later turns each stored entry into an NSNettyClient.
 */
package com.r3.corda.networkmanage.shared.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker.ClientType
import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker.ServiceClientConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient

class SignerClientHealthChecker(private val serviceClientConfigs: Map<String, Pair<ClientType, ServiceClientConfig>>, ctx_: LoggingContext) : ClientHealthChecker(), ENMLoggable {

    /**
     * Log output from this checker goes under a named sub-context of the supplied one.
     */
    override val ctx = ctx_.subContext("SignerClientHealthChecker")

    /**
     * Builds a new client for each alias on every call by handing the stored ClientType to that
     * entry's createClient.
     */
    override fun createEnmServiceClients(): Map<String, NSNettyClient> = serviceClientConfigs.map { it.key to it.value.second.createClient(it.value.first) }.toMap()

    companion object {
        fun fromConfig(config: RuntimeSigningServiceConfig, ctx: LoggingContext): SignerClientHealthChecker {
            // getValue throws NoSuchElementException if a signer's alias has no entry in
            // serviceLocations, so a missing location stops construction.
            val serviceClientConfigs = config.signers.values.map { task ->
                val serviceLocation = config.serviceLocations.getValue(task.serviceLocationAlias)
                // The lambda builds the concrete client for a ClientType from the config's host,
                // port, socket settings and context. Any other type throws
                // IllegalArgumentException.
                val serviceClientConfig = ServiceClientConfig(serviceLocation.host, serviceLocation.port, serviceLocation.nsNetty(), ctx) { type, config ->
                    when (type) {
                        ClientType.IDENTITY_MANAGER -> IdentityManagerServiceClient(config.host, config.port, config.socketConfig, config.ctx)
                        ClientType.REVOCATION -> RevocationServiceClient(config.host, config.port, config.socketConfig, config.ctx)
                        ClientType.NETWORK_MAP -> NetworkMapServiceClient(config.host, config.port, config.socketConfig, config.ctx)
                        else -> throw IllegalArgumentException()
                    }
                }
                // This when covers SigningType with no else branch, so a new signing type must be
                // mapped here. Network map and network parameters signers both map to NETWORK_MAP.
                val clientType = when (task.type) {
                    SigningType.CSR -> ClientType.IDENTITY_MANAGER
                    SigningType.CRL -> ClientType.REVOCATION
                    SigningType.NETWORK_MAP,
                    SigningType.NETWORK_PARAMETERS -> ClientType.NETWORK_MAP
                }
                // If two signers share an alias, toMap keeps only the last pair, so they yield one
                // client entry with the later signer's type.
                task.serviceLocationAlias to (clientType to serviceClientConfig)
            }.toMap()
            return SignerClientHealthChecker(serviceClientConfigs, ctx)
        }
    }
}
