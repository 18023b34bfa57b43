/*
 * Stores private networks with the same upper-case UUID key convention, each call in its own
 * transaction. Unlike the global storage, creation does no duplicate-name check. Single lookups
 * and creation return the PrivateNetwork model, but the listing returns raw entities.
 */
package com.r3.enm.nspersistence.impl

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.PrivateNetworkStorage
import com.r3.enm.nspersistence.networkmap.PrivateNetworkEntity
import java.util.UUID
import net.sylarel.nodeapi.internal.persistence.TransactionIsolationLevel

class PersistentPrivateNetworkStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : PrivateNetworkStorage, ENMLoggable {

    override fun getPrivateNetwork(id: UUID): PrivateNetwork? {
        return database.transaction {
            session.find(PrivateNetworkEntity::class.java, id.toString().toUpperCase())?.toPrivateNetwork()
        }
    }

    override fun createPrivateNetwork(id: UUID, name: String, allowAutoEnrollment: Boolean): PrivateNetwork {
        return database.transaction(TransactionIsolationLevel.SERIALIZABLE) {
            // The upper-cased id matches the key that getPrivateNetwork looks up.
            val entity = PrivateNetworkEntity(id.toString().toUpperCase(), name, allowAutoEnrollment)
            session.save(entity)
            // The model is built from the same entity inside the transaction, after save.
            entity.toPrivateNetwork()
        }
    }

    override fun getPrivateNetworks(): List<PrivateNetworkEntity> {
        return database.transaction(TransactionIsolationLevel.SERIALIZABLE) {
            // Returns every row with no filter or ordering.
            session.createQuery("from ${PrivateNetworkEntity::class.java.name}", PrivateNetworkEntity::class.java).resultList
        }
    }
}
