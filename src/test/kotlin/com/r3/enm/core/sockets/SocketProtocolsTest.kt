/*
 * Starts the network map, identity manager and revocation socket servers over H2 databases and
 * talks to each through its client, checking that requests reach storage and that answers come
 * back. Databases, servers and clients are registered in closeables as they are created, and close
 * runs through them in reverse, so clients close before the servers and databases they use.
 * Further tests drive the frame decoder in an embedded Netty channel and check that writeAndRead
 * refuses a message with no reply. The last test checks that a TLS server accepts a client whose
 * certificate comes from the same root and rejects a plain client.
 */
package com.r3.enm.core.sockets

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.getWithDefaultTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.PersistentCertificateRevocationRequestWorkflowStorage
import com.r3.enm.nspersistence.PersistentCertificateSigningRequestWorkflowStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkMapGlobalStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.services.identitymanager.protocol.issuance.DoormanSocketServer
import com.r3.enm.services.identitymanager.protocol.revocation.RevocationSocketServer
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.services.identitymanager.workflow.PluginLoggerImpl
import com.r3.enm.services.networkmap.protocol.server.NetworkMapSocketServer
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import com.r3.enm.testing.TestSigner
import com.r3.enm.testing.certificate
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.networkParameters
import com.r3.enm.testing.newKeyPair
import com.r3.enmplugins.approveall.ApproveAll
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.DecoderException
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.NetworkMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.InvalidParameterException
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SocketProtocolsTest {
    private val ctx = LoggingContext(fileName = "sockets-test")
    /**
     * Filled in creation order; close walks it backwards.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    @AfterTest
    fun close() = closeables.reversed().forEach { it.close() }

    /**
     * Registers the object for closing after the test and returns it, so calls can be chained.
     */
    private fun <T : AutoCloseable> T.closed() = also { closeables += it }

    /**
     * Binds port 0 to get a free number, then releases it so that a server can bind it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun <T : NSNettyServer> T.started(): T {
        // Registered before start, so a server that fails part way through is still closed.
        closed()
        start()
        return this
    }

    private fun <T : NSNettyClient> T.opened(): T {
        closed()
        connect()
        // connect does not block; the test waits up to 10 s for the connection future and requires
        // it to be true.
        assertTrue(waitForConnection().get(10, TimeUnit.SECONDS))
        return this
    }

    @Test
    fun `the network map answers a ping and serves and stores parameters and maps from its storage`() {
        val database = h2Database(NetworkManagementSchemaServices.NetworkMapSchemaV1).closed()
        val storage = PersistentNetworkMapStorage(database, ctx)
        val port = freePort()
        val retriever = NodeInfoRetriever(storage, null, ctx)
        NetworkMapSocketServer(port, storage, retriever, NetworkParametersRetriever(storage, ctx), NetworkMapBuilder(storage, retriever, ctx), ctx, SocketConfig()).started()
        val client = NetworkMapServiceClient("127.0.0.1", port, SocketConfig(), ctx).opened()
        val signer = TestSigner()

        // getWithDefaultTimeout waits for the reply, and !! fails the test if the reply is null.
        assertNotNull(client.pingServer().getWithDefaultTimeout()!!.receivedAt)
        val parameters = networkParameters(1)
        // The first save carries no signature, and these parameters then come back as the latest
        // unsigned ones.
        assertNull(client.saveNetworkParameters(parameters, null).getWithDefaultTimeout()!!.errorMessage)
        val unsigned = client.latestUnsignedNetworkParametersRetrieval().getWithDefaultTimeout()!!.networkParameters!!
        assertEquals(parameters, unsigned.networkParameters)
        // No network map is offered for signing while the parameters are unsigned.
        assertNull(client.latestUnsignedNetworkMapRetrieval().getWithDefaultTimeout()!!.networkMapsData)

        // Saves the same parameters again with a signature over their serialized bytes; after
        // that, an unsigned network map built on them is offered.
        assertNull(client.saveNetworkParameters(parameters, signer.sign(parameters.serialize().bytes)).getWithDefaultTimeout()!!.errorMessage)
        val unsignedMap = client.latestUnsignedNetworkMapRetrieval().getWithDefaultTimeout()!!.networkMapsData!!
        // The offered map lists no nodes, points at the parameters' hash and has null as its last
        // field.
        assertEquals(NetworkMap(emptyList(), SecureHash.parse(unsigned.hash), null), unsignedMap.publicNetworkMap)
        // signer.signed wraps the exact map the server offered, so the stored map must equal it.
        assertNull(client.saveNewNetworkMap(null, signer.signed(unsignedMap.publicNetworkMap!!)).getWithDefaultTimeout()!!.errorMessage)
        assertEquals(unsignedMap.publicNetworkMap, storage.getNetworkMaps().publicNetworkMap!!.networkMap)
        // Once the map is signed and stored, no unsigned map remains.
        assertNull(client.latestUnsignedNetworkMapRetrieval().getWithDefaultTimeout()!!.networkMapsData)
        // switchFlagDay(42) must be answered with an error message in this state.
        assertNotNull(client.switchFlagDay(42).getWithDefaultTimeout()!!.errorMessage)
    }

    @Test
    fun `the identity manager answers a ping and creates private networks`() {
        val database = h2Database(NetworkManagementSchemaServices.DoormanSchemaV1).closed()
        val pnmStorage = PersistentPrivateNetworkMapGlobalStorage(database, ctx)
        val workflow = InternalCsrWorkflow(PersistentCertificateSigningRequestWorkflowStorage(database, ctx), pnmStorage,
                PersistentCertificateSigningRequestStorage(database, ctx), ApproveAll(PluginLoggerImpl(ctx, "csr")), ctx)
        val port = freePort()
        DoormanSocketServer(port, pnmStorage, workflow, SocketConfig(), ctx).started()
        val client = IdentityManagerServiceClient("127.0.0.1", port, SocketConfig(), ctx).opened()

        assertNotNull(client.pingServer().getWithDefaultTimeout()!!.receivedAt)
        val networkId = UUID.randomUUID()
        // A new id with the name Private succeeds, and the network lands in pnmStorage.
        assertNull(client.newPrivateNetwork(networkId, "Private", true).getWithDefaultTimeout()!!.errorMessage)
        assertEquals("Private", pnmStorage.getPrivateNetwork(networkId)!!.name)
        // A second network with a new id but the same name must be refused with an error message.
        assertNotNull(client.newPrivateNetwork(UUID.randomUUID(), "Private", true).getWithDefaultTimeout()!!.errorMessage)
        assertEquals(emptySet(), client.getApprovedRequests().getWithDefaultTimeout()!!.requests)
        // The hash of a fresh key that no CSR uses.
        val unknownKey = newKeyPair().public.encoded.let(SecureHash::sha256)
        val mapping = client.getPrivateNetworkMapping(unknownKey).getWithDefaultTimeout()!!
        assertEquals(unknownKey, mapping.publicKeyHash)
        // The reply still echoes the requested hash and carries the error text.
        assertEquals("Could not find CSR for public key $unknownKey.", mapping.errorMessage)
    }

    /**
     * An empty CRL issued by CN=Doorman and signed with SHA256withECDSA, which needs an EC private
     * key from the caller.
     */
    private fun crl(key: KeyPair) = JcaX509CRLConverter().getCRL(X509v2CRLBuilder(X500Name("CN=Doorman"), Date())
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)))

    /**
     * Starts a revocation server on a fresh database and a free port with the given socket
     * settings. It returns the port and the CRL storage, so tests can check what the server
     * stored.
     */
    private fun revocationServer(config: SocketConfig): Pair<Int, PersistentCertificateRevocationListStorage> {
        val database = h2Database(NetworkManagementSchemaServices.DoormanSchemaV1).closed()
        val crlStorage = PersistentCertificateRevocationListStorage(database, ctx)
        val workflow = InternalCrrWorkflow(PersistentCertificateRevocationRequestWorkflowStorage(database, ctx),
                PersistentCertificateRevocationRequestStorage(database, ctx), ApproveAll(PluginLoggerImpl(ctx, "crr")), ctx)
        val port = freePort()
        RevocationSocketServer(port, crlStorage, workflow, config, ctx).started()
        return port to crlStorage
    }

    @Test
    fun `the revocation service answers a ping and stores and serves revocation lists`() {
        val (port, crlStorage) = revocationServer(SocketConfig())
        val client = RevocationServiceClient("127.0.0.1", port, SocketConfig(), ctx).opened()

        assertNotNull(client.pingServer().getWithDefaultTimeout()!!.receivedAt)
        val crl = crl(newKeyPair())
        // Saved under the DOORMAN type; reading it from storage and fetching it through the client
        // must both give the same CRL.
        assertNull(client.saveCertificateRevocationList(crl, "DOORMAN", "signer", Instant.now()).getWithDefaultTimeout()!!.errorMessage)
        assertEquals(crl, crlStorage.getCertificateRevocationList("DOORMAN"))
        assertEquals(crl, client.crlRetrieval("DOORMAN").getWithDefaultTimeout()!!.crl)
        // Nothing is stored for TLS, so the reply carries no CRL.
        assertNull(client.crlRetrieval("TLS").getWithDefaultTimeout()!!.crl)
        assertEquals(emptySet(), client.approvedCertificateRevocationRequests().getWithDefaultTimeout()!!.data)
    }

    @Test
    fun `a frame cut short and an unknown protocol ordinal fail to decode`() {
        // The frame decoder allows frames of up to 1 shl 20 = 1048576 bytes, reads a 4-byte length
        // at offset 0 and strips it. StreamToNSProtocolDecoder then maps the ordinal to a
        // NetworkMapProtocol entry.
        fun channel() = EmbeddedChannel(LengthFieldBasedFrameDecoder(1 shl 20, 0, 4, 0, 4),
                StreamToNSProtocolDecoder { ordinal, buf -> NetworkMapProtocol.values()[ordinal].fromStream(buf) })
        // Frame layout: the length of the rest (8 + body), the ordinal, an int 1, then the body.
        // For example, a 7-byte body gives a length of 15 and 19 bytes in all.
        fun frame(ordinal: Int, body: ByteArray) = Unpooled.buffer().writeInt(8 + body.size).writeInt(ordinal).writeInt(1).writeBytes(body)

        val submission = NetworkMapProtocol.SUBMIT_NETWORK_MAP.ordinal
        // The body's first int is 100, but copyOf(7) cuts the buffer's backing array to that int
        // plus "abc", so decoding the submission must fail with a DecoderException.
        val cutShort = assertFails { channel().writeInbound(frame(submission, Unpooled.buffer().writeInt(100).writeBytes("abc".toByteArray()).array().copyOf(7))) }
        assertIs<DecoderException>(cutShort)
        // An ordinal equal to values().size is one past the last entry, so the lookup throws
        // ArrayIndexOutOfBoundsException, which the channel reports wrapped in a DecoderException.
        val unknown = assertFails { channel().writeInbound(frame(NetworkMapProtocol.values().size, ByteArray(0))) }
        assertIs<ArrayIndexOutOfBoundsException>((unknown as DecoderException).cause)
    }

    @Test
    fun `writeAndRead refuses a message that gets no answer and does not send it`() {
        // A raw ServerSocket plays the peer, so the test can read exactly the bytes the client
        // writes.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).closed()
        val client = NetworkMapServiceClient("127.0.0.1", server.localPort, SocketConfig(reconnect = false), ctx).opened()
        // The client is already connected, so accept returns its socket at once.
        val peer = server.accept().closed()

        // A ping response gets no answer, so writeAndRead must fail with
        // InvalidParameterException.
        assertIs<InvalidParameterException>(client.writeAndRead(NetworkMapPingResponse(Instant.now())).cause())
        // A ping written afterwards must be the first frame the peer sees, which shows that the
        // refused message was never sent.
        client.write(NetworkMapPingMessage())
        val frames = DataInputStream(peer.getInputStream())
        // Skips the frame length to reach the ordinal.
        frames.readInt()
        assertEquals(NetworkMapProtocol.PING.ordinal, frames.readInt())
    }

    /**
     * Writes a JKS key store and a JKS trust store into dir, both with the password "password".
     * The key store holds a fresh key with the chain of a leaf certificate issued by root, then
     * root itself. The trust store holds trusted, which is root unless the caller passes another
     * certificate. Returns an SslConfig pointing at both files.
     */
    private fun sslConfig(dir: Path, name: String, root: X509Certificate, rootKey: KeyPair, trusted: X509Certificate = root): SslConfig {
        val key = newKeyPair()
        val keyStore = KeyStore.getInstance("JKS").apply { load(null, null) }
        keyStore.setKeyEntry(name, key.private, "password".toCharArray(), arrayOf(certificate("CN=$name, O=Test, L=London, C=GB", key, root.subjectX500Principal.name, rootKey, ca = false), root))
        val trustStore = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("root", trusted) }
        val keyFile = dir.resolve("$name-keys.jks").also { file -> Files.newOutputStream(file).use { keyStore.store(it, "password".toCharArray()) } }
        val trustFile = dir.resolve("$name-trust.jks").also { file -> Files.newOutputStream(file).use { trustStore.store(it, "password".toCharArray()) } }
        return SslConfig(SslKeyStoreConfig(keyFile.toUri(), "password"), SslTrustStoreConfig(trustFile.toUri(), "password"))
    }

    @Test
    fun `a TLS server answers a client with a certificate of its network and refuses a plain one`(@TempDir dir: Path) {
        val rootKey = newKeyPair()
        val root = certificate("CN=Root, O=Test, L=London, C=GB", rootKey)
        // The server's certificate is issued by the same root as the client's below, and each side
        // trusts that root.
        val (port, _) = revocationServer(SocketConfig(sslConfig = sslConfig(dir, "server", root, rootKey)))

        val tlsClient = RevocationServiceClient("127.0.0.1", port, SocketConfig(sslConfig = sslConfig(dir, "client", root, rootKey)), ctx).opened()
        assertNotNull(tlsClient.pingServer().getWithDefaultTimeout()!!.receivedAt)

        // Not passed through opened, which requires the connection to come up; connect is called
        // directly instead.
        val plainClient = RevocationServiceClient("127.0.0.1", port, SocketConfig(reconnect = false), ctx).closed()
        plainClient.connect()
        // Without TLS, the ping must fail or get no answer within 3 s.
        assertFails { plainClient.pingServer().get(3, TimeUnit.SECONDS) }
    }
}
