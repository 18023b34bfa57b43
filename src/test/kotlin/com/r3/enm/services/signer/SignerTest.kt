/*
 * Checks the signer program against live network map and identity manager services that have no
 * signer of their own, so every signature has to come from the signer's signing processes. Each
 * process is built from a generated config by parsing the signer command's arguments, then run by
 * hand with `interactiveSign` or as a scheduled task with `sign`. A `TestRenderer` stands in for
 * the operator's console, recording output and giving scripted answers. Services and sockets
 * register their close actions as they start, and `close` runs them in reverse order after each
 * test.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteCertificateSigningRequestRepository
import com.r3.enm.services.identitymanager.IMService
import com.r3.enm.services.networkmap.NetworkMapService
import com.r3.enm.services.networkmap.RunNetworkMapCommand
import com.r3.enm.testing.TestSigner
import com.r3.enm.testing.freePort
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.keyStoreFile
import com.r3.enm.testing.newKeyPair
import com.r3.enm.testing.signedNodeInfo
import com.typesafe.config.ConfigFactory
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.CertRole
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.CertificateRevocationRequest
import net.sylarel.nodeapi.internal.network.NetworkMap
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CRLReason
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.UUID
import javax.security.auth.x500.X500Principal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Records what a signing process prints, and answers its questions with [answers]. */
private class TestRenderer(vararg answers: String) : Renderer {
    /**
     * Every printed line, warning and error in order; warnings and errors are tagged so tests can
     * pick them out.
     */
    val lines = mutableListOf<String>()
    private val answers = ArrayDeque(answers.toList())
    override fun printLine(line: String) { lines += line }
    override fun printWarning(warning: Any?) { lines += "WARNING $warning" }
    override fun printError(error: String?) { lines += "ERROR $error" }
    override fun printTable(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean) = Unit
    /**
     * Answers are handed out in the given order; when none are left, `InterruptedException` ends
     * the process's questioning.
     */
    override fun readInput(prompt: String): String? = answers.removeFirstOrNull() ?: throw InterruptedException("No more input")
}

class SignerTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext(fileName = "signer-test")
    private val signer = TestSigner()
    /**
     * The signer's "network-map" location and the network map's enmListener share this port, which
     * is how the two connect.
     */
    private val networkMapSocket = freePort()
    private val issuanceSocket = freePort()
    private val revocationSocket = freePort()
    private val networkMapHttp = freePort()
    private val identityManagerHttp = freePort()
    private val http = HttpClient.newHttpClient()
    /**
     * Filled as services and sockets are started, and emptied in reverse by `close`.
     */
    private val closeActions = mutableListOf<() -> Unit>()
    /** A service that takes connections and never answers. */
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { closeActions += it::close }

    /**
     * Reversed order stops the services started last first, and the silent socket, which was
     * registered first, is closed last.
     */
    @AfterTest
    fun close() = closeActions.asReversed().forEach { it() }

    private fun file(name: String, text: String) = dir.resolve(name).also { Files.writeString(it, text.trimIndent()) }

    /** The signing processes of a signer whose signers run by hand, as the signer program builds them. */
    private fun process(name: String): SigningProcess {
        val keyStore = keyStoreFile(dir, "signing-key", "password", signer.key, listOf(signer.certificate, signer.root))
        // Five service locations are declared: "closed" gets a free port nobody listens on, and
        // "silent" gets the socket that accepts connections but never replies. Two of the signers
        // are scheduled hourly; the others run only when called.
        val config = file("signer.conf", """
            shell {}
            signingKeys { "key" { alias = "signing-key", keyStore { file = "$keyStore", password = "password" } } }
            serviceLocations {
                "network-map" { host = "127.0.0.1", port = $networkMapSocket }
                "issuance" { host = "127.0.0.1", port = $issuanceSocket }
                "revocation" { host = "127.0.0.1", port = $revocationSocket }
                "closed" { host = "127.0.0.1", port = ${freePort()} }
                "silent" { host = "127.0.0.1", port = ${silent.localPort} }
            }
            signers {
                "NetworkParameters" { type = NETWORK_PARAMETERS, signingKeyAlias = "key", serviceLocationAlias = "network-map" }
                "NetworkMap" { type = NETWORK_MAP, signingKeyAlias = "key", serviceLocationAlias = "network-map" }
                "CSR" { type = CSR, signingKeyAlias = "key", serviceLocationAlias = "issuance", validDays = 365 }
                "CRL" { type = CRL, signingKeyAlias = "key", serviceLocationAlias = "revocation", crlDistributionPoint = "http://127.0.0.1/crl", updatePeriod = 86400000 }
                "Closed" { type = NETWORK_PARAMETERS, signingKeyAlias = "key", serviceLocationAlias = "closed" }
                "ScheduledClosed" { type = CSR, signingKeyAlias = "key", serviceLocationAlias = "closed", validDays = 365, schedule { interval = 1h } }
                "ScheduledSilentCRL" { type = CRL, signingKeyAlias = "key", serviceLocationAlias = "silent", crlDistributionPoint = "http://127.0.0.1/crl", updatePeriod = 86400000, schedule { interval = 1h } }
            }
            """)
        // `parseArgs` only fills the command's options without running it; `single` fails unless
        // exactly one process has the name.
        val command = RunSignerCommand(ctx).also { CommandLine(it).parseArgs("-f", config.toString()) }
        return command.signingProcesses().single { it.name == name }
    }

    /** A network map with unsigned parameters and no signer of its own. */
    private fun startNetworkMap(jdbcUrl: String) {
        // The enmListener uses `networkMapSocket`, so the "network-map" signers reach this
        // service, and no signer is configured here.
        val config = file("network-map.conf", """
            address = "127.0.0.1:$networkMapHttp"
            pollingInterval = 1000
            database { jdbcUrl = "$jdbcUrl", user = "sa" }
            enmListener { port = $networkMapSocket }
            privateNetworkAutoEnrolment = false
            """)
        val trustStore = dir.resolve("root.jks")
        KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry("root", signer.root)
            Files.newOutputStream(trustStore).use { out -> store(out, "password".toCharArray()) }
        }
        val parameters = file("parameters.conf", "minimumPlatformVersion = 4\nmaxMessageSize = 10485760\nmaxTransactionSize = 10485760\nnotaries = []")
        // Parameters are stored through the command line before the service starts, checked
        // against the trust store holding only the root.
        CommandLine.run(RunNetworkMapCommand(ctx), "-f", config.toString(), "--set-network-parameters", parameters.toString(),
                "--network-root-certificate-alias", "root", "--network-truststore", trustStore.toString(), "--network-truststore-password", "password")
        val runtime = (ConfigFactory.parseFile(config.toFile()).parseAs(UserNetworkMapConfig::class, ctx = ctx).result as UserNetworkMapConfig).apply { validate() }.toRuntimeConfig()
        // The close action is registered before `start`, so the service is shut down even if a
        // later step fails.
        NetworkMapService(runtime, DebugCmdLineOptions(), ctx).also { closeActions += it::close }.start()
    }

    /** An identity manager that approves every request, with no signer of its own. */
    private fun startIdentityManager() {
        // The issuance and revocation workflows listen on the ports the signer's "issuance" and
        // "revocation" locations point to; both use the `ApproveAll` plugin.
        val config = file("identity-manager.conf", """
            address = "127.0.0.1:$identityManagerHttp"
            database { jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", user = "sa" }
            workflows {
                "issuance" { type = ISSUANCE, updateInterval = 1000, plugin { pluginClass = "com.r3.enmplugins.approveall.ApproveAll" }, enmListener { port = $issuanceSocket } }
                "revocation" { type = REVOCATION, crlCacheTimeout = 1000, crlFiles = [], plugin { pluginClass = "com.r3.enmplugins.approveall.ApproveAll" }, enmListener { port = $revocationSocket } }
            }
            """)
        val runtime = (ConfigFactory.parseFile(config.toFile()).parseAs(UserIMConfig::class, ctx = ctx).result as UserIMConfig).apply { validate() }.toRuntimeConfig()
        IMService(runtime, DebugCmdLineOptions(), ctx).also { closeActions += it::close }.start()
    }

    /**
     * A request with a body is sent as a POST; without one it is a GET. Replies are read as bytes.
     */
    private fun send(port: Int, path: String, body: ByteArray? = null) = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/$path"))
            .apply { if (body != null) POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", "application/octet-stream") }
            .build(), HttpResponse.BodyHandlers.ofByteArray())

    /** Signs with [process] until [check] gives a result, as an operator would run it again while the request is not approved yet. */
    private fun <T> signUntil(process: SigningProcess, check: () -> T?): T {
        // 50 rounds with a 200 ms pause wait roughly 10 seconds plus signing time; the `return`
        // inside the inline lambda leaves `signUntil` as soon as `check` yields a value.
        repeat(50) {
            // The renderer has no answers, so any question the process asks ends with
            // `InterruptedException`.
            process.interactiveSign(TestRenderer())
            check()?.let { return it }
            Thread.sleep(200)
        }
        throw AssertionError("Condition not met in time")
    }

    @Test
    fun `a node's certificate signing request comes back signed by the signer's key`() {
        startIdentityManager()
        val nodeKey = newKeyPair()
        val csr = JcaPKCS10CertificationRequestBuilder(X500Principal("O=Alice, L=London, C=GB"), nodeKey.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(nodeKey.private))
        // The identity manager answers a submitted request with its request id as the body text.
        val requestId = String(send(identityManagerHttp, "certificate", csr.encoded).body())
        val certPath = signUntil(process("CSR")) {
            // The request is polled until the service returns 200 and a certificate path.
            send(identityManagerHttp, "certificate/$requestId").takeIf { it.statusCode() == 200 }?.body()?.deserialize<CertPath>()
        }
        // The node's certificate comes first in the path, followed by its issuers.
        val certificate = certPath.certificates[0] as X509Certificate
        certificate.verify(signer.key.public)
        assertEquals(X500Principal("O=Alice, L=London, C=GB"), certificate.subjectX500Principal)
        assertEquals(CertRole.NODE_CA, CertRole.extract(certificate))
        // The rest of the path must be the signer's certificate and then the root.
        assertEquals(listOf(signer.certificate, signer.root), certPath.certificates.drop(1))
    }

    @Test
    fun `a revocation request ends in a revocation list signed by the signer`() {
        startIdentityManager()
        // Asks for the certificate with serial number 10 to be revoked.
        val request = CertificateRevocationRequest(BigInteger.TEN, null, null, CRLReason.KEY_COMPROMISE, "test")
        assertEquals(200, send(identityManagerHttp, "certificate-revocation/request", request.serialize().bytes).statusCode())
        val crl = signUntil(process("CRL")) {
            // The list is re-read until serial 10 appears, since earlier lists may not contain it
            // yet.
            send(identityManagerHttp, "certificate-revocation/doorman").takeIf { it.statusCode() == 200 }
                    ?.let { CertificateFactory.getInstance("X.509").generateCRL(it.body().inputStream()) as X509CRL }
                    ?.takeIf { it.getRevokedCertificate(BigInteger.TEN) != null }
        }
        crl.verify(signer.key.public)
        assertEquals(signer.certificate.subjectX500Principal, crl.issuerX500Principal)
    }

    @Test
    fun `new network parameters are signed once the operator confirms`() {
        // The test opens the same in-memory database as the network map to read what the signer
        // stored.
        val jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
        startNetworkMap(jdbcUrl)
        val storage = PersistentNetworkMapStorage(h2Database(NetworkManagementSchemaServices.NetworkMapSchemaV1, jdbcUrl), ctx)
        val process = process("NetworkParameters")
        // Answering "N" declines, so nothing may be signed.
        process.interactiveSign(TestRenderer("N"))
        assertNull(storage.getLatestSignedNetworkParameters())
        val renderer = TestRenderer("Y")
        process.interactiveSign(renderer)
        // The renderer's lines are passed as the message, so a failure shows the whole
        // conversation.
        assertEquals("Successfully signed and persisted network parameters", renderer.lines.last(), renderer.lines.toString())
        val signed = storage.getSignedNetworkParameters(SecureHash.parse(storage.getLatestSignedNetworkParameters()!!.hash))
        assertEquals(signer.certificate, assertNotNull(signed).sig.by)
        assertEquals(4, signed.verified().minimumPlatformVersion)
    }

    @Test
    fun `a published node info ends in a network map signed by the signer`() {
        startNetworkMap("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
        // The parameters are signed first, answering "Y" to the confirmation.
        process("NetworkParameters").interactiveSign(TestRenderer("Y"))
        val node = signedNodeInfo("Alice").signed
        assertEquals(200, send(networkMapHttp, "network-map/publish", node.serialize().bytes).statusCode())
        // The map is signed repeatedly until the served map verifies and lists the published node.
        val networkMap = signUntil(process("NetworkMap")) {
            send(networkMapHttp, "network-map").takeIf { it.statusCode() == 200 }?.body()?.deserialize<SignedDataWithCert<NetworkMap>>()
                    ?.takeIf { node.raw.hash in it.verified().nodeInfoHashes }
        }
        assertEquals(signer.certificate, networkMap.sig.by)
    }

    @Test
    fun `a signer pointed at a closed port reports the failure, by hand with the health check and scheduled as suspended`() {
        val renderer = TestRenderer()
        // Run by hand, the connection failure is reported as exactly one error line that also
        // points to the health check command.
        process("Closed").interactiveSign(renderer)
        val error = renderer.lines.single { it.startsWith("ERROR") }
        assertTrue(error.startsWith("ERROR Client failed to connect.") && "`run clientHealthCheck`" in error, error)
        val scheduled = TestRenderer()
        // Run as a scheduled task, the same failure ends in a warning naming the task as
        // suspended.
        process("ScheduledClosed").sign(scheduled)
        assertEquals("WARNING client currently disconnected, task:ScheduledClosed, state:suspended", scheduled.lines.last(), scheduled.lines.toString())
    }

    @Test
    fun `a scheduled revocation list signer whose service never answers reports a time out`() {
        val renderer = TestRenderer()
        // The silent socket never replies, so the signer has to give up by itself; the 30 second
        // limit fails the test if it waits longer.
        assertTimeoutPreemptively(Duration.ofSeconds(30)) { process("ScheduledSilentCRL").sign(renderer) }
        assertEquals("WARNING time out, will retry", renderer.lines.last(), renderer.lines.toString())
    }

    @Test
    fun `a certificate path the identity manager does not store fails its submission`() {
        startIdentityManager()
        // The path is the signer's own chain, which the identity manager never issued.
        val certPath = CertificateFactory.getInstance("X.509").generateCertPath(listOf(signer.certificate, signer.root))
        RemoteCertificateSigningRequestRepository(RuntimeRemoteENMServiceConfig("127.0.0.1", issuanceSocket, false, true, null), ctx).use {
            // Storing a path for a request id the identity manager does not know must raise
            // `RepositoryException`.
            assertFailsWith<RepositoryException> { it.putCertificatePath("unknown", certPath, "signer") }
        }
    }
}
