package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

/**
 * Server for network map service requests
 */
class NetworkMapSocketServer(port: Int,
                             networkMapStorage: NetworkMapStorage,
                             nodeInfoRetriever: NodeInfoRetriever,
                             networkParametersRetriever: NetworkParametersRetriever,
                             networkMapBuilder: NetworkMapBuilder,
                             ctx: LoggingContext,
                             override val config: SocketConfig
) : NSNettyServer(
        port,
        NetworkMapProtocolServerDispatcher(networkMapStorage, nodeInfoRetriever, networkParametersRetriever, networkMapBuilder, ctx),
        { _orderNumber, byteBuf -> NetworkMapProtocol.values()[_orderNumber].fromStream(byteBuf) },
        NSNettyLogWrapper(ctx, "NetMap Server"),
        config)
