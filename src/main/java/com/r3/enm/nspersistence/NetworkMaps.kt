package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.networkmap.NetworkMapEntity

/**
 * The signed public network map, and the private ones by lower-case network id.
 */
data class NetworkMaps(val publicNetworkMap: NetworkMapEntity?, val privateNetworkMap: Map<String, NetworkMapEntity>)
