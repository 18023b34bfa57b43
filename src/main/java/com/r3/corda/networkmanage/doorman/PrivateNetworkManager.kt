/*
 * Runs an interactive console menu for managing private networks in the Network Map database,
 * optionally mirroring each change to a Doorman service first. fromConfig builds the two
 * database-backed storages from one shared persistence instance and creates a Doorman client only
 * when a usable remote config is present. Each write action reads and checks operator input
 * through getStringInput, then calls the Doorman (connect, then a request awaited for up to ten
 * seconds), and writes to local storage only once that succeeds. With no client, changes go
 * straight to the database, and close releases the client when the menu is finished.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.shared.Menu
import com.r3.corda.networkmanage.tools.shell.ShellRenderer
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.configureNetworkMapDatabase
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.sylarel.core.identity.CordaX500Name
import org.hibernate.exception.ConstraintViolationException

/**
 * Holds the two storages, the optional Doorman client and the renderer used for every prompt and
 * message; a null client puts the write actions into database-only mode.
 */
class PrivateNetworkManager(private val privateNetworkStorage: PersistentPrivateNetworkStorage, private val nodeInfoStorage: NodeInfoStorage, private val identityManagerClient: IdentityManagerServiceClient?, private val renderer: Renderer, ctx_: LoggingContext) : ENMLoggable {

    /**
     * Nests this component's logging under the caller's context with its own label.
     */
    override val ctx: LoggingContext = ctx_.subContext("Private Network Manager")

    fun showMenu() {
        // The warning is shown before the menu because, without a client, mappings for nodes whose
        // node info is not yet published can only be rejected, as addNodeToPrivateNetwork shows.
        if (identityManagerClient == null) {
            renderer.printWarning("""
                |
                |*****************************************************************************
                |* No Doorman communication has been configured within the service's config. *
                |* Any changes will only be persisted to the Network Map service's database  *
                |* and may result in reduced private network functionality. See the docs at  *
                |* docs.vendor.example/private-network-map.html for more information.        *
                |*****************************************************************************
                """.trimMargin()
            )
        }

        // Options 1 to 4 dispatch to the private actions below, and exceptions raised inside them
        // go to PrivateNetworkMenuErrorHandler; an InterruptedException ends the menu quietly and
        // returns to the caller.
        try {
            Menu(renderer)
                    .withExceptionHandler(PrivateNetworkMenuErrorHandler(renderer))
                    .addItem("1", "List all private networks", ::listPrivateNetworks)
                    .addItem("2", "Add a new private network", ::newPrivateNetwork)
                    .addItem("3", "Add a node to an existing private network", ::addNodeToPrivateNetwork)
                    .addItem("4", "Move a node from a private network into the public network", ::moveNodeToPublicNetwork)
                    .setExitOption("5", "Exit")
                    .showMenu()
        } catch (e: InterruptedException) {
        }
    }

    /** Closes the Doorman client, whose event loop threads would otherwise keep the process alive. */
    fun close() {
        identityManagerClient?.close()
    }

    private fun listPrivateNetworks() {
        val columnHeaders = listOf("Network ID", "Name", "Allow Auto-Enrolment")
        // Each network becomes one row of three strings in the same order as the headers.
        val rowValues = privateNetworkStorage.getPrivateNetworks().map { privateNetwork -> listOf(privateNetwork.id, privateNetwork.name, privateNetwork.allowAutoEnrolment.toString()) }
        // Checking for no rows avoids printing a table that has headers only.
        if (rowValues.isEmpty()) {
            renderer.printLine("There are no private networks currently.")
        } else {
            renderer.printTable(columnHeaders, rowValues, true)
        }
    }

    private fun newPrivateNetwork() {
        val privateNetworkName = getStringInput("Please enter private network name: ") ?: return
        val allowAutoEnrolment = getBooleanInput("Allow auto-enrolment in new private network? [Y/N]: ") ?: return
        // The ID is generated locally so the same UUID can be sent to the Doorman and then stored
        // in the database.
        val newPrivateNetworkUUID = UUID.randomUUID()
        renderer.printLine("""
                |A new private network will be created with the following credentials:
                |{
                |   networkId = $newPrivateNetworkUUID
                |   name = $privateNetworkName
                |   allowAutoEnrollment = $allowAutoEnrolment
                |}""".trimMargin()
        )

        // Anything other than an explicit Y aborts here, before any remote or local change is
        // made.
        if (getBooleanInput("Please confirm [Y/N]: ") != true) {
            renderer.printLine("New private network creation aborted")
            return
        }

        // The Doorman is updated before the database; if it cannot be reached, times out or
        // rejects the request, the method returns and nothing is stored locally.
        identityManagerClient?.let { if (!addNewPrivateNetwork(it, newPrivateNetworkUUID, privateNetworkName, allowAutoEnrolment)) return }

        try {
            privateNetworkStorage.createPrivateNetwork(newPrivateNetworkUUID, privateNetworkName, allowAutoEnrolment)
        } catch (e: ConstraintViolationException) {
            renderer.printLine("A private network with name [$privateNetworkName] already exists!")
            return
        }
        renderer.printLine("Successfully created new private network")
    }

