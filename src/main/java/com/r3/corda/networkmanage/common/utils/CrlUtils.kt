/*
 * Builds an X.509 v2 CRL whose issuer is the first certificate in the signer's chain, adds
 * authority-key-identifier and issuing-distribution-point extensions, and lists each given
 * revocation. Signing goes through CrlContentSigner: the builder streams the to-be-signed bytes
 * into its buffer and then asks it for the signature. The signer produces that signature over the
 * buffered bytes.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.corda.networkmanage.common.signer.Signer
import net.sylarel.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.ContentSigner
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.URL
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant
import java.util.Date

/**
 * A single revocation entry with serial number zero, the current time and reason UNSPECIFIED.
 */
val DUMMY_CERTIFICATE_REVOCATION = Revocation(BigInteger.valueOf(0), Date(), CRLReason.UNSPECIFIED)

fun createSignedCrl(signer: Signer.AuthenticatedSigner,
                    endpointUrl: URL,
                    nextUpdateInterval: Duration,
                    includeInCrl: Collection<Revocation>,
                    indirectIssuingPoint: Boolean = false): X509CRL {

    val extensionUtils = JcaX509ExtensionUtils()
    // The issuer is the chain's first element, so an empty chain throws NoSuchElementException
    // here.
    val issuerCertificate = signer.signerCertChain.first()
    val subjectX500Principal = issuerCertificate.subjectX500Principal

    val builder = X509v2CRLBuilder(
            X500Name.getInstance(subjectX500Principal.encoded),
            Date()
    )

    // Derived from the issuer certificate so a verifier can match this CRL to the issuing key;
    // marked non-critical.
    builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerCertificate))

    val issuingDistributionPointName = GeneralName(
            GeneralName.uniformResourceIdentifier,
            endpointUrl.toString())

    // The endpoint URL becomes the distribution point URI, and the indirect-CRL flag comes from
    // the parameter. The last argument states that the CRL does not cover only attribute
    // certificates. The extension is added as critical below.
    val issuingDistributionPoint = IssuingDistributionPoint(
            DistributionPointName(GeneralNames(issuingDistributionPointName)),
            indirectIssuingPoint,
            false)

    builder.addExtension(Extension.issuingDistributionPoint, true, issuingDistributionPoint)
    // For a one-day interval this is now plus 86,400,000 ms. The clock is read again here, apart
    // from the thisUpdate date above.
    builder.setNextUpdate(Date(Instant.now().toEpochMilli() + nextUpdateInterval.toMillis()))

    for (revocation in includeInCrl) {
        // The reason code is the CRLReason ordinal, which follows the RFC 5280 numbering, for
        // example KEY_COMPROMISE is 1.
        builder.addCRLEntry(revocation.certificateSerialNumber, revocation.date, revocation.reason.ordinal)
    }
    // build writes the to-be-signed encoding into the content signer's stream, then takes
    // getSignature as the CRL signature.
    val crlHolder = builder.build(CrlContentSigner(signer))
    // Converts the BouncyCastle holder into a JCA X509CRL through the BouncyCastle provider.
    val crl = JcaX509CRLConverter()
            .setProvider(BouncyCastleProvider())
            .getCRL(crlHolder)
    return crl
}

/**
 * The buffer is never reset, so each instance may sign only one CRL or certificate. Its callers create
 * a new instance for every one.
 */
internal class CrlContentSigner(private val signer: Signer.AuthenticatedSigner) : ContentSigner {

    private val outputStream = ByteArrayOutputStream()

    override fun getAlgorithmIdentifier(): AlgorithmIdentifier {
        // The algorithm written into the CRL is always the default TLS scheme, whatever the
        // signer's key.
        return X509Utilities.DEFAULT_TLS_SIGNATURE_SCHEME.signatureOID
    }

    override fun getOutputStream(): OutputStream {
        return outputStream
    }

    override fun getSignature(): ByteArray {
        return signer.signBytes(outputStream.toByteArray()).bytes
    }

}
