/*
 * Groups the entity classes into two mapped schemas at version 1: one for the identity manager's
 * database and one for the network map's. A persistence setup registers one of these schemas, as
 * configureNetworkMapDatabase does with NetworkMapSchemaV1. An entity that a storage class stores
 * therefore belongs in the schema of the database it is written to.
 */
package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.doorman.CertificateRevocationListEntity
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.PrivateNetworkGlobalEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateSigningRequestEntity
import com.r3.enm.nspersistence.networkmap.CertificateChainEntity
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoQuarantineEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoStagingEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.nspersistence.networkmap.PrivateNetworkEntity
import net.sylarel.core.schemas.MappedSchema

/**
 * The entities of each service's database.
 */
object NetworkManagementSchemaServices {
    /**
     * Identity manager entities: signing and revocation requests with their workflow rows,
     * revocation lists and the global private networks. MigrationEntity also appears here, so this
     * database has its own migration table.
     */
    object DoormanSchemaV1 : MappedSchema(DoormanSchemaV1::class.java, 1, listOf(
            CertificateSigningRequestEntity::class.java,
            WorkflowCertificateSigningRequestEntity::class.java,
            CertificateRevocationRequestEntity::class.java,
            WorkflowCertificateRevocationRequestEntity::class.java,
            CertificateRevocationListEntity::class.java,
            PrivateNetworkGlobalEntity::class.java,
            MigrationEntity::class.java))

    /**
     * Network map entities: parameters and their updates, signed maps, certificate chains, node
     * infos in their published, staging and quarantine tables, and private networks. The same
     * MigrationEntity is listed again for this database's own migration table.
     */
    object NetworkMapSchemaV1 : MappedSchema(NetworkMapSchemaV1::class.java, 1, listOf(
            NetworkParametersEntity::class.java,
            ParametersUpdateEntity::class.java,
            NetworkMapEntity::class.java,
            CertificateChainEntity::class.java,
            NodeInfoEntity::class.java,
            NodeInfoStagingEntity::class.java,
            NodeInfoQuarantineEntity::class.java,
            PrivateNetworkEntity::class.java,
            MigrationEntity::class.java))
}
