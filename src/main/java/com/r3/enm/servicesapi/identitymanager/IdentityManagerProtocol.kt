/*
 * Lists the message types of the identity manager socket protocol, each paired with a function
 * that builds that message from a Netty ByteBuf. Most constants decode the buffer through the
 * message class's fromStream. Requests and their responses sit side by side, so code holding a
 * constant can decode an incoming frame without knowing the message class.
 */
package com.r3.enm.servicesapi.identitymanager

import com.r3.enm.core.sockets.NSSocketMessage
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

import io.netty.buffer.ByteBuf

enum class IdentityManagerProtocol (val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    NEW_PRIVATE_NETWORK({ NewPrivateNetworkMessage.fromStream(it) }),
    NEW_PRIVATE_NETWORK_RESPONSE({ NewPrivateNetworkResponse.fromStream(it) }),
    RETRIEVE_PRIVATE_NETWORK_MAPPING({ RetrievePrivateNetworkMappingMessage.fromStream(it) }),
    RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE({ RetrievePrivateNetworkMappingResponse.fromStream(it) }),
    ADD_NODE_TO_PRIVATE_NETWORK({ AddNodeToPrivateNetworkMessage.fromStream(it) }),
    ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE({ AddNodeToPrivateNetworkResponse.fromStream(it) }),
    /**
     * The retrieval request has no fields to read: the buffer is ignored and a new empty message
     * is built.
     */
    APPROVED_CERTIFICATE_SIGNING_REQUESTS({ ApprovedCertificateSigningRequestsRetrievalMessage() }),
    APPROVED_CERTIFICATE_SIGNING_REQUESTS_RESPONSE({ ApprovedCertificateSigningRequestsResponse.fromStream(it) }),
    CERTIFICATE_SUBMISSION({ CertificateSubmissionMessage.fromStream(it) }),
    CERTIFICATE_SUBMISSION_RESPONSE({ CertificateSubmissionResponse.fromStream(it) }),
    /**
     * The ping request is built the same way, ignoring the buffer, while its response is decoded.
     */
    PING({ DoormanPingMessage() }),
    PING_RESPONSE( {DoormanPingResponse.fromStream(it) })
}
