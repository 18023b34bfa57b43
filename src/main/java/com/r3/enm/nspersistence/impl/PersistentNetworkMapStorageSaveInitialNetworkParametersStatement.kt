/*
 * Replaces all stored network parameters with one signed set, returning the persisted entity.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.node.NetworkParameters

internal class PersistentNetworkMapStorageSaveInitialNetworkParametersStatement(private val networkParameters: NetworkParameters,
                                                              private val signature: DigitalSignatureWithCert) : (DatabaseTransaction) -> NetworkParametersEntity {
    override fun invoke(transaction: DatabaseTransaction): NetworkParametersEntity {
        // Clearing first leaves the new row as the only parameters entry, and both steps run in
        // the same transaction.
        transaction.clearNetworkParametersTable()
        return transaction.persistNetworkParameters(networkParameters, signature)
    }
}
