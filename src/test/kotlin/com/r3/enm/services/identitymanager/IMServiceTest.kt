/*
 * Starts the identity manager service in-process from an inline config and drives it over HTTP,
 * its doorman socket and its SSH shell. Each test gets fresh free ports, a fresh database name,
 * and a key store holding the TestSigner key and chain. This lets the issued certificates and
 * revocation lists be checked against that signer. register() submits a signing request and polls
 * until the certificate path is served; the revocation and private network tests start from it.
 * close() stops the service after each test. The ssh shutdown test instead runs the program's main
 * in its own JVM, because the command ends that process.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.testing.TestSigner
import com.r3.enm.testing.eventually
import com.r3.enm.testing.freePort
import com.r3.enm.testing.javaProcess
import com.r3.enm.testing.keyStoreFile
import com.r3.enm.testing.newKeyPair
import com.typesafe.config.ConfigFactory
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.CertRole
import net.sylarel.core.internal.hash
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.CertificateRevocationRequest
import org.apache.sshd.ClientChannel
import org.apache.sshd.SshClient
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.CRLReason
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.security.auth.x500.X500Principal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IMServiceTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext(fileName = "identity-manager-test")
    private val signer = TestSigner()
    /**
     * Picked once per test instance. The issuance port is also the doorman socket that the client
     * test connects to.
     */
    private val httpPort = freePort()
    private val issuancePort = freePort()
    private val http = HttpClient.newHttpClient()
    /**
     * Set before start() is called, so close() can stop a service even if start throws.
     */
    private var service: IMService? = null

    @AfterTest
    fun close() {
        // Stays null when startService fails before the service is built, as in the plugin test.
        service?.close()
    }

    private fun configText(pluginClass: String = "com.r3.enmplugins.approveall.ApproveAll", shell: String = ""): String {
        // The key store holds the signer's key with its certificate and root, so issued paths end
        // at signer.root.
        val keyStore = keyStoreFile(dir, "signing-key", "password", signer.key, listOf(signer.certificate, signer.root))
        // A random database name keeps instances apart, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // H2 database alive between connections. The revocation listener gets a free port not kept
        // in a field. The CRL distribution URL points at this service's own HTTP port.
        return """
            address = "127.0.0.1:$httpPort"
            database { jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", user = "sa" }
            workflows {
                issuance { type = ISSUANCE, updateInterval = 1000, plugin { pluginClass = "$pluginClass" }, enmListener { port = $issuancePort } }
                revocation { type = REVOCATION, crlCacheTimeout = 1000, crlFiles = [], plugin { pluginClass = "$pluginClass" }, enmListener { port = ${freePort()} } }
            }
            localSigner {
                keyStore { file = "$keyStore", password = "password" }, keyAlias = "signing-key", signInterval = 200
                crlDistributionUrl = "http://127.0.0.1:$httpPort/certificate-revocation/doorman"
            }
            $shell
            """.trimIndent()
    }

    private fun startService(pluginClass: String = "com.r3.enmplugins.approveall.ApproveAll", shell: String = ""): IMService {
        val raw = ConfigFactory.parseString(configText(pluginClass, shell))
        // A parse failure leaves the result null, and the cast then throws.
        val config = (raw.parseAs(UserIMConfig::class, ctx = ctx).result as UserIMConfig).apply { validate() }.toRuntimeConfig()
        return IMService(config, DebugCmdLineOptions(), ctx).also { service = it; it.start() }
    }

    private fun request(path: String, body: ByteArray? = null): HttpResponse<ByteArray> {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$httpPort/$path"))
        // With a body, the request becomes a POST of raw bytes; without one, the builder's default
        // GET is sent.
        body?.let { builder.POST(HttpRequest.BodyPublishers.ofByteArray(it)).header("Content-Type", "application/octet-stream") }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    /**
     * Builds the same kind of request as the storage test, but returns its DER bytes for posting.
     */
    private fun csr(name: String, key: KeyPair = newKeyPair(), role: CertRole? = null) = JcaPKCS10CertificationRequestBuilder(X500Principal(name), key.public)
            .apply { role?.let { addAttribute(ASN1ObjectIdentifier(CertRole.OID), it.toASN1Primitive()) } }
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)).encoded

    /** Submits a request for [name] and waits for its certificate path. */
    private fun register(name: String, key: KeyPair = newKeyPair()): CertPath {
        // The POST response body is the new request id as text.
        val requestId = String(request("certificate", csr(name, key)).body())
        // eventually repeats the block until it yields a value. A status other than 200 means the
        // certificate is not ready yet; a 200 body is a serialized CertPath.
        return eventually { request("certificate/$requestId").takeIf { it.statusCode() == 200 }?.body()?.deserialize<CertPath>() }
    }

    @Test
    fun `a request is approved and signed into a certificate path up to the configured root`() {
        startService()
        val certPath = register("O=Alice, L=London, C=GB")
        // The first certificate belongs to the requester and the last is the root from the key
        // store.
        assertEquals(X500Principal("O=Alice, L=London, C=GB"), (certPath.certificates.first() as X509Certificate).subjectX500Principal)
        assertEquals(signer.root, certPath.certificates.last())
    }

    @Test
    fun `a malformed name and a registered name are rejected with their reasons`() {
        startService()
        register("O=Alice, L=London, C=GB")
        // A name of only a CN is refused with 400, and the body starts with a code naming the
        // reason.
        val malformed = request("certificate", csr("CN=Bob"))
        assertEquals(400, malformed.statusCode())
        assertTrue(String(malformed.body()).startsWith("INCORRECT_X500_NAME_FORMAT"), String(malformed.body()))
        // The registered name requested again with another role is refused as a duplicate.
        val duplicate = request("certificate", csr("O=Alice, L=London, C=GB", role = CertRole.SERVICE_IDENTITY))
        assertEquals(400, duplicate.statusCode())
        assertTrue(String(duplicate.body()).startsWith("DUPLICATE_X500_NAME"), String(duplicate.body()))
    }

    @Test
    fun `a revocation request ends in a signed list that holds the serial number and is served over HTTP`() {
        startService()
        val certificate = register("O=Carol, L=London, C=GB").certificates.first() as X509Certificate
        // Names the certificate by serial number only.
        val revocation = CertificateRevocationRequest(certificate.serialNumber, null, null, CRLReason.KEY_COMPROMISE, "Carol")
        assertEquals(200, request("certificate-revocation/request", revocation.serialize().bytes).statusCode())
        // Polls until a served list parses and holds the serial. Lists served before the
        // revocation is processed lack it.
        val crl = eventually {
            request("certificate-revocation/doorman").takeIf { it.statusCode() == 200 }
                    ?.let { CertificateFactory.getInstance("X.509").generateCRL(it.body().inputStream()) as X509CRL }
                    ?.takeIf { it.getRevokedCertificate(certificate.serialNumber) != null }
        }
        // Throws unless the list was signed with the signer's key.
        crl.verify(signer.certificate.publicKey)
    }

    @Test
    fun `a revocation request naming no certificate or not serialized is refused with the reason`() {
        startService()
        val unnamed = request("certificate-revocation/request", CertificateRevocationRequest(null, null, null, CRLReason.KEY_COMPROMISE, "Carol").serialize().bytes)
        assertEquals(400, unnamed.statusCode())
        // A request naming no certificate is refused with a message listing the three ways to name
        // one.
        assertEquals("A revocation request must name the certificate by serial number, request id or legal name", String(unnamed.body()))
        val unreadable = request("certificate-revocation/request", "not a request".toByteArray())
        assertEquals(400, unreadable.statusCode())
        // Bytes that are not a serialized request are refused, and the deserialization error text
        // is passed through.
        assertTrue(String(unreadable.body()).startsWith("invalid stream header"), String(unreadable.body()))
    }

    @Test
    fun `a plugin class without a suitable constructor stops the start with its constructors listed`() {
        // StringBuilder has no constructor the plugin loader accepts. The message names the
        // service kind and lists each constructor with its parameter count and types.
        val error = assertFailsWith<IllegalArgumentException> { startService(pluginClass = "java.lang.StringBuilder") }
        assertTrue(error.message!!.startsWith("Cannot find suitable constructor for IDENTITY_MANAGER: java.lang.StringBuilder"), error.message)
        assertTrue("nparams: 1 params: (arg0, kotlin.String!)" in error.message!!, error.message)
    }

    @Test
    fun `a private network is created and a node added through the doorman socket`() {
        startService()
        val key = newKeyPair()
        register("O=Dave, L=London, C=GB", key)
        // Connects to the issuance listener. Each call returns a future, and a null errorMessage
        // in its result means success.
        val client = IdentityManagerServiceClient("127.0.0.1", issuancePort, SocketConfig(), ctx).apply { connect() }
        try {
            assertTrue(client.waitForConnection().get(10, TimeUnit.SECONDS))
            val network = UUID.randomUUID()
            assertNull(client.newPrivateNetwork(network, "Network A", true).get(10, TimeUnit.SECONDS)!!.errorMessage)
            assertNull(client.addNodeToPrivateNetwork(CordaX500Name.parse("O=Dave, L=London, C=GB"), network).get(10, TimeUnit.SECONDS)!!.errorMessage)
            // The mapping is looked up by the hash of the public key that register() used.
            assertEquals(network, client.getPrivateNetworkMapping(key.public.hash).get(10, TimeUnit.SECONDS)!!.privateNetworkId)
        } finally {
            client.close()
        }
    }

    @Test
    fun `closing the service after an HTTP request closes everything it started`() {
        // The threads alive before start. After close, the test waits until no new non-daemon
        // thread remains, since such a thread would keep a JVM running.
        val before = Thread.getAllStackTraces().keys
        val sshdPort = freePort()
        startService(shell = "shell { sshdPort = $sshdPort }")
        // A 404 for an unknown request id shows that the HTTP server handled a request before
        // close.
        assertEquals(404, request("certificate/${UUID.randomUUID()}").statusCode())
        service!!.close()
        eventually { (Thread.getAllStackTraces().keys - before).filterNot { it.isDaemon }.takeIf { it.isEmpty() } }
        // Every listener the service opened must refuse connections after close.
        listOf(httpPort, issuancePort, sshdPort).forEach { assertFailsWith<ConnectException> { Socket("127.0.0.1", it) } }
    }

    @Test
    fun `shutdown given as an ssh command line after an HTTP request ends the program with exit code 0`() {
        val sshdPort = freePort()
        // The config file sits in the temporary directory, which is also the child's working
        // directory.
        val configFile = dir.resolve("identity-manager.conf").also { Files.writeString(it, configText(shell = "shell { sshdPort = $sshdPort }")) }
        val log = dir.resolve("output.log").toFile()
        // In a JVM of its own, as the shutdown ends the program.
        val program = javaProcess("com.r3.enm.services.identitymanager.MainKt", "-f", configFile.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start()
        val client = SshClient.setUpDefaultClient().apply { start() }
        val output = ByteArrayOutputStream()
        try {
            // Up to 600 tries until the child's HTTP server answers; runCatching turns connection
            // errors during start-up into null.
            assertEquals(404, eventually(tries = 600) { runCatching { request("certificate/${UUID.randomUUID()}") }.getOrNull() }.statusCode())
            val session = client.connect("127.0.0.1", sshdPort).await().session.apply { authPassword("admin", "admin").await() }
            // An exec channel runs the shutdown command line with empty input, and both output
            // streams go to one buffer.
            val channel = session.createExecChannel("shutdown").apply { setIn(ByteArrayInputStream(ByteArray(0))); setOut(output); setErr(output); open().await() }
            channel.waitFor(ClientChannel.CLOSED, 60_000)
            // The command must exit with 0, and then the child JVM must exit with 0 within 60
            // seconds.
            assertEquals(0, channel.exitStatus, output.toString())
            assertTrue(program.waitFor(60, TimeUnit.SECONDS), log.readText())
            assertEquals(0, program.exitValue(), log.readText())
        } finally {
            client.stop()
            // The finally block stops the child forcibly if an assertion fails before it exits.
            program.destroyForcibly()
        }
        // The shell's output for the command must contain the text "Shutting down".
        assertTrue("Shutting down" in output.toString(), output.toString())
    }
}
