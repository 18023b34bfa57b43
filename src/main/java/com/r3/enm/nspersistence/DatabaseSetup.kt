/*
 * Opens the network map database. Also holds the shared query for the newest signing request of a
 * legal name, which the signing and revocation request storages call inside a transaction they
 * already have open.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.sylarel.core.identity.CordaX500Name
import java.util.Properties

/**
 * Opens the network map's database.
 */
fun configureNetworkMapDatabase(dataSourceProperties: Properties, databaseConfig: RuntimeENMDBConfig, ctx: LoggingContext): CordaPersistence {
    ctx.ops.info("Opening the network map database at ${databaseConfig.jdbcUrl}")
    // Only the network map schema's entities are registered here. The connection settings come
    // from dataSourceProperties, while databaseConfig only supplies the URL for the log line.
    return CordaPersistence(dataSourceProperties, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1))
}

/**
 * The newest certificate signing request for this legal name.
 */
fun DatabaseTransaction.findRequest(legalName: CordaX500Name): CertificateSigningRequestEntity? =
        session.createQuery("from ${CertificateSigningRequestEntity::class.java.name} r where r.legalName = :legalName order by r.createdAt desc", CertificateSigningRequestEntity::class.java)
                .setParameter("legalName", legalName.toString())
                .setMaxResults(1)
                .resultList
                .firstOrNull()
