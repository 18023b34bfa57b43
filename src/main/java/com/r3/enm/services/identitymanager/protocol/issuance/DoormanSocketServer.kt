/*
 * Runs the identity manager protocol as a Netty socket server on the given port, passing decoded
 * messages to a dispatcher that works over the private network map storage and the CSR workflow.
 */
package com.r3.enm.services.identitymanager.protocol.issuance

import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.PrivateNetworkMapGlobalStorage
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol

/**
 * The decoder lambda picks the IdentityManagerProtocol entry at the received ordinal and lets it
 * read the message from the buffer; an ordinal outside the enum's range throws.
 */
class DoormanSocketServer(
        port: Int,
        privateNetworkMapStorage: PrivateNetworkMapGlobalStorage,
        csrWorkflow: CsrWorkflow,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyServer(
        port,
        DoormanProtocolServerDispatcher(privateNetworkMapStorage, csrWorkflow, ctx),
        {ordinal, buf -> IdentityManagerProtocol.values()[ordinal].fromStream(buf)},
        NSNettyLogWrapper(ctx, "IMServer"),
        config
), ENMLoggable