    private fun addNodeToPrivateNetwork() {
        // A null result means the helper has already printed why the input was rejected, or the
        // read was interrupted.
        val (nodeX500Name: CordaX500Name, privateNetworkUUID: UUID?) = getDesiredNodeNetworkMapping() ?: return

        // Records whether the Doorman already holds the mapping, which decides below whether a
        // missing node info is only a warning or an error.
        var doormanUpdated = false
        if (identityManagerClient != null) {
            if (!updateNetworkMapping(identityManagerClient, nodeX500Name, privateNetworkUUID)) return
            doormanUpdated = true
        }
        try {
            nodeInfoStorage.addNodeToPrivateNetwork(nodeX500Name, privateNetworkUUID)
        } catch (e: IllegalArgumentException) {
            if (doormanUpdated) {
                renderer.printWarning("""The node info for [$nodeX500Name] has not been published. The private network
                                        |mapping will be automatically updated when the node first publishes its node info.""".trimMargin())
            } else {
                renderer.printError("""Failed to add node [$nodeX500Name] to private network [$privateNetworkUUID] as
                                        |the node info has not been published yet. The mapping should first be added in the Doorman. Please
                                        |update your Network Map service configuration to include Doorman communication information. See the
                                        |docs at docs.vendor.example/private-network-map.html for more information.""".trimMargin())
                return
            }
        } catch (e: Exception) {
            renderer.printError("""Unexpected error whilst attempting to add node [$nodeX500Name] to private network
                                    |[$privateNetworkUUID]: ${e.message}${e.cause?.let{". $it"} ?: ""}.""".trimMargin())
            return
        }
        renderer.printLine("Node successfully added to private network")
    }

    private fun moveNodeToPublicNetwork() {
        // Only the name is taken, because the UUID half is always null when moveToPublic is true.
        val (nodeX500Name: CordaX500Name) = getDesiredNodeNetworkMapping(true) ?: return

        var doormanUpdated = false
        if (identityManagerClient != null) {
            if (!updateNetworkMapping(identityManagerClient, nodeX500Name)) return
            doormanUpdated = true
        }
        try {
            // No network ID is passed, matching the public-network move sent to the Doorman above.
            nodeInfoStorage.addNodeToPrivateNetwork(nodeX500Name)
        } catch (e: IllegalArgumentException) {
            if (doormanUpdated) {
                renderer.printWarning("""The node info for [$nodeX500Name] has not been published. The private network
                                        |mapping will be automatically updated when the node first publishes its node info.""".trimMargin())
            } else {
                renderer.printError("""Failed to move node [$nodeX500Name] to the public network as the node info has
                                        |not been published yet. The mapping cannot be updated prior to node info publishing without Doorman
                                        |communication configured. See the docs at docs.vendor.example/private-network-map.html for more
                                        |information.""".trimMargin())
                return
            }
        } catch (e: Exception) {
            renderer.printError("""Unexpected error whilst attempting to move node [$nodeX500Name] to the public
                                        |network: ${e.message}${e.cause?.let{". $it"} ?: ""}.""".trimMargin())
            return
        }
        renderer.printLine("Node successfully added to private network")
    }

    /**
     * Prompts for the target network (skipped when moving to public) and then the node name. It
     * returns null after printing an error for an unknown network or an unparseable X500 name.
     */
    private fun getDesiredNodeNetworkMapping(moveToPublic: Boolean = false): Pair<CordaX500Name, UUID?>? {

        val privateNetworkId: UUID?
        if (!moveToPublic) {
            val privateNetworkUUIDString = getStringInput("Please enter the UUID of the private network: ") ?: return null
            val uuid = UUID.fromString(privateNetworkUUIDString)
            // The network must already exist locally before anything is sent to the Doorman.
            if (privateNetworkStorage.getPrivateNetwork(uuid) == null) {
                renderer.printError("Private network not found with UUID [$privateNetworkUUIDString]")
                return null
            }
            privateNetworkId = uuid
        } else privateNetworkId = null

        // The prompt names the chosen UUID, or "the public network" when privateNetworkId is null.
        val nodeLegalEntityName = getStringInput("Please enter full legal identity (x500 format) of the node to add to ${privateNetworkId ?: "the public network"}: ") ?: return null
        val nodeX500Name = try {
            // Any parsing exception is turned into a printed error and a null result.
            CordaX500Name.parse(nodeLegalEntityName)
        } catch (e: Exception) {
            renderer.printError("The given [$nodeLegalEntityName] node legal identity is not a valid X500 format")
            return null
        }
        return Pair(nodeX500Name, privateNetworkId)
    }

