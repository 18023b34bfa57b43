package com.r3.enm.servicesclients.identitymanager

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.corewrapper.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse

import io.netty.channel.ChannelHandler

/**
 * The client dispatcher for the ENM Identity Manager Socket Protocol [IdentityManagerProtocol]
 */
@ChannelHandler.Sharable
internal class IdentityManagerProtocolClientDispatcher(override val ctx : LoggingContext) :
    AbstractNSNettyClientDispatcher<NSSocketMessage<IdentityManagerProtocol>>(
        "Identity Manager client dispatcher", NSNettyLogWrapper(ctx, "IM Client"),

        NewPrivateNetworkMessage::class.java,
        NewPrivateNetworkResponse::class.java,
        RetrievePrivateNetworkMappingMessage::class.java,
        RetrievePrivateNetworkMappingResponse::class.java,
        AddNodeToPrivateNetworkMessage::class.java,
        AddNodeToPrivateNetworkResponse::class.java,
        ApprovedCertificateSigningRequestsResponse::class.java,
        CertificateSubmissionResponse::class.java,
        DoormanPingResponse::class.java), ENMLoggable {}
