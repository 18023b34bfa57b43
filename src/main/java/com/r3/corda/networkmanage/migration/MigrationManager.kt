/*
 * Compares the schema version stored for one MigrationType with SCHEMA_VERSION when a service
 * starts. validate first makes sure a migration row exists for the type, then reads its version
 * through PersistentMigrationStorage. It then picks one of four outcomes: stamp a new database,
 * accept a match, warn and go on when ignoreMigration is set, or throw.
 */
package com.r3.corda.networkmanage.migration

import com.r3.corda.networkmanage.common.utils.NetworkServicesErrorWithCode
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.DbValidateExitFlags
import com.r3.enm.nspersistence.MigrationEntity
import com.r3.enm.nspersistence.impl.PersistentMigrationStorage
import com.r3.enm.nspersistence.migration.MigrationType

/**
 * Checks that a service's database has the schema version this build writes. A new database is
 * stamped with it; a database of another version stops the service unless told to ignore it.
 */
class MigrationManager(private val type: MigrationType, private val database: CordaPersistence, override val ctx: LoggingContext) : ENMLoggable {
    companion object {
        const val SCHEMA_VERSION = "1"
    }

    private val storage = PersistentMigrationStorage(database)

    fun validate(ignoreMigration: Boolean) {
        database.transaction {
            // A missing row is created in its own transaction with a null version, keyed by the
            // type's name, so a fresh database reaches the null branch below.
            if (session.find(MigrationEntity::class.java, type.name) == null) session.save(MigrationEntity(type.name, null))
        }
        val version = storage.getMigrationVersion(type)
        when {
            // This branch also applies when a row exists but holds no version.
            version == null -> {
                storage.setMigrationVersion(type, SCHEMA_VERSION)
                opsLogger.info("New $type database set to schema version $SCHEMA_VERSION")
            }
            version == SCHEMA_VERSION -> opsLogger.info("$type database is at schema version $version")
            ignoreMigration -> opsLogger.warn("$type database is at schema version $version, not $SCHEMA_VERSION; going on as asked")
            else -> {
                val flag = DbValidateExitFlags.OutstandingMigrations
                // The thrown error carries the ordinal of OutstandingMigrations as its code.
                throw NetworkServicesErrorWithCode(flag.msg("The $type database is at schema version $version, but this version needs $SCHEMA_VERSION"), flag.ordinal)
            }
        }
    }
}
