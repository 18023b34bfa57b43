package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.networkmap.CertificateChainEntity
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import java.security.cert.X509Certificate
import javax.persistence.LockModeType
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.crypto.sha256
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.crypto.X509Utilities

fun DatabaseTransaction.getNetworkParametersEntity(hash: SecureHash): NetworkParametersEntity? {
    val builder = session.criteriaBuilder
    val criteriaQuery = builder.createQuery(NetworkParametersEntity::class.java)
    val root = criteriaQuery.from(NetworkParametersEntity::class.java)
    criteriaQuery.where(builder.equal(root.get<String>(NetworkParametersEntity::hash.name), hash.toString()))
    // Lock the matching row so concurrent writers of the same parameters hash wait until this
    // transaction ends.
    return session.createQuery(criteriaQuery)
            .setLockMode(LockModeType.PESSIMISTIC_WRITE)
            .setMaxResults(1)
            .uniqueResult()
}

fun DatabaseTransaction.clearNetworkParametersTable() {
    session.createQuery("delete from ${NetworkParametersEntity::class.java.name}").executeUpdate()
}


fun DatabaseTransaction.persistNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NetworkParametersEntity {
    val serialized = networkParameters.serialize()
    // A signature that fails to match the serialized bytes throws here, before any lookup or
    // write, so an unverified signature is never stored.
    signature?.verify(serialized)
    val hash = serialized.hash
    val existingEntity = getNetworkParametersEntity(hash)
    val parentCertEntity = signature?.let { getCertificateChainEntity(it.parentCertsChain) }
    val entity = if (existingEntity == null) {
        val networkParamsBytes = networkParameters.serialize().bytes
        NetworkParametersEntity(hash.toString(), parametersBytes = networkParamsBytes, signatureBytes = signature?.bytes, signedBy = signature?.by, parentCertificateChain = parentCertEntity)
    } else {
        // Parameters with this hash are already stored; only the signature and signer are
        // replaced, and a null signature clears them.
        existingEntity.copy(signatureBytes = signature?.bytes, signedBy = signature?.by, parentCertificateChain = parentCertEntity)
    }
    // merge returns the managed instance; a copied existing entity is detached, so merge is needed
    // for its updated signature fields to reach the row.
    return session.merge(entity) as NetworkParametersEntity
}

fun DatabaseTransaction.getCertificateChainEntity(certChain: List<X509Certificate>): CertificateChainEntity? {
    // An empty chain gives no entity, leaving the parent chain null.
    if (certChain.isEmpty()) {
        return null
    }
    val certPath = X509Utilities.buildCertPath(certChain)
    // The chain is keyed by the SHA-256 of its encoded cert path, so the same chain is stored once
    // and shared.
    val certificateChainEntityHash = certPath.encoded.sha256().toString()
    val existingCertChainEntity = session.find(CertificateChainEntity::class.java, certificateChainEntityHash)
    return if (existingCertChainEntity != null) {
        existingCertChainEntity
    } else {
        val certChainEntity = CertificateChainEntity(certificateChainEntityHash, certPath)
        session.persist(certChainEntity)
        certChainEntity
    }
}
