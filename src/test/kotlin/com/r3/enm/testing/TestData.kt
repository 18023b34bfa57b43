/*
 * Builds fixtures for tests: an H2-backed persistence, network parameters for a given epoch, a
 * root-and-signer pair that signs serialized values, and node infos signed by their identity key
 * under a node CA. Keys and certificates come from newKeyPair and certificate, so every call makes
 * fresh keys unless a key is passed in. The file also has a polling helper that returns the first
 * non-null answer, and a builder that runs a main class in a child JVM on the same class path.
 */
package com.r3.enm.testing

import com.r3.cordacrossports.CordaPersistence
import net.sylarel.core.crypto.Crypto
import net.sylarel.core.identity.PartyAndCertificate
import net.sylarel.core.internal.DigitalSignatureWithCert
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.node.NodeInfo
import net.sylarel.core.schemas.MappedSchema
import net.sylarel.core.serialization.serialize
import net.sylarel.core.utilities.NetworkHostAndPort
import net.sylarel.nodeapi.internal.NodeInfoAndSigned
import net.sylarel.nodeapi.internal.SignedNodeInfo
import net.sylarel.nodeapi.internal.crypto.X509Utilities
import java.nio.file.Paths
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Properties
import java.util.UUID

/**
 * The random UUID gives each call its own in-memory database. DB_CLOSE_DELAY=-1 keeps that
 * database alive while no connection is open. Passing the same jdbcUrl to two calls makes them
 * share one database.
 */
fun h2Database(schema: MappedSchema, jdbcUrl: String = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"): CordaPersistence = CordaPersistence(Properties().apply {
    setProperty("jdbcUrl", jdbcUrl)
    setProperty("username", "sa")
}, setOf(schema))

/**
 * The fixed modified time makes two calls with the same epoch give equal parameters. By position
 * the arguments are: minimum platform version 4, no notaries, 10_485_760 bytes (10 MiB) for both
 * maximum sizes, and no whitelisted contracts.
 */
fun networkParameters(epoch: Int) = NetworkParameters(4, emptyList(), 10_485_760, 10_485_760, Instant.parse("2026-01-01T00:00:00Z"), epoch, emptyMap())

/** A signing key whose certificate is issued by a root, as the signer holds it. */
class TestSigner {
    val rootKey = newKeyPair()
    val root: X509Certificate = certificate("CN=Root, O=Test, L=London, C=GB", rootKey)
    val key = newKeyPair()
    // The root issues this certificate: the issuer name is the root's subject and it is signed
    // with rootKey. Because ca is left at its default, the signer's certificate is a CA
    // certificate too.
    val certificate: X509Certificate = com.r3.enm.testing.certificate("CN=Signer, O=Test, L=London, C=GB", key, root.subjectX500Principal.name, rootKey)

    // The chain lists the root as the only parent, so a verifier can follow the signer certificate
    // up to the root.
    fun sign(bytes: ByteArray) = DigitalSignatureWithCert(certificate, listOf(root), Crypto.doSign(key.private, bytes))

    // The signature covers exactly the serialized bytes that are stored, so verified() on the
    // result checks the same bytes it deserializes.
    fun <T : Any> signed(value: T): SignedDataWithCert<T> = value.serialize().let { SignedDataWithCert(it, sign(it.bytes)) }
}

/** A node's info signed by its identity key, whose certificate its node CA issued. */
fun signedNodeInfo(organisation: String, serial: Long = 1, nodeCaKey: KeyPair = newKeyPair()): NodeInfoAndSigned {
    // The node CA is self-signed with nodeCaKey. Passing the same key to several calls gives CAs
    // with one key but new certificates and serials.
    val nodeCa = certificate("O=$organisation, L=London, C=GB", nodeCaKey)
    val identityKey = newKeyPair()
    // The identity has the same subject as its CA but is an end-entity certificate issued by it.
    val identity: X509Certificate = certificate("O=$organisation, L=London, C=GB", identityKey, nodeCa.subjectX500Principal.name, nodeCaKey, ca = false)
    val nodeInfo = NodeInfo(listOf(NetworkHostAndPort("localhost", 10200)),
            listOf(PartyAndCertificate(X509Utilities.buildCertPath(listOf(identity, nodeCa)))), 4, serial)
    val raw = nodeInfo.serialize()
    // There is one signature for the one identity, which matches the count check in
    // SignedNodeInfo.verified(). NodeInfoAndSigned verifies when it is built, so a mismatch would
    // throw here.
    return NodeInfoAndSigned(SignedNodeInfo(raw, listOf(Crypto.doSign(identityKey.private, raw.bytes))))
}

/** The first non-null answer of [check], asked every 100 ms, [tries] times (10 s by default). */
fun <T> eventually(tries: Int = 100, check: () -> T?): T {
    // With tries at 0 this throws at once. An exception thrown by check is not caught, so it ends
    // the wait.
    repeat(tries) {
        check()?.let { return it }
        // The last failed try still sleeps 100 ms before the AssertionError.
        Thread.sleep(100)
    }
    throw AssertionError("Condition not met in time")
}

/** Runs [mainClass] with [args] in a JVM of its own, on the tests' class path. */
fun javaProcess(mainClass: String, vararg args: String): ProcessBuilder =
        ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), mainClass, *args)
