/*
 * Stores a private network as a row of the private_network_global table and turns that row into
 * the PrivateNetwork model.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.corda.networkmanage.api.model.PrivateNetwork
import java.io.Serializable
import java.util.UUID
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "private_network_global")
data class PrivateNetworkGlobalEntity(
        @Id
        @Column(name = "id", length = 64)
        val id: String,

        @Column(name = "name", length = 255, nullable = false)
        val name: String,

        @Column(name = "allow_auto_enrolment", nullable = false)
        val allowAutoEnrolment: Boolean = false
) : Serializable {

    /**
     * The stored id is parsed back with UUID.fromString, so an id that is not in UUID text form
     * throws IllegalArgumentException here instead of giving a network.
     */
    fun toPrivateNetwork(): PrivateNetwork = PrivateNetwork(
            uuid = UUID.fromString(id),
            name = name,
            allowAutoEnrollment = allowAutoEnrolment
    )
}
