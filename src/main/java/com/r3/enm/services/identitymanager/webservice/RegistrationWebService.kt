/*
 * Handles node registration over HTTP. The POST checks the optional platform version header,
 * parses the body as a PKCS#10 request and hands it, with the optional private network id, to the
 * workflow, answering with the workflow's result as text. The GET maps the stored request's status
 * to a response code. Refusals go through badRequest, which logs a warning and answers 400 with
 * the message.
 */
package com.r3.enm.services.identitymanager.webservice

import com.r3.corda.networkmanage.api.model.CertificateSigningRequestSubmission
import com.r3.corda.networkmanage.api.workflow.CsrWorkflow
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nswebservice.ENMRestHandler
import jakarta.ws.rs.Consumes
import jakarta.ws.rs.GET
import jakarta.ws.rs.HeaderParam
import jakarta.ws.rs.POST
import jakarta.ws.rs.Path
import jakarta.ws.rs.PathParam
import jakarta.ws.rs.QueryParam
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import net.sylarel.core.serialization.serialize
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.util.UUID

/**
 * The identity manager's HTTP service for nodes: submit a PKCS#10 certificate signing request (DER) and poll for it.
 * A poll answers 204 while the request is pending, 403 with the reason once rejected, and the serialized certificate
 * path once signed.
 */
@Path("certificate")
class RegistrationWebService(private val workflow: CsrWorkflow,
                             private val serviceConfig: RuntimeIssuanceServiceConfig,
                             override val ctx: LoggingContext) : ENMRestHandler, ENMLoggable {
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun submitRequest(input: ByteArray,
                      @HeaderParam("Platform-Version") platformVersion: Int?,
                      @QueryParam("privateNetworkId") privateNetworkId: String?): Response {
        val minimumPlatformVersion = serviceConfig.versionInfoValidation.minimumPlatformVersion
        // A missing header skips the check. For example, with a minimum of 4, a header of 3 gets
        // 400, while no header goes on.
        if (platformVersion != null && platformVersion < minimumPlatformVersion) {
            return badRequest("Minimum platform version is $minimumPlatformVersion")
        }
        return try {
            // Bad DER makes the BouncyCastle constructor throw IOException, and a malformed UUID
            // throws IllegalArgumentException; both become 400. An absent query parameter gives a
            // null network id.
            val submission = CertificateSigningRequestSubmission(PKCS10CertificationRequest(input), privateNetworkId?.let(UUID::fromString))
            Response.ok(workflow.createRequest(submission), MediaType.TEXT_PLAIN).build()
        } catch (e: Exception) {
            // Any exception outside these types is rethrown to the container.
            if (e !is EnterpriseNetworkManagerException && e !is IllegalArgumentException && e !is java.io.IOException) throw e
            // A validation failure is prefixed with its rejection reason, giving "reason:
            // message".
            badRequest(if (e is RequestValidationException) "${e.rejectionReason}: ${e.message}" else e.message)
        }
    }

    @GET
    @Path("{requestId}")
    fun retrieveCert(@PathParam("requestId") requestId: String): Response {
        val request = workflow.getWorkflowRequest(requestId) ?: return Response.status(Response.Status.NOT_FOUND).build()
        return when (request.status) {
            // An approved request has no certificate yet, so it answers 204 like a new one and the
            // node keeps polling.
            RequestStatus.NEW, RequestStatus.APPROVED -> Response.noContent().build()
            // If rejectionData is null, the body reads "null: null".
            RequestStatus.REJECTED -> Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN)
                    .entity("${request.rejectionData?.rejectionReason}: ${request.rejectionData?.remark}").build()
            // DONE relies on certData being set. The when has no else branch, so any new status
            // value needs its own branch here.
            RequestStatus.DONE -> Response.ok(request.request.certData!!.certPath.serialize().bytes, MediaType.APPLICATION_OCTET_STREAM).build()
        }
    }

    private fun badRequest(message: String?): Response {
        opsLogger.warn("Certificate signing request refused: $message")
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(message).build()
    }
}
