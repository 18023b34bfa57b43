package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.util.UUID

/**
 * Certificate signing requests, found by id, legal name or public key hash. Several requests can
 * share a legal name or key hash.
 */
interface CertificateSigningRequestStorage {
    /** Stores a new request and returns its id. */
    fun saveRequest(request: PKCS10CertificationRequest, privateNetworkId: UUID?): String
    /**
     * Null when no request has this id.
     */
    fun getRequest(requestId: String): CertificateSigningRequest?
    /** The newest request for this legal name. */
    fun getRequest(legalName: CordaX500Name): CertificateSigningRequest?
    /** The newest request for the key with this hash. */
    fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest?
    /** Stores the certificate signed for the request, as valid. */
    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String)
}
