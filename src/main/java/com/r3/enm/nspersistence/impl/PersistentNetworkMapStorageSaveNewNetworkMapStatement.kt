/*
 * Stores a signed network map under its network id. It first checks that the parameters the map
 * refers to are already stored and signed.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.nodeapi.internal.network.NetworkMap

internal class PersistentNetworkMapStorageSaveNewNetworkMapStatement(private val networkMap: NetworkMap,
                                         private val networkId: String?,
                                         private val signedNetworkMap: SignedDataWithCert<*>) : (DatabaseTransaction) -> Any {
    override fun invoke(transaction: DatabaseTransaction): Any {
        // The map's networkParameterHash must match a stored parameters row. A missing row throws
        // IllegalStateException rather than saving a map that points at nothing.
        val persistedNetworkParams = transaction.getNetworkParametersEntity(networkMap.networkParameterHash)
                ?: throw IllegalStateException("Network parameters ${networkMap.networkParameterHash} must be first persisted")
        check(persistedNetworkParams.isSigned()) { "Network parameters ${networkMap.networkParameterHash} are not signed" }
        // A null networkId is stored as PUBLIC_NETWORK. merge updates the row with that id if one
        // exists and inserts one otherwise, using the signature bytes, signer and certificate
        // chain from signedNetworkMap.
        return transaction.session.merge(NetworkMapEntity(networkId ?: "PUBLIC_NETWORK", networkMap, signedNetworkMap.sig.bytes,  signedNetworkMap.sig.by, transaction.getCertificateChainEntity(signedNetworkMap.sig.parentCertsChain), persistedNetworkParams))
    }
}
