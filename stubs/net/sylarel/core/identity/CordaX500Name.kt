// Stand-in for the platform library's net.sylarel.core.identity (not served by any registry).
package net.sylarel.core.identity

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import java.io.Serializable
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/** An X.500 name with an organisation, a locality and a country, and optional other parts. */
data class CordaX500Name(
        val commonName: String?,
        val organisationUnit: String?,
        val organisation: String,
        val locality: String,
        val state: String?,
        val country: String
) : Serializable {
    init {
        // This stub accepts any two upper-case letters and checks no length limits. The platform's
        // class also requires a known ISO country code and limits the length of each attribute.
        require(country.length == 2 && country.all { it.isUpperCase() }) { "Country must be a two-letter code: $country" }
        require(organisation.isNotBlank()) { "Organisation must not be blank" }
        require(locality.isNotBlank()) { "Locality must not be blank" }
    }

    override fun toString(): String = listOfNotNull(
            commonName?.let { "CN=$it" }, organisationUnit?.let { "OU=$it" }, "O=$organisation",
            "L=$locality", state?.let { "ST=$it" }, "C=$country").joinToString(", ")

    companion object {
        private val supported = setOf(BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C)

        fun parse(name: String): CordaX500Name = build(X500Principal(name))

        fun build(principal: X500Principal): CordaX500Name {
            val attributes = HashMap<ASN1ObjectIdentifier, String>()
            for (rdn in X500Name.getInstance(principal.encoded).rdNs) {
                for (attribute in rdn.typesAndValues) {
                    require(attribute.type in supported) { "Unsupported X.500 attribute ${attribute.type}" }
                    require(attributes.put(attribute.type, attribute.value.toString()) == null) {
                        "Duplicate X.500 attribute ${attribute.type}"
                    }
                }
            }
            return CordaX500Name(attributes[BCStyle.CN], attributes[BCStyle.OU],
                    requireNotNull(attributes[BCStyle.O]) { "Organisation (O) is missing" },
                    requireNotNull(attributes[BCStyle.L]) { "Locality (L) is missing" },
                    attributes[BCStyle.ST],
                    requireNotNull(attributes[BCStyle.C]) { "Country (C) is missing" })
        }
    }
}

/** A legal identity: a name and the key that speaks for it. */
data class Party(val name: CordaX500Name, val owningKey: PublicKey) : Serializable

/** A legal identity with its certificate path, the identity's own certificate first. */
data class PartyAndCertificate(val certPath: CertPath) : Serializable {
    val certificate: X509Certificate get() = certPath.certificates[0] as X509Certificate
    val party: Party get() = Party(CordaX500Name.build(certificate.subjectX500Principal), certificate.publicKey)
}
