package com.r3.enm.nspersistence.networkmap

import com.r3.enm.nspersistence.MAX_BINARY_COLUMN_LENGTH
import com.r3.enm.nspersistence.SignedNodeInfoConverter
import net.sylarel.nodeapi.internal.SignedNodeInfo
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * A node info waiting for the identity manager to tell which network it belongs to.
 */
@Entity
@Table(name = "node_info_staging")
data class NodeInfoStagingEntity(
        @Id
        @Column(name = "node_info_hash", length = 64)
        val nodeInfoHash: String,

        @Column(name = "signed_node_info", length = MAX_BINARY_COLUMN_LENGTH, nullable = false)
        @Convert(converter = SignedNodeInfoConverter::class)
        val signedNodeInfo: SignedNodeInfo
)
