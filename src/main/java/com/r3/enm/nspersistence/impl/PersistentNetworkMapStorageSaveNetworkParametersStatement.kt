/*
 * Adds a signed set of network parameters to the stored rows and returns the persisted entity.
 * Unlike the initial save, it leaves existing rows in place.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.node.NetworkParameters

internal class PersistentNetworkMapStorageSaveNetworkParametersStatement(private val networkParameters: NetworkParameters,
                                                                private val signature: DigitalSignatureWithCert) : (DatabaseTransaction) -> NetworkParametersEntity {
    override fun invoke(transaction: DatabaseTransaction): NetworkParametersEntity {
        // Building and saving the entity is left to the transaction's persistNetworkParameters
        // helper.
        return transaction.persistNetworkParameters(networkParameters, signature)
    }
}
