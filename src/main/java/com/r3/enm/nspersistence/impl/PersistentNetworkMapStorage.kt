/*
 * Stores and reads the network map's parameters, certificate chains, parameters updates and signed
 * maps in a database. The top-level extension functions run inside an open DatabaseTransaction:
 * persistNetworkParameters serializes and hashes the parameters, and links a reused or new
 * certificate-chain row before merging. PersistentNetworkMapStorage opens one transaction per
 * operation and writes audit lines after the transaction returns. Saving a public network map can
 * then run switchFlagDay in a second transaction, which moves a flag-day update to APPLIED.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import java.time.Instant
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.nodeapi.internal.network.NetworkMap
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

/**
 * Looks up a parameters row by the string form of its hash and returns null when there is none.
 * The PESSIMISTIC_WRITE lock holds the found row until the transaction ends, so two callers
 * storing the same parameters wait for each other instead of both reading a stale row.
 */
fun DatabaseTransaction.getNetworkParametersEntity(hash: SecureHash): NetworkParametersEntity? {
    val builder = session.criteriaBuilder
    val criteriaQuery = builder.createQuery(NetworkParametersEntity::class.java)
    val root = criteriaQuery.from(NetworkParametersEntity::class.java)
    criteriaQuery.where(builder.equal(root.get<String>(NetworkParametersEntity::hash.name), hash.toString()))
    return session.createQuery(criteriaQuery)
            .setLockMode(LockModeType.PESSIMISTIC_WRITE)
            .setMaxResults(1)
            .uniqueResult()
}

/**
 * Deletes every parameters row with one bulk HQL statement. It does not pass through entities
 * already loaded in the session, so those stay in memory.
 */
fun DatabaseTransaction.clearNetworkParametersTable() {
    session.createQuery("delete from ${NetworkParametersEntity::class.java.name}").executeUpdate()
}


/**
 * The hash of the serialized bytes is the row key, so equal parameters always map to the same row.
 * verify runs before any read or write and throws on a bad signature. For an existing row, copy
 * keeps the stored bytes and replaces the signature, certificate and parent chain; a null
 * signature sets all three to null.
 */
fun DatabaseTransaction.persistNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NetworkParametersEntity {
    val serialized = networkParameters.serialize()
    signature?.verify(serialized)
    val hash = serialized.hash
    val existingEntity = getNetworkParametersEntity(hash)
    val parentCertEntity = signature?.let { getCertificateChainEntity(it.parentCertsChain) }
    val entity = if (existingEntity == null) {
        NetworkParametersEntity(hash.toString(), parametersBytes = serialized.bytes, signature = signature?.bytes, certificate = signature?.by, parentCertificateChain = parentCertEntity)
    } else {
        existingEntity.copy(signature = signature?.bytes, certificate = signature?.by, parentCertificateChain = parentCertEntity)
    }
    // merge returns the managed instance, and the caller gets that instance rather than the
    // detached one built above.
    return session.merge(entity) as NetworkParametersEntity
}

/**
 * Returns the row for a certificate chain, creating it on first use. An empty list means no parent
 * chain and yields null, with nothing stored.
 */
