/*
 * Records an announced change of network parameters: a required link to the parameters row, a
 * description, a deadline, and a status stored by its enum name that starts at NEW. The
 * persistence provider generates the id, so 0 stands for a row not yet saved.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.network.ParametersUpdate
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * An announced change of the network parameters, and how far it has come.
 */
@Entity
@Table(name = "parameters_update")
data class ParametersUpdateEntity(
        @Id
        @GeneratedValue
        @Column(name = "id")
        val id: Long = 0,

        @ManyToOne(optional = false)
        @JoinColumn(name = "network_parameters_hash")
        val networkParameters: NetworkParametersEntity,

        @Column(name = "description", nullable = false)
        val description: String,

        @Column(name = "update_deadline", nullable = false)
        val updateDeadline: Instant,

        @Column(name = "status", length = 16, nullable = false)
        @Enumerated(EnumType.STRING)
        val status: UpdateStatus = UpdateStatus.NEW
) {
    /**
     * Parses the linked row's hash text back into a SecureHash, so an ill-formed stored hash
     * throws here.
     */
    fun toParametersUpdate(): ParametersUpdate = ParametersUpdate(SecureHash.parse(networkParameters.hash), description, updateDeadline)
}