    /**
     * Re-prompts until the input is non-blank and, when possibleValues is given, its upper-cased
     * form is in that set; the returned string keeps the operator's own casing. For example, "y"
     * passes against {Y, N} and is returned as "y". An interrupted read returns null.
     */
    private fun getStringInput(promptString: String, possibleValues: Set<String>? = null): String? {
        try {
            var input: String? = renderer.readInput(promptString)
            while (input.isNullOrBlank() || (possibleValues != null && input!!.toUpperCase() !in possibleValues)) {
                val valueString = possibleValues?.let { " Please enter one of the following: $possibleValues" } ?: "The input cannot be blank"
                renderer.printError("Invalid input. $valueString")
                input = renderer.readInput(promptString)
            }
            return input
        } catch (e: InterruptedException) {
            return null
        }
    }

    private fun getBooleanInput(promptString: String): Boolean? {
        // Upper-casing makes "y" count as yes. An interrupted read gives null, and null == "Y" is
        // false, so this returns false rather than null.
        return getStringInput(promptString, setOf("Y", "N"))?.toUpperCase() == "Y"
    }

    /**
     * Propagates the new network to the Doorman.
     * @return true if it is safe to proceed with database changes
     */
    private fun addNewPrivateNetwork(client: IdentityManagerServiceClient, networkUUID: UUID, networkName: String, autoEnrolment: Boolean): Boolean {
        // Connects first so that an unreachable Doorman is reported before any request is sent.
        if (!successfullyConnected(client)) return false
        val addNetworkResponse: NewPrivateNetworkResponse? = try {
            // Waits at most ten seconds; only a timeout is caught here, and other failures of the
            // future propagate.
            client.newPrivateNetwork(networkUUID, networkName, autoEnrolment).get(10, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            renderer.printError("Timed out waiting for Doorman response")
            return false
        }
        // A null response and one carrying an errorMessage both count as failure, and the caller
        // then leaves the database untouched.
        if (addNetworkResponse == null || addNetworkResponse.errorMessage != null) {
            renderer.printError("Doorman request failed: ${addNetworkResponse?.errorMessage ?: "null response"}")
            return false
        }
        return true
    }

    private fun updateNetworkMapping(client: IdentityManagerServiceClient, nodeIdentity: CordaX500Name, networkId: UUID? = null): Boolean {
        // Each request connects again before sending.
        if (!successfullyConnected(client)) return false
        val updateMappingResponse: AddNodeToPrivateNetworkResponse? = try {
            // networkId stays null when this is called from moveNodeToPublicNetwork.
            client.addNodeToPrivateNetwork(nodeIdentity, networkId).get(10, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            renderer.printError("Timed out waiting for Doorman response")
            return false
        }
        // Uses the same failure rule as addNewPrivateNetwork: no response, or any error message,
        // means false.
        if (updateMappingResponse == null || updateMappingResponse.errorMessage != null) {
            renderer.printError("Doorman request failed: ${updateMappingResponse?.errorMessage ?: "null response"}")
            return false
        }
        return true
    }

    private fun successfullyConnected(client: IdentityManagerServiceClient): Boolean {
        try {
            // Calls connect, then waits up to ten seconds for the connection to be ready.
            client.connect()
            client.waitForConnection().get(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Interruption, a failed connection future and a timeout each become a printed error
            // and false; any other exception is rethrown to the caller.
            when (e) {
                is InterruptedException, is ExecutionException, is TimeoutException -> {
                    renderer.printError("Failed to connect to the Doorman [${e.message}]")
                    return false
                }
                else -> throw e
            }
        }
        return true
    }

    companion object {

        fun fromConfig(config: RuntimeNetworkMapConfig, ctx: LoggingContext): PrivateNetworkManager {

            // Both storages below share this one persistence instance, so they work against the
            // same database.
            val networkMapDatabase: CordaPersistence = configureNetworkMapDatabase(config.database.toDataSourceProperties(), config.database, ctx.subContext("NetMap DB Config"))
            // A NullRuntimeRemoteENMServiceConfig is treated the same as a missing section, giving
            // a null client and database-only mode.
            val doormanClient = config.identityManager?.takeUnless { it is NullRuntimeRemoteENMServiceConfig }?.let { IdentityManagerServiceClient(it.host, it.port, it.nsNetty(), ctx) }
            // ShellRenderer supplies the console input and output for the menu and all prompts.
            return PrivateNetworkManager(PersistentPrivateNetworkStorage(networkMapDatabase, ctx), PersistentNodeInfoStorage(networkMapDatabase, ctx), doormanClient, ShellRenderer, ctx)
        }
    }
}
