/*
 * Runs the revocation protocol as a Netty socket server on the given port, handing decoded
 * messages to a RevocationProtocolServerDispatcher built over the CRL storage and the CRR
 * workflow.
 */
package com.r3.enm.services.identitymanager.protocol.revocation

import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.servicesapi.revocation.RevocationProtocol

/**
 * The decoder maps a received ordinal to the RevocationProtocol entry at that index, which reads
 * the message from the buffer; an out-of-range ordinal throws.
 */
class RevocationSocketServer(
        port: Int,
        crlStorage: CertificateRevocationListStorage,
        crrWorkflow: CrrWorkflow,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyServer(
        port,
        RevocationProtocolServerDispatcher(crlStorage, crrWorkflow, ctx),
        { ordinal, buf -> RevocationProtocol.values()[ordinal].fromStream(buf) },
        NSNettyLogWrapper(ctx,"Revocation Server"),
        config
), ENMLoggable
