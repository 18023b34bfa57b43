/*
 * Keeps node infos in the network map's database in three tables: published, staging for ones
 * awaiting a network, and quarantine. Most reads and the publish step are statement objects run by
 * database.transaction. Moves out of staging delete the staged row and write the new one in a
 * single transaction, so the two changes commit together. Publishing clears the current flag on
 * the legal name's older node infos. Audit lines are written only after the transaction returns.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoStagingEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.nspersistence.networkmap.PrivateNetworkEntity
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.nodeapi.internal.NodeInfoAndSigned
import net.sylarel.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey
import java.util.UUID

/**
 * The node infos in the network map's database.
 */
class PersistentNodeInfoStorage(private val database: CordaPersistence, override val ctx: LoggingContext) : NodeInfoStorage, ENMLoggable {
    override fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo? {
        opsLogger.debug(PersistentNodeInfoStorageGetNodeInfoLogMessage(nodeInfoHash))
        return database.transaction(PersistentNodeInfoStorageGetNodeInfoStatement(nodeInfoHash))
    }

    /**
     * Gives false for an unknown hash and for a published node info that has been superseded.
     */
    override fun isCurrentNodeInfo(nodeInfoHash: SecureHash): Boolean =
            database.transaction { session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())?.isCurrent == true }

    override fun getNodeInfoFromStaging(nodeInfoHash: SecureHash): SignedNodeInfo? {
        opsLogger.debug(PersistentNodeInfoStorageGetNodeInfoFromStagingLogMessage(nodeInfoHash))
        return database.transaction(PersistentNodeInfoStorageGetNodeInfoFromStagingStatement(nodeInfoHash))
    }

    override fun getNodeInfoFromQuarantine(nodeInfoHash: SecureHash): NodeInfoQuarantineEntity? =
            database.transaction(PersistentNodeInfoStorageGetNodeInfoFromQuarantineStatement(nodeInfoHash))

    override fun getNodeInfosFromStaging(): List<SignedNodeInfo> = database.transaction(PersistentNodeInfoStorageGetNodeInfosFromStagingStatement)

    override val nodeInfosFromQuarantine: List<NodeInfoQuarantineEntity> get() = database.transaction(PersistentNodeInfoStorageGetNodeInfosFromQuarantineStatement)

    override fun getPrivateNetworkMapping(nodeInfoHash: SecureHash): UUID? =
            database.transaction(PersistentNodeInfoStorageGetPrivateNetworkMappingStatement(nodeInfoHash))

    override fun putNodeInfo(nodeInfoAndSigned: NodeInfoAndSigned, privateNetworkId: UUID?) {
        // The signed node info is verified when the statement is constructed, before the
        // transaction opens.
        database.transaction(PersistentNodeInfoStoragePutNodeInfoStatement(this, nodeInfoAndSigned.signed, privateNetworkId))
        auditLogger.info("Published node info ${nodeInfoAndSigned.signed.raw.hash} in ${privateNetworkId ?: "the public network"}")
    }

    override fun putNodeInfoToStaging(nodeInfoAndSigned: NodeInfoAndSigned) {
        database.transaction {
            // Keyed by the hash of the raw node info; merge makes staging the same node info again
            // overwrite its row.
            session.merge(NodeInfoStagingEntity(nodeInfoAndSigned.signed.raw.hash.toString(), nodeInfoAndSigned.signed))
        }
    }

    override fun putNodeInfoToQuarantine(nodeInfoHash: SecureHash, reason: String) {
        database.transaction {
            // The delete from staging and the quarantine write share this transaction, so after
            // commit the node info is only in quarantine.
            val staged = takeFromStaging(nodeInfoHash)
            session.merge(NodeInfoQuarantineEntity(nodeInfoHash.toString(), staged.signedNodeInfo, reason))
        }
        auditLogger.info("Quarantined node info $nodeInfoHash: $reason")
    }

    override fun publishNodeInfoFromStaging(nodeInfoHash: SecureHash, privateNetworkId: UUID?) {
        database.transaction {
            // Invokes the statement on this same transaction, so the delete from staging and the
            // publish commit together. this@ names the storage because this here is the
            // transaction.
            PersistentNodeInfoStoragePutNodeInfoStatement(this@PersistentNodeInfoStorage, takeFromStaging(nodeInfoHash).signedNodeInfo, privateNetworkId)(this)
        }
        auditLogger.info("Published node info $nodeInfoHash from staging in ${privateNetworkId ?: "the public network"}")
    }

    /**
     * Deletes the staged row and returns it; a hash that is not staged throws
     * IllegalArgumentException.
     */
    private fun DatabaseTransaction.takeFromStaging(nodeInfoHash: SecureHash): NodeInfoStagingEntity {
        val staged = requireNotNull(session.find(NodeInfoStagingEntity::class.java, nodeInfoHash.toString())) { "Node info $nodeInfoHash is not in staging." }
        session.delete(staged)
        return staged
    }

    override fun deleteQuarantinedNodeInfo(nodeInfoHash: SecureHash) {
        database.transaction(PersistentNodeInfoStorageDeleteQuarantinedNodeInfoStatement(nodeInfoHash))
        auditLogger.info("Deleted quarantined node info $nodeInfoHash")
    }

    override fun addNodeToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?) {
        // Runs in its own transaction, separate from the write below, and takes the first current
        // node info of the name.
        val current = database.transaction {
            session.createQuery("from ${NodeInfoEntity::class.java.name} n where n.legalName = :legalName and n.isCurrent = :current", NodeInfoEntity::class.java)
                    .setParameter("legalName", identity.toString())
                    .setParameter("current", true)
                    .resultList
                    .firstOrNull()
        }
        requireNotNull(current) { "No node info is published for $identity." }
        // A private network goes through the statement with the node info's hash; the public
        // network is a merged copy with no private network.
        if (privateNetworkId != null) {
            database.transaction(PersistentNodeInfoStorageAddNodeToPrivateNetworkStatement(this, SecureHash.parse(current.nodeInfoHash), privateNetworkId))
        } else {
            database.transaction { session.merge(current.copy(privateNetwork = null)) }
        }
        auditLogger.info("Node $identity is now in ${privateNetworkId ?: "the public network"}")
    }

    override fun getAcceptedParametersUpdate(nodeInfoHash: SecureHash): ParametersUpdateEntity? =
            database.transaction(PersistentNodeInfoStorageGetAcceptedParametersUpdateStatement(nodeInfoHash))

    /**
     * Marks the current node info of the identity with [publicKey] as accepting the pending update to [acceptedParametersHash].
     */
    override fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash) {
        database.transaction {
            val update = PersistentNetworkMapStorageGetCurrentParametersUpdateStatement(this)
            // Only the current update, and only when its parameters hash equals the given one, can
            // be accepted. With no update the check compares null to a string and fails.
            require(update?.networkParameters?.hash == acceptedParametersHash.toString()) { "No pending parameters update to $acceptedParametersHash" }
            // Loads every current node info and verifies each in turn until one has a legal
            // identity owned by publicKey, so cost grows with the number of published nodes.
            val nodeInfo = session.createQuery("from ${NodeInfoEntity::class.java.name} n where n.isCurrent = :current", NodeInfoEntity::class.java)
                    .setParameter("current", true)
                    .resultList
                    .firstOrNull { entity -> entity.signedNodeInfo.verified().legalIdentities.any { it.owningKey == publicKey } }
            // Links the matched node info to the update; a key matching no current node info
            // throws IllegalArgumentException.
            session.merge(requireNotNull(nodeInfo) { "No current node info has this key" }.copy(acceptedParametersUpdate = update))
        }
        auditLogger.info("A node accepted the parameters update to $acceptedParametersHash")
    }
}

