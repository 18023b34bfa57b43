/*
 * Base for a network service whose start opens the database, checks its schema version through
 * MigrationManager, then serves the handlers from getServices over a JDK HTTP server set up
 * through Jersey. Subclasses supply config, schemas, migration type and handlers. getServices runs
 * after the database is set, so handlers may use it. Each resource is added to closeActions as
 * soon as it exists, and close runs them in reverse.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeServiceConfig
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nswebservice.ENMRestHandler
import net.sylarel.core.schemas.MappedSchema
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import org.glassfish.jersey.server.ResourceConfig
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A network service: its database, the services that [getServices] starts, and their HTTP handlers
 * served on [RuntimeServiceConfig.address]. Everything started registers its stop in [closeActions].
 */
abstract class NetworkManagementServer(private val cmdLineParams: DebugCmdLineOptions, loggingContext: LoggingContext) : ENMLoggable {
    override val ctx = loggingContext
    abstract val config: RuntimeServiceConfig
    abstract val schemas: Set<MappedSchema>
    abstract val migrationType: MigrationType

    protected lateinit var database: CordaPersistence
    protected val closeActions = mutableListOf<() -> Unit>()
    private val closed = AtomicBoolean(false)

    abstract fun getServices(): List<ENMRestHandler>

    fun start() {
        database = CordaPersistence(config.database.toDataSourceProperties(), schemas)
        // Registered before validation, so the database can still be closed when the schema check
        // throws.
        closeActions += database::close
        MigrationManager(migrationType, database, ctx).validate(cmdLineParams.ignoreMigration)
        val handlers = getServices()
        val address = config.address
        val server = JdkHttpServerFactory.createHttpServer(URI("http://${address.host}:${address.port}/"),
                ResourceConfig().registerInstances(*handlers.toTypedArray<Any>()))
        // stop(0) stops the server without waiting for open exchanges. The executor is shut down
        // only when it is an ExecutorService, so its threads can end.
        closeActions += { server.stop(0); (server.executor as? ExecutorService)?.shutdown() }
        opsLogger.info("Serving ${handlers.size} web service(s) on $address")
    }

    /**
     * Stops what was started, last first, then the database; a second call does nothing.
     */
    fun close() {
        // compareAndSet lets only the first caller run the close actions, even when callers are on
        // different threads.
        if (!closed.compareAndSet(false, true)) return
        closeActions.asReversed().forEach {
            try {
                it()
            } catch (e: Exception) {
                opsLogger.warn("Error while closing: ${e.message}")
            }
        }
    }
}
