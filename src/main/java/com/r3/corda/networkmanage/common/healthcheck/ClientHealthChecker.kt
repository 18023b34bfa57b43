package com.r3.corda.networkmanage.common.healthcheck

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.util.concurrent.TimeUnit

/**
 * Checks that the services a program talks to over sockets answer: each client connects and pings
 * its server, and the outcome is reported per alias.
 */
abstract class ClientHealthChecker {
    enum class ClientType { IDENTITY_MANAGER, REVOCATION, NETWORK_MAP }

    /** Where a service listens; the factory builds the client of a given type for it. */
    class ServiceClientConfig(val host: String, val port: Int, val socketConfig: SocketConfig, val ctx: LoggingContext,
                              private val factory: (ClientType, ServiceClientConfig) -> NSNettyClient) {
        /**
         * The factory gets this config too, so one factory serves every client type.
         */
        fun createClient(type: ClientType): NSNettyClient = factory(type, this)
    }

    /** New clients, not yet connected, by alias; each check closes them. */
    abstract fun createEnmServiceClients(): Map<String, NSNettyClient>

    fun checkAllServices(renderer: Renderer) {
        val clients = createEnmServiceClients()
        // With no clients the forEach below does nothing, so this line is the whole report.
        if (clients.isEmpty()) renderer.printLine("No ENM services are configured")
        clients.forEach { (alias, client) ->
            try {
                client.connect()
                // Each wait is bounded by TIMEOUT_SECONDS; a timeout throws and is reported
                // through the catch.
                client.waitForConnection().get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                // A client that is not an ENMServiceClient fails this cast and is reported as an
                // error like any other failure.
                val ping = (client as ENMServiceClient<*>).pingServer().get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                renderer.printLine("$alias: connected, ping round trip ${ping?.getRoundTripTime()} ms")
            } catch (e: Exception) {
                // The cause's message comes first, since get wraps a failure in an
                // ExecutionException.
                renderer.printError("$alias: no connection [${e.cause?.message ?: e.message ?: e.javaClass.simpleName}]")
            } finally {
                // Closed whether the check passed or not.
                client.close()
            }
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 10L
    }
}
