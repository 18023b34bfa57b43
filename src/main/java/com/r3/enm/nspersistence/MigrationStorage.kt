package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.migration.MigrationType

/**
 * The schema version of each service's database; the row of a type must exist.
 */
interface MigrationStorage {
    /**
     * Null when the row of this type holds no version.
     */
    fun getMigrationVersion(type: MigrationType): String?
    fun setMigrationVersion(type: MigrationType, version: String)
}
