package com.r3.enm.nspersistence.migration

/**
 * The migration track of each service's database.
 */
enum class MigrationType {
    /**
     * Declaration order sets each constant's ordinal.
     */
    DOORMAN,
    NETWORK_MAP
}
