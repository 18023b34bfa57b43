/*
 * Stores one version string per migration type in a row keyed by the type's name, with each read
 * or write in its own database transaction.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.nspersistence.MigrationEntity
import com.r3.enm.nspersistence.MigrationStorage
import com.r3.enm.nspersistence.migration.MigrationType

class PersistentMigrationStorage(
        private val database: CordaPersistence
) : MigrationStorage {
    override fun getMigrationVersion(type: MigrationType): String? {
        return database.transaction {
            session.find(MigrationEntity::class.java, type.name).version
        }
    }

    override fun setMigrationVersion(type: MigrationType, version: String) {
        database.transaction {
            val migrationEntity = session.find(MigrationEntity::class.java, type.name)
            // Merges a copy with only the version changed, so the row's other fields keep their
            // stored values.
            session.merge(migrationEntity.copy(version = version))
        }
    }
}
