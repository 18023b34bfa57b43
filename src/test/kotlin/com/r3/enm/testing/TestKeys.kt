/*
 * Generates EC P-256 key pairs and X.509 certificates for tests, either self-signed or issued by
 * another key. Each certificate carries a critical basic-constraints extension and a serial that
 * is unique in the JVM. keyStoreFile puts a key and its chain into a JKS file, and freePort asks
 * the OS for an unused port.
 */
package com.r3.enm.testing

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import javax.security.auth.x500.X500Principal

/**
 * Serials start at the current time in milliseconds and go up by one for each certificate, so no
 * two certificates made in one JVM share a serial.
 */
private val serials = AtomicLong(System.currentTimeMillis())

fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

/** A certificate for [subject]'s key, signed by [issuerKey] on behalf of [issuer] (self-signed when they are the same). */
fun certificate(subject: String, subjectKey: KeyPair, issuer: String = subject, issuerKey: KeyPair = subjectKey, ca: Boolean = true): X509Certificate {
    val now = System.currentTimeMillis()
    // The text is parsed through X500Principal, using the JDK's RFC 2253 rules. Its DER encoding
    // is then read back as a BouncyCastle name.
    fun name(text: String) = X500Name.getInstance(X500Principal(text).encoded)
    // The certificate is valid from one minute before now until one day (86_400_000 ms) after now.
    // This lets a check made with a clock slightly behind still accept it.
    val builder = JcaX509v3CertificateBuilder(name(issuer), BigInteger.valueOf(serials.incrementAndGet()),
            Date(now - 60_000), Date(now + 86_400_000), name(subject), subjectKey.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    // Signing always uses SHA256withECDSA, so issuerKey must be an EC key.
    val signer = JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
}

/** Writes a JKS key store holding [alias]'s key with its [chain] (a self-signed certificate by default), and returns its file. */
fun keyStoreFile(dir: Path, alias: String, password: String, keyPair: KeyPair = newKeyPair(),
                 chain: List<X509Certificate> = listOf(certificate("CN=$alias, O=Test, L=London, C=GB", keyPair))): Path {
    // load(null, null) sets up an empty store, which KeyStore needs before any entry is set.
    val store = KeyStore.getInstance("JKS").apply { load(null, null) }
    // The same password protects both the key entry and the store file. The chain must not be
    // empty.
    store.setKeyEntry(alias, keyPair.private, password.toCharArray(), chain.toTypedArray())
    // The file is named after the alias, so an existing file with that name in dir is overwritten.
    val file = dir.resolve("$alias.jks")
    Files.newOutputStream(file).use { store.store(it, password.toCharArray()) }
    return file
}

/**
 * Port 0 lets the OS pick a free port. The socket is closed before the port is returned, so
 * another process could take the port before the caller binds it.
 */
fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }
