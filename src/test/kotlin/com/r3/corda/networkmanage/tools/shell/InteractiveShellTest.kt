/*
 * Runs the network map shell commands through a CRaSH shell over an H2 database, feeding whole
 * command lines and scripted answers and reading back the printed text. The fields create the
 * storage and start the shell when the test object is built, so each test gets its own database
 * and shell; close stops the shell first and then closes the database. Tests seed storage
 * directly, run a command, and then check both the output and the storage the command should have
 * changed.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.corda.networkmanage.doorman.PrivateNetworkManager
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkStorage
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommands
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommandsImpl
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.signedNodeInfo
import org.crsh.shell.ShellFactory
import org.crsh.shell.ShellProcessContext
import org.crsh.shell.ShellResponse
import org.crsh.text.Chunk
import org.crsh.text.Text
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The network map's shell commands, run as command lines of a CRaSH session on an H2 database. */
class InteractiveShellTest {
    private val ctx = LoggingContext(fileName = "shell-test")
    private val database = h2Database(NetworkManagementSchemaServices.NetworkMapSchemaV1)
    private val nodeInfoStorage = PersistentNodeInfoStorage(database, ctx)
    private val privateNetworkStorage = PersistentPrivateNetworkStorage(database, ctx)
    /**
     * The port is found by binding port 0 and reading the number back. startShell returns the
     * function that close calls to stop the shell.
     */
    private val stopShell = startShell(RuntimeShellConfig(ServerSocket(0).use { it.localPort }), NetworkMapShellCommandsImpl(
            PersistentNetworkMapStorage(database, ctx), nodeInfoStorage,
            PrivateNetworkManager(privateNetworkStorage, nodeInfoStorage, null, ShellRenderer, ctx),
            NetworkMapClientHealthChecker(emptyMap(), ctx), ctx) {}, NetworkMapShellCommands::class.java, ctx)

    @AfterTest
    fun close() {
        stopShell()
        database.close()
    }

    /** Runs a command line, answering its prompts in turn; returns what it printed. */
    private fun shell(line: String, vararg answers: String): String {
        val output = StringBuilder()
        // Answers are used in the order given; once they run out, readLine returns null.
        val input = ArrayDeque(answers.toList())
        val ended = CountDownLatch(1)
        // A new shell and process are created for each call. Completion is signalled through end
        // and the latch, not by execute returning.
        InteractiveShell.context().getPlugin(ShellFactory::class.java).create(null).createProcess(line).execute(object : ShellProcessContext {
            override fun getWidth() = 200
            override fun getHeight() = 50
            override fun takeAlternateBuffer() = false
            override fun releaseAlternateBuffer() = false
            override fun getProperty(propertyName: String): String? = null
            override fun readLine(msg: String, echo: Boolean): String? = input.removeFirstOrNull()
            override fun getConsumedType() = Chunk::class.java
            // Only Text chunks are kept; other chunk kinds are dropped.
            override fun provide(element: Chunk) { if (element is Text) output.append(element.text) }
            override fun flush() {}
            override fun end(response: ShellResponse) {
                // The final response message is appended as well, so text carried in the response
                // rather than printed still reaches the caller's assertions.
                output.append(response.message)
                ended.countDown()
            }
        })
        // Fails the test if the command has not ended within a minute, instead of hanging.
        assertTrue(ended.await(1, TimeUnit.MINUTES))
        return output.toString()
    }

    @Test
    fun `view shows a quarantined node info and run purges it`() {
        val nodeInfo = signedNodeInfo("Bank A")
        val hash = nodeInfo.signed.raw.hash
        // The node info is staged first, then quarantined by hash with a reason that view must
        // show.
        nodeInfoStorage.putNodeInfoToStaging(nodeInfo)
        nodeInfoStorage.putNodeInfoToQuarantine(hash, "unknown to the identity manager")

        val view = shell("view quarantinedNodeInfos")
        assertTrue(hash.toString() in view && "unknown to the identity manager" in view, view)
        shell("run purgeQuarantinedNodeInfo nodeInfoHash: $hash")
        // The purge must leave the quarantine empty.
        assertEquals(emptyList(), nodeInfoStorage.nodeInfosFromQuarantine)
    }

    @Test
    fun `man describes a command and an unknown one is answered with the list of commands`() {
        val man = shell("man purgeQuarantinedNodeInfo")
        assertTrue("Remove a node info from the quarantine table" in man && "nodeInfoHash: String" in man, man)
        val unknown = shell("view purge")
        // The error lists only the view options, so the name of a run command must not appear in
        // it.
        assertTrue("Unknown option 'purge'" in unknown && "quarantinedNodeInfos" in unknown && "purgeQuarantinedNodeInfo" !in unknown, unknown)
    }

    @Test
    fun `the private network menu adds a network and moves a node into it, reporting a bad UUID`() {
        val nodeInfo = signedNodeInfo("Bank A")
        nodeInfoStorage.putNodeInfo(nodeInfo, null)
        // Scripted menu answers: 2, then the name Network One, then N and Y for the next two
        // prompts, then 5 to leave.
        shell("run privateNetworkManager", "2", "Network One", "N", "Y", "5")
        val network = privateNetworkStorage.getPrivateNetworks().single()
        assertEquals("Network One", network.name)

        // Option 3 is tried first with a bad id, which must print an error and return to the menu.
        // It is tried again with the real id and the node's X.500 name, and 5 then exits.
        val menu = shell("run privateNetworkManager", "3", "not-a-uuid", "3", network.id, "O=Bank A, L=London, C=GB", "5")
        assertTrue("Invalid UUID string: not-a-uuid" in menu && "Node successfully added to private network" in menu, menu)
        // The node's hash must now map to the new network's UUID.
        assertEquals(UUID.fromString(network.id), nodeInfoStorage.getPrivateNetworkMapping(nodeInfo.signed.raw.hash))
    }
}
