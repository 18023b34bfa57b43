/*
 * Turns each approved certificate signing request of the repository into an X.509 certificate
 * signed with the key that the Signer exposes, then stores the certificate path back against the
 * request. All requests of one call are signed inside a single withAuthenticatedSigner block, so
 * the signer session is opened at most once per call. Each certificate names the signer's own
 * certificate as issuer, takes subject and public key from the PKCS#10 request and carries the
 * request's certificate role. The stored path is the new certificate followed by the whole signer
 * chain.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.utils.CrlContentSigner
import com.r3.corda.networkmanage.common.utils.certRole
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import net.sylarel.core.internal.CertRole
import net.sylarel.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import java.math.BigInteger
import java.net.URL
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Date

/**
 * Issues certificates for the approved certificate signing requests of the repository, each valid for
 * [netMapValidityWarningPeriod], and hands back their certificate paths up to the network root.
 */
class CertificateSigningRequestSigner(private val repository: CertificateSigningRequestRepository,
                                      private val issuerCrlDistUrl: URL?,
                                      private val netMapValidityWarningPeriod: Duration,
                                      private val signer: Signer,
                                      context: LoggingContext) : ENMLoggable {
    override val ctx = context

    fun signCertificateSigningRequests() {
        val requests = repository.retrieveApprovedRequests()
        // Returning before withAuthenticatedSigner means no login or session happens when nothing
        // is approved.
        if (requests.isEmpty()) return
        signer.withAuthenticatedSigner { authenticatedSigner ->
            val issuer = authenticatedSigner.signerCertChain.first()
            requests.forEach { request ->
                val pkcs10 = request.pkcS10CertificationRequest
                // The time is read once per request so that notBefore and notAfter share a base;
                // with a period of 30 days, a certificate issued now expires exactly 30 days
                // later.
                val now = Instant.now()
                // BigInteger(64, SecureRandom()) gives a random non-negative serial below 2^64.
                // Basic constraints are marked critical with the CA flag set, and key usage allows
                // signatures, certificate signing and CRL signing.
                val builder = X509v3CertificateBuilder(X500Name.getInstance(issuer.subjectX500Principal.encoded),
                        BigInteger(64, SecureRandom()), Date.from(now), Date.from(now + netMapValidityWarningPeriod),
                        pkcs10.subject, pkcs10.subjectPublicKeyInfo)
                        .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                        .addExtension(Extension.keyUsage, false, KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyCertSign or KeyUsage.cRLSign))
                        .addExtension(ASN1ObjectIdentifier(CertRole.OID), false, pkcs10.certRole.toASN1Primitive())
                // The CRL distribution point extension is added only when a URL is configured;
                // with null the certificate has no such extension.
                issuerCrlDistUrl?.let {
                    val point = DistributionPoint(DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, it.toString()))), null, null)
                    builder.addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(point)))
                }
                // The content signer built from the authenticated signer produces the
                // certificate's signature, so the private key is used only through that signer.
                val certificate = JcaX509CertificateConverter().getCertificate(builder.build(CrlContentSigner(authenticatedSigner)))
                val certPath = X509Utilities.buildCertPath(listOf(certificate) + authenticatedSigner.signerCertChain)
                // The issuer is recorded by its X.500 name in the principal's default string form,
                // next to the new path.
                repository.putCertificatePath(request.requestId, certPath, issuer.subjectX500Principal.name)
                auditLogger.info("Issued a certificate for ${pkcs10.subject} (request ${request.requestId})")
            }
        }
    }
}
