/*
 * Exercises the network map program end to end against a private in-memory H2 database and a real
 * HTTP port. Each test first loads network parameters through the command line. It then either
 * drives the command's parameter-update options or starts a `NetworkMapService` and talks to it
 * over HTTP. Results are checked both through the HTTP replies and by reading the same database
 * directly through `PersistentNetworkMapStorage`. The config file is built lazily from the test's
 * fields, so any field it uses, such as `enrolment`, must be set before the first call that reads
 * it.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.nsrepository.local.LocalNetworkMapRepository
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.servicesapi.networkmap.payload.NodeInfos
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.TestSigner
import com.r3.enm.testing.eventually
import com.r3.enm.testing.freePort
import com.r3.enm.testing.keyStoreFile
import com.r3.enm.testing.signedNodeInfo
import com.typesafe.config.ConfigFactory
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.internal.SignedDataWithCert
import net.sylarel.core.node.NetworkParameters
import net.sylarel.core.serialization.deserialize
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.SignedNodeInfo
import net.sylarel.nodeapi.internal.network.NetworkMap
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Tests derive other parameter files by text replacement: replacing "= 4" with "= 5" gives
 * minimumPlatformVersion = 5, since no other line contains "= 4", and replacing "notaries = []"
 * adds a notary entry.
 */
private const val PARAMETERS = "minimumPlatformVersion = 4\nmaxMessageSize = 10485760\nmaxTransactionSize = 10485760\nnotaries = []\n"

class NetworkMapServiceTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext(fileName = "network-map-test")
    private val signer = TestSigner()
    private val httpPort = freePort()
    /**
     * A random database name keeps each test instance's data apart, and DB_CLOSE_DELAY=-1 keeps
     * the in-memory H2 database alive between connections, so the service, the command line and
     * `database` all see the same data.
     */
    private val jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
    private val http = HttpClient.newHttpClient()
    /**
     * Stays null unless `startService` ran, so `close` only shuts down a service that was created.
     */
    private var service: NetworkMapService? = null
    /**
     * Spliced as a raw line into the config file; a test that changes it must do so before
     * `configFile` is first read.
     */
    private var enrolment = "privateNetworkAutoEnrolment = false"

    @AfterTest
    fun close() {
        service?.close()
    }

    /**
     * Written once, on first use; the enmListener port is picked at that moment, and later changes
     * to `enrolment` have no effect.
     */
    private val configFile: Path by lazy {
        val keyStore = keyStoreFile(dir, "signing-key", "password", signer.key, listOf(signer.certificate, signer.root))
        dir.resolve("network-map.conf").also {
            Files.writeString(it, """
                address = "127.0.0.1:$httpPort"
                pollingInterval = 1000
                database { jdbcUrl = "$jdbcUrl", user = "sa" }
                enmListener { port = ${freePort()} }
                $enrolment
                localSigner { keyStore { file = "$keyStore", password = "password" }, keyAlias = "signing-key", signInterval = 200 }
                """.trimIndent())
        }
    }

    /** Runs the network map program's command line with the config file and [args]. */
    private fun command(vararg args: String) = CommandLine.run(RunNetworkMapCommand(ctx), "-f", configFile.toString(), *args)

    /**
     * Writes a JKS trust store holding only the test root under alias "root", then runs the
     * command that stores the parameters, which are checked against that root.
     */
    private fun loadParameters(parametersText: String = PARAMETERS) {
        val trustStore = dir.resolve("root.jks")
        KeyStore.getInstance("JKS").apply {
            // Loading with a null stream creates an empty key store that can then take entries.
            load(null, null)
            setCertificateEntry("root", signer.root)
            Files.newOutputStream(trustStore).use { out -> store(out, "password".toCharArray()) }
        }
        val parametersFile = dir.resolve("parameters.conf").also { Files.writeString(it, parametersText) }
        command("--set-network-parameters", parametersFile.toString(), "--network-root-certificate-alias", "root",
                "--network-truststore", trustStore.toString(), "--network-truststore-password", "password")
    }

    private fun startService(): NetworkMapService {
        val raw = ConfigFactory.parseFile(configFile.toFile()).resolve()
        val config = (raw.parseAs(UserNetworkMapConfig::class, ctx = ctx).result as UserNetworkMapConfig).apply { validate() }.toRuntimeConfig()
        // `service` is assigned before `start`, so `close` still shuts the service down if `start`
        // throws.
        return NetworkMapService(config, DebugCmdLineOptions(), ctx).also { service = it; it.start() }
    }

    private fun get(path: String) = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$httpPort/$path")).build(), HttpResponse.BodyHandlers.ofByteArray())

    /**
     * Unlike `get`, the reply body is read as text, because the tests compare the error reasons
     * the service sends back.
     */
    private fun post(path: String, body: ByteArray) = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$httpPort/$path"))
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", "application/octet-stream").build(), HttpResponse.BodyHandlers.ofString())

    private val database by lazy { h2Database(NetworkManagementSchemaServices.NetworkMapSchemaV1, jdbcUrl) }
    private val storage by lazy { PersistentNetworkMapStorage(database, ctx) }

    /**
     * Does what a signer would do: signs the serialized latest parameters with the test key and
     * saves them back. It throws if no parameters were loaded.
     */
    private fun signLatestParameters() = storage.getLatestNetworkParameters()!!.networkParameters.let {
        storage.saveNetworkParameters(it, signer.sign(it.serialize().bytes))
    }

    @Test
    fun `parameters are loaded from a file, and refused when a notary's certificate path does not lead to the root`() {
        loadParameters()
        // The first parameters loaded get epoch 1.
        assertEquals(1, storage.getLatestNetworkParameters()!!.networkParameters.epoch)
        // The notary's node info is written to the file the next parameters refer to as `notary`;
        // the test expects its certificate path not to validate against the root in the trust
        // store.
        Files.write(dir.resolve("notary"), signedNodeInfo("Notary").signed.serialize().bytes)
        val update = "parametersUpdate { description = more, updateDeadline = \"2030-01-01T00:00:00Z\" }\n"
        val refused = assertFailsWith<CommandLine.ExecutionException> {
            loadParameters(PARAMETERS.replace("notaries = []", "notaries = [{ notaryNodeInfoFile = notary, validating = true }]") + update)
        }
        // The command wraps the failure, so the validation error is checked as the cause.
        assertTrue(refused.cause is CertPathValidatorException, refused.toString())
        // The refused load must not leave a pending parameters update behind.
        assertNull(storage.getCurrentParametersUpdate())
    }

    @Test
    fun `the flag day switches to a signed parameters update, and an update can be cancelled`() {
        loadParameters()
        // The first parameters are signed, so only the update's parameters are unsigned when the
        // flag day is first attempted.
        signLatestParameters()
        // A second load with a `parametersUpdate` block creates a pending update with
        // minimumPlatformVersion 5.
        loadParameters(PARAMETERS.replace("= 4", "= 5") + "parametersUpdate { description = v5, updateDeadline = \"2030-01-01T00:00:00Z\" }")
        val unsigned = assertFailsWith<CommandLine.ExecutionException> { command("--flag-day") }
        assertEquals("The network parameters of the update are not signed yet", unsigned.cause?.message)
        // The latest parameters are now the version 5 ones of the update, so this signs them and
        // lets the flag day go ahead.
        signLatestParameters()
        command("--flag-day")
        assertEquals(UpdateStatus.FLAG_DAY, storage.getCurrentParametersUpdate()!!.status)
        command("--cancel-update")
        assertNull(storage.getCurrentParametersUpdate())
    }

    @Test
    fun `a published node info reaches the signed network map, and a node fetches it, its node info and the parameters`() {
        loadParameters()
        startService()
        val node = signedNodeInfo("Alice")
        assertEquals(200, post("network-map/publish", node.signed.serialize().bytes).statusCode())
        val nodeHash = node.signed.raw.hash
        // Polls until the map is served, verifies against its certificate and lists the published
        // node; the block returns null in every other case.
        val networkMap = eventually {
            get("network-map").takeIf { it.statusCode() == 200 }?.body()?.deserialize<SignedDataWithCert<NetworkMap>>()?.verified()
                    ?.takeIf { nodeHash in it.nodeInfoHashes }
        }
        val nodeInfo = get("network-map/node-info/$nodeHash").body().deserialize<SignedNodeInfo>()
        assertEquals(node.nodeInfo, nodeInfo.verified())
        val parameters = get("network-map/network-parameters/${networkMap.networkParameterHash}").body().deserialize<SignedDataWithCert<NetworkParameters>>()
        assertEquals(signer.certificate, parameters.sig.by)
        assertEquals(4, parameters.verified().minimumPlatformVersion)
        // Hashing a single byte gives a hash that no stored node info has, so the lookup must
        // answer 404.
        assertEquals(404, get("network-map/node-info/${SecureHash.sha256(ByteArray(1))}").statusCode())
    }

    @Test
    fun `a private network's signed map is served under its id and follows its members, and nothing is signed once the maps are up to date`() {
        loadParameters()
        startService()
        // One id is used for the network nodes publish into and one for the network Eve is moved
        // to.
        val (europe, closed) = UUID.randomUUID() to UUID.randomUUID()
        PersistentPrivateNetworkStorage(database, ctx).run {
            createPrivateNetwork(europe, "Europe", true)
            createPrivateNetwork(closed, "Closed", false)
        }
        val (carol, eve) = signedNodeInfo("Carol") to signedNodeInfo("Eve")
        listOf(carol, eve).forEach { assertEquals(200, post("network-map/publish?privateNetworkId=$europe", it.signed.serialize().bytes).statusCode()) }
        // Returns null for any reply other than 200, so `eventually` keeps polling until the map
        // exists.
        fun members(id: String) = get("network-map/$id").takeIf { it.statusCode() == 200 }?.body()?.deserialize<SignedDataWithCert<NetworkMap>>()?.verified()?.nodeInfoHashes?.toSet()
        val (carolHash, eveHash) = carol.signed.raw.hash to eve.signed.raw.hash
        eventually { members("$europe")?.takeIf { it == setOf(carolHash, eveHash) } }
        // The id is also accepted in upper case.
        assertEquals(setOf(carolHash, eveHash), members("$europe".uppercase()))
        // Only the network with members shows up among the private node infos.
        assertEquals(setOf("$europe"), get("network-map-user/node-infos").body().deserialize<NodeInfos>().privateNodeInfos.keys)

        val nodeInfoStorage = PersistentNodeInfoStorage(database, ctx)
        // Moving Eve into the closed network must take her out of the Europe map as well.
        nodeInfoStorage.addNodeToPrivateNetwork(eve.nodeInfo.legalIdentities.first().name, closed)
        eventually { members("$closed")?.takeIf { it == setOf(eveHash) } }
        eventually { members("$europe")?.takeIf { it == setOf(carolHash) } }

        // With no network given, Eve leaves the closed network and appears in the public map.
        nodeInfoStorage.addNodeToPrivateNetwork(eve.nodeInfo.legalIdentities.first().name)
        eventually { members("$closed")?.takeIf { it.isEmpty() } }
        assertEquals(setOf(eveHash), get("network-map").body().deserialize<SignedDataWithCert<NetworkMap>>().verified().nodeInfoHashes.toSet())
        // After the maps have caught up, no unsigned map is left waiting to be signed.
        assertNull(LocalNetworkMapRepository(storage, ctx).getLatestUnsignedNetworkMap())
    }

    @Test
    fun `a node info with a bad signature, for an unknown private network or not serialized is refused with the reason`() {
        loadParameters()
        startService()
        val node = signedNodeInfo("Bob").signed
        // Bob's node info is paired with Mallory's signature, so the content and the signature no
        // longer match.
        val forged = SignedNodeInfo(node.raw, listOf(signedNodeInfo("Mallory").signed.signatures.single()))
        val badSignature = post("network-map/publish", forged.serialize().bytes)
        assertEquals(400, badSignature.statusCode())
        assertEquals("Invalid signature: Signature does not match the content", badSignature.body())
        val network = UUID.randomUUID()
        val unknownNetwork = post("network-map/publish?privateNetworkId=$network", node.serialize().bytes)
        assertEquals(400, unknownNetwork.statusCode())
        assertEquals("Unknown Private Network Map $network", unknownNetwork.body())
        // Bytes that are not a serialized value are refused with the reading error as the reason.
        val unreadable = post("network-map/ack-parameters", "not a value".toByteArray())
        assertEquals(400, unreadable.statusCode())
        assertTrue(unreadable.body().startsWith("invalid stream header"), unreadable.body())
    }

    @Test
    fun `a node info waiting in staging while the identity manager is down leaves no thread running once the service is closed`() {
        // The identity manager address points at a free port with nothing listening, so published
        // node infos cannot be enrolled and stay in staging.
        enrolment = "identityManager { host = \"127.0.0.1\", port = ${freePort()} }"
        loadParameters()
        // Threads alive before the service starts are left out of the final check.
        val before = Thread.getAllStackTraces().keys
        startService()
        val node = signedNodeInfo("Dave").signed
        assertEquals(200, post("network-map/publish", node.serialize().bytes).statusCode())
        assertNotNull(PersistentNodeInfoStorage(database, ctx).getNodeInfoFromStaging(node.raw.hash))
        service!!.close()
        // Waits until no non-daemon thread started after the snapshot is still alive.
        eventually { (Thread.getAllStackTraces().keys - before).filterNot { it.isDaemon }.takeIf { it.isEmpty() } }
    }
}
