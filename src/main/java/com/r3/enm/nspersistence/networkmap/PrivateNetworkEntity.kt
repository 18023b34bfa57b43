/*
 * Keeps one private network per id, with a unique name and an auto-enrolment flag that is off by
 * default.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import java.util.UUID
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * A private network of the network map; names are unique.
 */
@Entity
@Table(name = "private_network")
data class PrivateNetworkEntity(
        @Id
        @Column(name = "id", length = 64)
        val id: String,

        @Column(name = "name", length = 255, nullable = false, unique = true)
        val name: String,

        @Column(name = "allow_auto_enrolment", nullable = false)
        val allowAutoEnrolment: Boolean = false
) {
    /**
     * The id must be UUID text, or UUID.fromString throws IllegalArgumentException.
     */
    fun toPrivateNetwork(): PrivateNetwork = PrivateNetwork(UUID.fromString(id), name, allowAutoEnrolment)
}
