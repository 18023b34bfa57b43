package com.r3.enm.nspersistence.networkmap

import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import com.r3.enm.nspersistence.SignedNodeInfoConverter
import net.sylarel.nodeapi.internal.SignedNodeInfo
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A published node info; only the newest one of a legal name is current.
 */
@Entity
@Table(name = "node_info")
data class NodeInfoEntity(
        @Id
        @Column(name = "node_info_hash", length = 64)
        val nodeInfoHash: String,

        @Column(name = "legal_name", nullable = false)
        val legalName: String,

        @Column(name = "signed_node_info", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = SignedNodeInfoConverter::class)
        val signedNodeInfo: SignedNodeInfo,

        @ManyToOne
        @JoinColumn(name = "private_network_id")
        val privateNetwork: PrivateNetworkEntity?,

        @ManyToOne
        @JoinColumn(name = "accepted_parameters_update_id")
        val acceptedParametersUpdate: ParametersUpdateEntity? = null,

        @Column(name = "is_current", nullable = false)
        val isCurrent: Boolean = true,

        @Column(name = "published_at", nullable = false)
        val publishedAt: Instant = Instant.now()
)
