/*
 * Fetches the latest unsigned network parameters from the remote repository and signs and persists
 * them through NetworkParametersSigner. An interactive run shows the parameters and asks for
 * confirmation through a Menu before signing, while a headless run signs at once. The headLess
 * flag chooses the path, sets whether the repository retries, and is passed on to the signer.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.NetworkParametersSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.shared.Menu
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

internal class NetworkParametersSigningTask private constructor(
        signer: Signer,
        private val networkMapService: RuntimeRemoteENMServiceConfig,
        override val ctx: LoggingContext): SigningTask(signer, ctx) {

    companion object {
        fun make(signer: Signer, networkMapService: RuntimeRemoteENMServiceConfig, ctx: LoggingContext): NetworkParametersSigningTask {
            return NetworkParametersSigningTask(signer, networkMapService, ctx.subContext("NetworkParametersSigningTask"))
        }
    }

    override fun run(renderer: Renderer) {
        run(renderer, headLess = false)
    }

    override fun runHeadless(renderer: Renderer) {
        run(renderer, headLess = true)
    }

    private fun run(renderer: Renderer, headLess: Boolean) {
        renderer.printLine("Fetching network parameters data from network map service")
        // retryOnFailure is the inverse of headLess, so interactive runs retry and headless runs
        // do not.
        RemoteNetworkMapRepository(networkMapService, context = ctx, retryOnFailure = !headLess).use { networkMapRepository ->
            val latestUnsignedNetworkParameters = networkMapRepository.getLatestUnsignedNetworkParameters()
            if (latestUnsignedNetworkParameters != null) {
                // Only interactive runs ask first, so a headless run signs whatever unsigned
                // parameters the repository returns.
                if (!headLess) {
                    displayConfirmationMenu(renderer, latestUnsignedNetworkParameters, networkMapRepository, headLess)
                } else {
                    sign(latestUnsignedNetworkParameters, networkMapRepository, headLess, renderer)
                }
            } else {
                renderer.printLine("There are no unsigned network parameters to sign")
            }
        }
    }

    private fun displayConfirmationMenu(renderer: Renderer, networkParameters: UnsignedNetworkParametersData, networkMapRepository: RemoteNetworkMapRepository, headLess: Boolean) {
        // A non-null parametersUpdate marks the data as an update, and otherwise it is shown as
        // the initial set.
        renderer.printLine("\nDo you want to sign the following ${if (networkParameters.parametersUpdate != null) "parameter update" else "initial set of parameters" }:")
        renderer.printLine(networkParameters.networkParameters.toString())
        // For an update the update's details are printed; without one, the parameters' hash is
        // printed instead.
        renderer.printLine(networkParameters.parametersUpdate?.toString() ?: "Hash=${networkParameters.hash}")
        // Y is the default and terminating option, so choosing it signs and then leaves the menu,
        // while N exits without signing.
        Menu(renderer)
                .addItem("Y", "Yes", { sign(networkParameters, networkMapRepository, headLess, renderer) }, isDefault = true, isTerminating = true)
                .setExitOption("N", "No")
                .showMenu()
    }

    private fun sign(unsignedParameters: UnsignedNetworkParametersData, networkMapRepository: RemoteNetworkMapRepository, headLess: Boolean, renderer: Renderer) {
        val networkParametersOperations = NetworkParametersSigner(networkMapRepository, signer, ctx)
        renderer.printLine("Signing network map data")
        networkParametersOperations.signAndPersist(unsignedParameters, headLess, renderer)
        renderer.printLine("Successfully signed and persisted network parameters")
    }
}
