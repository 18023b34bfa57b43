/*
 * Sends identity manager requests over a Netty socket client and hands back a promise for each
 * reply. Each public method builds one request message, passes it to the inherited writeAndRead,
 * and casts the returned promise to the response type that request expects. Incoming frames are
 * decoded by indexing IdentityManagerProtocol.values() with the received number and calling
 * fromStream on that entry. The IdentityManagerProtocolClientDispatcher built from ctx then
 * handles the decoded messages. Every cast depends on the server answering each request with its
 * matching response type.
 */
package com.r3.enm.servicesclients.identitymanager

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsRetrievalMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.enm.servicesclients.ping.ENMServiceClient

import java.security.cert.CertPath
import java.util.UUID

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.uncheckedCast

/**
 * The client for the identity manager service
 */
class IdentityManagerServiceClient(remoteHost : String, remotePort : Int, config : SocketConfig, ctx : LoggingContext) :
    NSNettyClient(
        remoteHost,
        remotePort,
        IdentityManagerProtocolClientDispatcher(ctx),
        { it, socket -> IdentityManagerProtocol.values()[it].fromStream(socket) },
        NSNettyLogWrapper(ctx, "IM Client"),
        config), ENMServiceClient<DoormanPingResponse> {

    // Asks the server to create a private network from the given id and name. autoEnrol is passed
    // into the message unchanged.
    fun newPrivateNetwork(networkId: UUID, networkName: String, autoEnrol: Boolean) : NSSocketMessagePromise<NewPrivateNetworkResponse> {
        return writeAndRead(NewPrivateNetworkMessage(networkId, networkName, autoEnrol)).uncheckedCast()
    }

    // Looks up the private network mapping for a public key hash.
    fun getPrivateNetworkMapping(publicKeyHash: SecureHash) : NSSocketMessagePromise<RetrievePrivateNetworkMappingResponse> {
        return writeAndRead(RetrievePrivateNetworkMappingMessage(publicKeyHash)).uncheckedCast()
    }

    // privateNetworkId is nullable and is passed into the message as given.
    fun addNodeToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?): NSSocketMessagePromise<AddNodeToPrivateNetworkResponse> {
        return writeAndRead(AddNodeToPrivateNetworkMessage(identity, privateNetworkId)).uncheckedCast()
    }

    // The retrieval message is built with no arguments, so every call sends the same request.
    fun getApprovedRequests() : NSSocketMessagePromise<ApprovedCertificateSigningRequestsResponse> {
        return writeAndRead(ApprovedCertificateSigningRequestsRetrievalMessage()).uncheckedCast()
    }

    // requestId, the signers string and the certificate path are sent together in one submission
    // message.
    fun submitCertificate(requestId: String, signers: String, certPath: CertPath) : NSSocketMessagePromise<CertificateSubmissionResponse> {
        return writeAndRead(CertificateSubmissionMessage(requestId, signers, certPath)).uncheckedCast()
    }

    // Meets the ENMServiceClient ping contract by sending a DoormanPingMessage built with no
    // arguments.
    override fun pingServer(): NSSocketMessagePromise<DoormanPingResponse> {
        return writeAndRead(DoormanPingMessage()).uncheckedCast()
    }
}
