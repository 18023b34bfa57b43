/*
 * Declares the network map service's shell commands. View commands return parameters, notaries,
 * participant names and pending node infos. Run commands change stored state or start interactive
 * tools. The annotations on the command methods mark each one as a view or run command and hold
 * the help text and usage example shown to the operator. serviceName gives the label the shared
 * management shell uses for this service, and NetworkMapShellCommandsImpl implements the other
 * members against the storage and helper objects.
 */
package com.r3.enm.services.networkmap.shell

import com.r3.corda.networkmanage.common.shell.Description
import com.r3.corda.networkmanage.common.shell.NetworkManagementShellCommands
import com.r3.corda.networkmanage.common.shell.RunCommand
import com.r3.corda.networkmanage.common.shell.ViewCommand

import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.node.NodeInfo
import net.sylarel.core.node.NotaryInfo

interface NetworkMapShellCommands : NetworkManagementShellCommands {
    /**
     * Fixed label inherited by the implementation, which does not override it.
     */
    override fun serviceName(): String = "NetworkMap"

    @ViewCommand
    @Description (
            description = "View the network parameters currently in use",
            example = "view networkParameters"
    )
    /**
     * Nullable: the implementation returns null when storage holds no current parameters.
     */
    fun networkParameters(): NetworkParameters?

    @ViewCommand
    @Description (
            description = "View the current pending network parameter update (if exists)",
            example = "view networkParametersUpdate"
    )
    /**
     * Null when no update is pending; otherwise a two-entry map whose keys are display labels.
     */
    fun networkParametersUpdate(): Map<String, Any>?

    @ViewCommand
    @Description (
            description = "View basic information about the currently notaries on the network",
            example = "view notaries"
    )
    /**
     * Never null; the implementation returns an empty list when no parameters are in use.
     */
    fun notaries(): List<NotaryInfo>

    @ViewCommand
    @Description (
            description = "View all nodes currently within the public network",
            example = "view publicNetworkParticipants"
    )
    fun publicNetworkParticipants(): List<CordaX500Name>

    @ViewCommand
    @Description (
            description = "View the participants of all private networks",
            example = "view privateNetworkParticipants"
    )
    /**
     * Keyed by private network map key, each value listing the participant names of that network.
     */
    fun privateNetworkParticipants(): Map<String, List<CordaX500Name>>

    @ViewCommand
    @Description(
            description = "View all node infos with a publish request in staging",
            example = "view nodeInfosInStaging"
    )
    fun nodeInfosInStaging(): List<NodeInfo>

    @ViewCommand
    @Description(
            description = "View all node infos with a quarantined publish request",
            example = "view quarantinedNodeInfos"
    )
    fun quarantinedNodeInfos(): List<QuarantinedNodeInfo>

    @RunCommand
    @Description(
            description = "Remove a node info from the quarantine table",
            example = "run purgeQuarantinedNodeInfo nodeInfoHash: FA84768F995E50BB61219A139B970560C9231035BC4F5D073AF4E38A4DDC3D58"
    )
    /**
     * The hash arrives as shell text and is parsed into a hash object by the implementation before
     * deletion.
     */
    fun purgeQuarantinedNodeInfo(nodeInfoHash: String)

    @RunCommand
    @Description(
            description = "Interactive command for managing private networks",
            example = "run privateNetworkManager"
    )
    /**
     * Hands control to an interactive menu instead of returning a value to render.
     */
    fun privateNetworkManager()

    @RunCommand
    @Description(
            description = "Test connections to the configured ENM services",
            example = "run clientHealthCheck"
    )
    fun clientHealthCheck()
}
