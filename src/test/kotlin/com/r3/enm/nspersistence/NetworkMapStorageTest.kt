/*
 * Tests the network map storages on a test database with the network map schema, made for each
 * test and closed after it. Network parameters are saved unsigned and signed later, and a network
 * map can only be saved once the parameters it names are signed. A parameters update goes through
 * NEW, FLAG_DAY and CANCELLED. Node infos pass through staging, quarantine and publication and can
 * be moved in and out of private networks. TestSigner signs the parameters and maps, and its root
 * is expected as the stored parent chain.
 */
package com.r3.enm.nspersistence

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.testing.TestSigner
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.networkParameters
import com.r3.enm.testing.signedNodeInfo
import net.sylarel.core.serialization.serialize
import net.sylarel.nodeapi.internal.network.NetworkMap
import org.hibernate.exception.ConstraintViolationException
import java.security.SignatureException
import java.time.Instant
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetworkMapStorageTest {
    private val ctx = LoggingContext(fileName = "persistence-test")
    private val database = h2Database(NetworkManagementSchemaServices.NetworkMapSchemaV1)
    private val networkMapStorage = PersistentNetworkMapStorage(database, ctx)
    private val nodeInfoStorage = PersistentNodeInfoStorage(database, ctx)
    private val privateNetworkStorage = PersistentPrivateNetworkStorage(database, ctx)
    /**
     * One signer per test instance. Its root is what stored parameters report as their parent
     * certificate chain.
     */
    private val signer = TestSigner()

    @AfterTest
    fun close() = database.close()

    @Test
    fun `network parameters are stored unsigned, then signed, and read back by hash`() {
        val parameters = networkParameters(1)
        // A null signature stores the parameters unsigned. Until a signature is saved,
        // getSignedNetworkParameters returns null for their hash.
        val unsigned = networkMapStorage.saveNetworkParameters(parameters, null)
        assertFalse(unsigned.isSigned())
        // Parameters are looked up by the hash of their serialized bytes.
        val hash = parameters.serialize().hash
        assertNull(networkMapStorage.getSignedNetworkParameters(hash))

        // A signature over other parameters' bytes fails with SignatureException, so a stored
        // signature must cover exactly these parameters' serialized bytes.
        assertFailsWith<SignatureException> { networkMapStorage.saveNetworkParameters(parameters, signer.sign(networkParameters(2).serialize().bytes)) }
        // Saving the same parameters again with a matching signature makes them readable as
        // signed.
        networkMapStorage.saveNetworkParameters(parameters, signer.sign(parameters.serialize().bytes))

        assertEquals(parameters, networkMapStorage.getSignedNetworkParameters(hash)!!.verified())
        // The latest signed parameters report their hash as a string.
        assertEquals(hash.toString(), networkMapStorage.getLatestSignedNetworkParameters()!!.hash)
        assertEquals(listOf(signer.root), networkMapStorage.getLatestSignedNetworkParameters()!!.parentCertificateChain!!.certificates)
    }

    @Test
    fun `a network map is kept per network and needs signed parameters`() {
        val parameters = networkParameters(1)
        val hash = parameters.serialize().hash
        networkMapStorage.saveNetworkParameters(parameters, null)
        val publicMap = NetworkMap(emptyList(), hash, null)
        // A null network id saves the public map. The save fails with IllegalStateException while
        // the parameters the map names are still unsigned.
        assertFailsWith<IllegalStateException> { networkMapStorage.saveNewNetworkMap(null, signer.signed(publicMap)) }

        networkMapStorage.saveNetworkParameters(parameters, signer.sign(parameters.serialize().bytes))
        // The node info whose hash this map lists is never stored in this test, and the save still
        // succeeds.
        val privateMap = NetworkMap(listOf(signedNodeInfo("Bank A").signed.raw.hash), hash, null)
        networkMapStorage.saveNewNetworkMap(null, signer.signed(publicMap))
        networkMapStorage.saveNewNetworkMap("private-1", signer.signed(privateMap))

        // Maps come back with the public map on its own and the private maps keyed by the id given
        // when they were saved.
        val maps = networkMapStorage.getNetworkMaps()
        assertEquals(publicMap, maps.publicNetworkMap!!.networkMap)
        assertEquals(mapOf("private-1" to privateMap), maps.privateNetworkMap.mapValues { it.value.networkMap })
        assertEquals(publicMap, maps.publicNetworkMap!!.toSignedNetworkMap().verified())
        // currentNetworkParameters reports the hash of the signed parameters saved above.
        assertEquals(hash.toString(), networkMapStorage.currentNetworkParameters!!.hash)
    }

    @Test
    fun `a parameters update goes from NEW to its flag day, or is cancelled`() {
        networkMapStorage.saveNetworkParameters(networkParameters(1), null)
        // Saving an update also stores its parameters, which the last line of this test finds as
        // the latest parameters.
        val update = networkMapStorage.saveNewParametersUpdate(networkParameters(2), "bigger transactions", Instant.parse("2027-01-01T00:00:00Z"))
        assertEquals(UpdateStatus.NEW, networkMapStorage.getCurrentParametersUpdate()!!.status)
        // While an update is current, a second update fails. Switching to the flag day also fails
        // while the status is still NEW.
        assertFailsWith<IllegalStateException> { networkMapStorage.saveNewParametersUpdate(networkParameters(3), "another", Instant.now()) }
        assertFailsWith<IllegalStateException> { networkMapStorage.switchFlagDay(update.id) }

        // FLAG_DAY keeps the update current. CANCELLED ends it, so getCurrentParametersUpdate
        // returns null, while the update's parameters stay the latest stored ones.
        networkMapStorage.setParametersUpdateStatus(update, UpdateStatus.FLAG_DAY)
        assertEquals(UpdateStatus.FLAG_DAY, networkMapStorage.getCurrentParametersUpdate()!!.status)
        networkMapStorage.setParametersUpdateStatus(networkMapStorage.getCurrentParametersUpdate()!!, UpdateStatus.CANCELLED)
        assertNull(networkMapStorage.getCurrentParametersUpdate())
        assertEquals(networkParameters(2).serialize().hash.toString(), networkMapStorage.getLatestNetworkParameters()!!.hash)
    }

    @Test
    fun `a node info goes through staging and quarantine, is published and moved into a private network`() {
        val first = signedNodeInfo("Bank A")
        val second = signedNodeInfo("Bank B")
        // Node infos are keyed by the hash of their raw signed bytes.
        val firstHash = first.signed.raw.hash
        val secondHash = second.signed.raw.hash
        nodeInfoStorage.putNodeInfoToStaging(first)
        nodeInfoStorage.putNodeInfoToStaging(second)
        assertEquals(2, nodeInfoStorage.getNodeInfosFromStaging().size)

        // Quarantine takes a hash and a reason, and the reason is kept with the entry.
        nodeInfoStorage.putNodeInfoToQuarantine(firstHash, "unknown to the identity manager")
        assertEquals("unknown to the identity manager", nodeInfoStorage.nodeInfosFromQuarantine.single().quarantineReason)
        // Deleting the quarantined entry removes it, so the lookup by hash returns null.
        nodeInfoStorage.deleteQuarantinedNodeInfo(firstHash)
        assertNull(nodeInfoStorage.getNodeInfoFromQuarantine(firstHash))

        // Publishing with a null network takes the node info out of staging into the public
        // network. It is then readable as a verified node info and has no private network mapping.
        nodeInfoStorage.publishNodeInfoFromStaging(secondHash, null)
        assertNull(nodeInfoStorage.getNodeInfoFromStaging(secondHash))
        assertEquals(second.nodeInfo, nodeInfoStorage.getNodeInfo(secondHash)!!.verified())
        assertNull(nodeInfoStorage.getPrivateNetworkMapping(secondHash))

        val networkId = UUID.randomUUID()
        privateNetworkStorage.createPrivateNetwork(networkId, "Private", true)
        // Nodes are moved by their first legal identity's name. The call without a network id
        // moves the node back to the public network, so its mapping is null.
        nodeInfoStorage.addNodeToPrivateNetwork(second.nodeInfo.legalIdentities.first().name, networkId)
        assertEquals(networkId, nodeInfoStorage.getPrivateNetworkMapping(secondHash))
        nodeInfoStorage.addNodeToPrivateNetwork(second.nodeInfo.legalIdentities.first().name)
        assertNull(nodeInfoStorage.getPrivateNetworkMapping(secondHash))
        // The first node was deleted from quarantine and never published, so both calls on it fail
        // with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { nodeInfoStorage.addNodeToPrivateNetwork(first.nodeInfo.legalIdentities.first().name) }
        assertFailsWith<IllegalArgumentException> { nodeInfoStorage.getPrivateNetworkMapping(firstHash) }
    }

    @Test
    fun `a newer node info of the same node replaces the current one`() {
        val key = com.r3.enm.testing.newKeyPair()
        // The same name and node CA key with serials 1 and 2.
        val old = signedNodeInfo("Bank A", serial = 1, nodeCaKey = key)
        val new = signedNodeInfo("Bank A", serial = 2, nodeCaKey = key)
        nodeInfoStorage.putNodeInfo(old, null)
        nodeInfoStorage.putNodeInfo(new, null)
        // Only the newer node info's hash is among the active node infos.
        assertEquals(listOf(new.signed.raw.hash.toString()), networkMapStorage.getActiveNodeInfos().map { it.nodeInfoHash })
    }

    @Test
    fun `a second private network with an existing name is refused`() {
        privateNetworkStorage.createPrivateNetwork(UUID.randomUUID(), "Private", false)
        // Here a repeated name fails at the database constraint, with
        // ConstraintViolationException, and the first network stays the only one.
        assertFailsWith<ConstraintViolationException> { privateNetworkStorage.createPrivateNetwork(UUID.randomUUID(), "Private", true) }
        assertTrue(privateNetworkStorage.getPrivateNetworks().single().name == "Private")
    }
}
