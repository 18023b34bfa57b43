package com.r3.enm.nspersistence

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * The schema version of one migration type, keyed by the type's name.
 */
@Entity
@Table(name = "migration")
data class MigrationEntity(
        @Id
        @Column(name = "type", length = 64)
        val type: String,

        @Column(name = "version", length = 64)
        val version: String?
)
