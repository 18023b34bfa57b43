/*
 * Loads every network map row and splits the rows into the public map and a map of the others
 * keyed by id.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity

internal object PersistentNetworkMapStorageGetNetworkMapsStatement : (DatabaseTransaction) -> NetworkMaps {
    override fun invoke(transaction: DatabaseTransaction): NetworkMaps {
        val networkMapsById = transaction.session.createQuery("from ${NetworkMapEntity::class.java.name}", NetworkMapEntity::class.java).resultList.associateBy { it.id }
        // The PUBLIC_NETWORK row becomes the public map, or null if absent; other ids are
        // lowercased, so two ids that differ only in case collide and the later one wins.
        return NetworkMaps(networkMapsById["PUBLIC_NETWORK"], networkMapsById.filterKeys { it != "PUBLIC_NETWORK" }.mapKeys { it.key.toLowerCase() })
    }
}