fun DatabaseTransaction.getCertificateChainEntity(certChain: List<X509Certificate>): CertificateChainEntity? {
    if (certChain.isEmpty()) {
        return null
    }
    val certPath = X509Utilities.buildCertPath(certChain)
    // The key is the SHA-256 of the encoded cert path, so the same chain in the same order always
    // reuses one row.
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

/**
 * The network map's parameters, parameters updates and signed network maps in its database.
 */
class PersistentNetworkMapStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : NetworkMapStorage, ENMLoggable {
    override fun getNetworkMaps(): NetworkMaps {
        opsLogger.debug(PersistentNetworkMapStorageGetNetworkMapsLogMessage)
        return database.transaction(PersistentNetworkMapStorageGetNetworkMapsStatement)
    }

    override fun getLatestNetworkParameters(): NetworkParametersEntity? {
        opsLogger.debug(PersistentNetworkMapStorageGetLatestNetworkParametersLogMessage)
        return database.transaction(PersistentNetworkMapStorageGetLatestNetworkParametersStatement)
    }

    override fun getLatestSignedNetworkParameters(): NetworkParametersEntity? {
        opsLogger.debug(PersistentNetworkMapStorageGetLatestSignedNetworkParametersLogMessage)
        return database.transaction(PersistentNetworkMapStorageGetLatestSignedNetworkParametersStatement)
    }

    /**
     * Goes through getNetworkMaps, so each read opens its own transaction. It is null when no
     * public map has been stored.
     */
    override val currentNetworkParameters: NetworkParametersEntity? get() = getNetworkMaps().publicNetworkMap?.networkParameters

    override fun getCurrentParametersUpdate(): ParametersUpdateEntity? =
            database.transaction(PersistentNetworkMapStorageGetCurrentParametersUpdateStatement)

    override fun getSignedNetworkParameters(hash: SecureHash): SignedDataWithCert<NetworkParameters>? {
        opsLogger.debug(PersistentNetworkMapStorageGetSignedNetworkParametersLogMessage(hash))
        return database.transaction(PersistentNetworkMapStorageGetSignedNetworkParametersStatement(hash))
    }

    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) {
        // verified() checks the signature before any transaction, so a bad map throws before
        // anything is written.
        val networkMap = signedNetworkMap.verified()
        database.transaction(PersistentNetworkMapStorageSaveNewNetworkMapStatement(networkMap, networkId, signedNetworkMap))
        // A public map on the parameters of an update at its flag day applies that update.
        if (networkId == null) {
            // Acts only when the current update is at FLAG_DAY and its parameters hash string
            // equals the new map's hash. switchFlagDay runs in a separate transaction after the
            // map's transaction returns.
            getCurrentParametersUpdate()?.takeIf { it.status == UpdateStatus.FLAG_DAY && it.networkParameters.hash == networkMap.networkParameterHash.toString() }
                    ?.let { switchFlagDay(it.id) }
        }
        auditLogger.info("Saved the network map of ${networkId ?: "the public network"} with parameters ${networkMap.networkParameterHash}")
    }

    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NetworkParametersEntity {
        // Unsigned parameters are stored directly with the extension function inside a single
        // transaction.
        val entity = if (signature == null) {
            database.transaction { persistNetworkParameters(networkParameters, null) }
        } else {
            database.transaction(PersistentNetworkMapStorageSaveNetworkParametersStatement(networkParameters, signature))
        }
        auditLogger.info("Saved network parameters ${entity.hash}, signed: ${entity.isSigned()}")
        return entity
    }

    override fun saveInitialNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert): NetworkParametersEntity =
            database.transaction(PersistentNetworkMapStorageSaveInitialNetworkParametersStatement(networkParameters, signature))

    override fun saveNewParametersUpdate(networkParameters: NetworkParameters, description: String, updateDeadline: Instant): ParametersUpdateEntity {
        return database.transaction {
            // The check runs in the same transaction that then stores the parameters and the
            // update, and it throws IllegalStateException when an update is already current.
            check(PersistentNetworkMapStorageGetCurrentParametersUpdateStatement(this) == null) { "There is a parameters update in progress already" }
            // The parameters are stored unsigned. If they already exist, their signature,
            // certificate and chain become null.
            val parameters = persistNetworkParameters(networkParameters, null)
            session.merge(ParametersUpdateEntity(networkParameters = parameters, description = description, updateDeadline = updateDeadline)) as ParametersUpdateEntity
        }.also { auditLogger.info("Announced the parameters update ${it.id} to ${it.networkParameters.hash}") }
    }

    override fun setParametersUpdateStatus(update: ParametersUpdateEntity, newStatus: UpdateStatus) {
        database.transaction(PersistentNetworkMapStorageSetParametersUpdateStatusStatement(update, newStatus))
        auditLogger.info("Parameters update ${update.id} is now $newStatus")
    }

    override fun switchFlagDay(updateId: Long) {
        database.transaction {
            // A missing id throws IllegalArgumentException, and an update not at FLAG_DAY throws
            // IllegalStateException. Only then is a copy with status APPLIED merged.
            val update = requireNotNull(session.find(ParametersUpdateEntity::class.java, updateId)) { "No parameters update $updateId" }
            check(update.status == UpdateStatus.FLAG_DAY) { "Parameters update $updateId is ${update.status}, not at its flag day" }
            session.merge(update.copy(status = UpdateStatus.APPLIED))
        }
        auditLogger.info("Parameters update $updateId is applied")
    }

    /**
     * Returns only node infos whose isCurrent is true, and an empty list when there are none.
     */
    override fun getActiveNodeInfos(): List<NodeInfoEntity> = database.transaction {
        session.createQuery("from ${NodeInfoEntity::class.java.name} n where n.isCurrent = :current", NodeInfoEntity::class.java)
                .setParameter("current", true)
                .resultList
    }
}
