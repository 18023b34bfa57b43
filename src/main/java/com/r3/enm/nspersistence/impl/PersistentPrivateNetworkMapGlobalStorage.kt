/*
 * Keeps private-network records and their links to legal identities in the database, with each
 * call running in its own transaction. Every network row is keyed by its UUID as an upper-case
 * string, so lookups and inserts agree on the key. Creating a network checks that its name is
 * unused and saves it in one serializable transaction. Assigning an identity finds its existing
 * request, then merges a copy that points at the chosen network, or at none for the public
 * network.
 */
package com.r3.enm.nspersistence.impl

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.PrivateNetworkMapGlobalStorage
import com.r3.enm.nspersistence.doorman.PrivateNetworkGlobalEntity
import com.r3.enm.nspersistence.findRequest
import java.time.Instant
import java.util.UUID
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.nodeapi.internal.persistence.TransactionIsolationLevel

class PersistentPrivateNetworkMapGlobalStorage(private val database: CordaPersistence, ctx: LoggingContext) : PrivateNetworkMapGlobalStorage, ENMLoggable {

    /**
     * Log entries from this class use a child context named "PNM Global Storage".
     */
    override val ctx: LoggingContext = ctx.subContext("PNM Global Storage")

    override fun getPrivateNetwork(id: UUID): PrivateNetwork? {
        return database.transaction {
            // Returns null when no row has this upper-cased id.
            session.find(PrivateNetworkGlobalEntity::class.java, id.toString().toUpperCase())?.toPrivateNetwork()
        }
    }

    override fun createPrivateNetwork(id: UUID, name: String, allowAutoEnrollment: Boolean) {
        // Serializable isolation keeps the duplicate-name query and the insert in one isolated
        // unit of work.
        database.transaction(TransactionIsolationLevel.SERIALIZABLE) {
            val duplicateName = session.createQuery("from ${PrivateNetworkGlobalEntity::class.java.name} where name=:name", PrivateNetworkGlobalEntity::class.java)
                    .setParameter("name", name).resultList.isNotEmpty()
            // A clash throws IllegalArgumentException, so nothing is saved.
            require(!duplicateName) { "A private network with name $name already exists." }
            session.save(PrivateNetworkGlobalEntity(id.toString().toUpperCase(), name, allowAutoEnrollment))
        }
    }

    override fun addLegalIdentityToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?) {
        database.transaction(TransactionIsolationLevel.SERIALIZABLE) {
            val request = findRequest(identity)
            requireNotNull(request) { "Cannot find request for legal identity: '$identity' in the database." }
            // A null id means the public network; a non-null id with no matching row throws, and
            // the request is left as it was.
            val networkEntity = if (privateNetworkId != null) {
                session.find(PrivateNetworkGlobalEntity::class.java, privateNetworkId.toString().toUpperCase()) ?: throw IllegalArgumentException("Cannot find private network with id: '$privateNetworkId' in the database.")
            }
            else null
            // The copy also resets signedAt to the current time; merge then writes it over the
            // stored request.
            session.merge(request.copy(signedAt = Instant.now(), privateNetwork = networkEntity))
            // With no network entity the log shows "publicNetwork" as the id.
            opsLogger.info("""Updated private network mapping for legal identity. legalIdentity:$identity,
                    "| networkId:${networkEntity?.id ?: "publicNetwork"}""".trimMargin())
        }
    }
}
