/*
 * Serves the revocation endpoints over HTTP. The POST deserializes a revocation request, passes it
 * to the workflow and answers with the workflow's result as text. The GET returns an issuer's
 * revocation list, looked up first in the static file map and then through a time-limited cache
 * that loads from storage.
 */
package com.r3.enm.services.identitymanager.webservice

import com.github.benmanes.caffeine.cache.Caffeine
import com.r3.corda.networkmanage.api.workflow.CrrWorkflow
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nswebservice.ENMRestHandler
import jakarta.ws.rs.Consumes
import jakarta.ws.rs.GET
import jakarta.ws.rs.POST
import jakarta.ws.rs.Path
import jakarta.ws.rs.PathParam
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import net.sylarel.core.serialization.deserialize
import net.sylarel.nodeapi.internal.network.CertificateRevocationRequest
import java.io.IOException
import java.time.Duration
import java.util.Optional

/**
 * The revocation service over HTTP: submit a serialized certificate revocation request, and get the revocation list
 * (DER) of an issuer. The static lists of [crlFiles] are served as they are; the others come from storage, cached
 * for [cacheTimeout].
 */
@Path("certificate-revocation")
class CertificateRevocationWebService(private val crlStorage: CertificateRevocationListStorage,
                                      private val crlFiles: Map<String, ByteArray>,
                                      private val workflow: CrrWorkflow,
                                      override val ctx: LoggingContext,
                                      cacheTimeout: Duration) : ENMRestHandler, ENMLoggable {
    /**
     * The loader wraps the result in Optional because a Caffeine loader that returns null caches
     * nothing. With Optional.empty cached, an unknown issuer is also remembered until expiry, so
     * storage is asked at most once per issuer per timeout.
     */
    private val crlCache = Caffeine.newBuilder().expireAfterWrite(cacheTimeout).build<String, Optional<ByteArray>> { issuer ->
        Optional.ofNullable(crlStorage.getCertificateRevocationList(issuer)?.encoded)
    }

    @POST
    @Path("request")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun submitRequest(input: ByteArray): Response = try {
        Response.ok(workflow.createRequest(input.deserialize<CertificateRevocationRequest>()), MediaType.TEXT_PLAIN).build()
    } catch (e: Exception) {
        // Only these three exception types count as a bad request. Any other exception is rethrown
        // to the container unchanged.
        if (e !is EnterpriseNetworkManagerException && e !is IllegalArgumentException && e !is IOException) throw e
        opsLogger.warn("Certificate revocation request refused: ${e.message}")
        // The exception message becomes the plain-text body of the 400 response.
        Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.message).build()
    }

    @GET
    @Path("{issuer}")
    fun getCrl(@PathParam("issuer") issuer: String): Response {
        // The key is upper-cased so that "doorman" and "DOORMAN" find the same list. Keys of
        // crlFiles only match if they are upper case.
        val key = issuer.uppercase()
        // A static file wins over storage. An empty cached Optional gives null, and null gives
        // 404.
        val crl = crlFiles[key] ?: crlCache.get(key).orElse(null) ?: return Response.status(Response.Status.NOT_FOUND).build()
        // The DER bytes are sent with the media type for a revocation list.
        return Response.ok(crl, "application/pkix-crl").build()
    }
}
