/*
 * Fetches the latest unsigned network map data from a remote repository and, when it holds a
 * public network map, signs and persists it through NetworkMapSigner. Both public entry points
 * call one private run, which differs only in whether the repository retries on failure. The
 * repository is opened and closed within each run.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.NetworkMapSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData

internal class NetworkMapSigningTask private constructor(
        signer: Signer,
        private val networkMapService: RuntimeRemoteENMServiceConfig,
        override val ctx: LoggingContext) : SigningTask(signer, ctx) {

    companion object {
        /**
         * Factory that gives each task its own logging sub-context; the constructor is private, so
         * instances come only from here.
         */
        fun make(signer: Signer, networkMapService: RuntimeRemoteENMServiceConfig, ctx: LoggingContext): NetworkMapSigningTask {
            return NetworkMapSigningTask(signer, networkMapService, ctx.subContext("NetworkMapSigningTask"))
        }
    }

    override fun run(renderer: Renderer) {
        // The interactive run passes true, which becomes retryOnFailure on the repository, while
        // the headless run passes false.
        run(renderer, withTimeout = true)
    }

    override fun runHeadless(renderer: Renderer) {
        run(renderer, withTimeout = false)
    }

    private fun run(renderer: Renderer, withTimeout: Boolean) {
        renderer.printLine("Fetching network map data from network map service")
        // use closes the repository after signing or when an exception escapes, so a repository
        // never outlives one run.
        RemoteNetworkMapRepository(networkMapService, context = ctx, retryOnFailure = withTimeout).use { networkMapRepository ->
            val networkMapsToSign = networkMapRepository.getLatestUnsignedNetworkMap()
            // Data without a public network map is treated like no data at all, and nothing is
            // signed.
            if (networkMapsToSign != null && networkMapsToSign.publicNetworkMap != null) {
                sign(networkMapsToSign, networkMapRepository, true, renderer)
            } else {
                renderer.printLine("There is no unsigned network map to sign")
            }
        }
    }

    private fun sign(networkMapsData: NetworkMapsData, networkMapRepository: RemoteNetworkMapRepository, isHeadLess: Boolean, renderer: Renderer) {
        val networkMapOperations = NetworkMapSigner(networkMapRepository, signer, ctx)
        renderer.printLine("Signing network map data")
        networkMapOperations.signAndPersist(networkMapsData, isHeadLess, renderer)
        renderer.printLine("Successfully signed and persisted network maps")
    }

}