/**
 * Publishes a node info as the current one of its legal name, in a private network or the public
 * one; publishing it again changes only its network.
 */
class PersistentNodeInfoStoragePutNodeInfoStatement(private val storage: PersistentNodeInfoStorage,
                                                    private val signedNodeInfo: SignedNodeInfo,
                                                    private val privateNetworkId: UUID?) : (DatabaseTransaction) -> Unit {
    /**
     * Verified once at construction, so an invalid signature throws before invoke runs.
     */
    val nodeInfo = signedNodeInfo.verified()

    override fun invoke(transaction: DatabaseTransaction) {
        val session = transaction.session
        val hash = signedNodeInfo.raw.hash.toString()
        val privateNetwork = privateNetworkId?.let {
            requireNotNull(session.find(PrivateNetworkEntity::class.java, it.toString().uppercase())) { "Private network with ID $it does not exist." }
        }
        val existing = session.find(NodeInfoEntity::class.java, hash)
        // A node info already stored under this hash is only marked current and given the new
        // network; the name's other node infos keep their flags.
        if (existing != null) {
            storage.opsLogger.debug(PersistentNodeInfoStoragePutNodeInfoRepublishLogMessage(this))
            session.merge(existing.copy(privateNetwork = privateNetwork, isCurrent = true))
            return
        }
        // Uses the first legal identity's name. The bulk update sets isCurrent to false on every
        // existing node info of that name before persisting the new one, so a node's older node
        // info stays stored but no longer current.
        val legalName = nodeInfo.legalIdentities.first().name.toString()
        session.createQuery("update ${NodeInfoEntity::class.java.name} n set n.isCurrent = :notCurrent where n.legalName = :legalName")
                .setParameter("notCurrent", false)
                .setParameter("legalName", legalName)
                .executeUpdate()
        session.persist(NodeInfoEntity(hash, legalName, signedNodeInfo, privateNetwork))
    }
}

/**
 * Builds the log line for a node info moved into a private network.
 */
class PersistentNodeInfoStorageAddNodeToPrivateNetworkLogMessage(private val privateNetworkEntity: PrivateNetworkEntity) : () -> String {
    /**
     * Formats the name and id of the private network the node info was moved into.
     */
    override fun invoke(): String = "Node info moved to private network ${privateNetworkEntity.name} (${privateNetworkEntity.id})"
}
