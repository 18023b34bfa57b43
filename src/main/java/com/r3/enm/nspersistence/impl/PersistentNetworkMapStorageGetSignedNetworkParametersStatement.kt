/*
 * Looks up network parameters by hash and returns them as signed data with a certificate only when
 * the stored row is signed.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters

internal class PersistentNetworkMapStorageGetSignedNetworkParametersStatement(private val hash: SecureHash) : (DatabaseTransaction) -> SignedDataWithCert<NetworkParameters>? {
    override fun invoke(transaction: DatabaseTransaction): SignedDataWithCert<NetworkParameters>? {
        // A row that is missing and a row that is unsigned both give null, so the caller cannot
        // tell the two cases apart.
        return transaction.getNetworkParametersEntity(hash)?.let { if (it.isSigned()) it.toSignedNetworkParameters() else null }
    }
}
