/*
 * Loads the sample files under config through the parse, validate and convert steps, and checks
 * chosen runtime values. The signer tests patch a sample in memory. One points the key store at a
 * file created for the test. The other replaces signingKeys with an HSM key, to show that
 * validation depends on whether the user's password is set. The last test writes broken copies of
 * the network map sample and runs ConfigCheck's main in a child JVM, because a bad file ends the
 * process. Parse errors exit with 2 and validation errors with 3.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeLocalSigningKeyConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.testing.javaProcess
import com.r3.enm.testing.keyStoreFile
import com.r3.enmplugins.approveall.ApproveAll
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SampleConfigTest {
    private val ctx = LoggingContext(fileName = "config-test")

    /**
     * The path is relative, so these tests need a working directory that contains the config
     * folder.
     */
    private fun sample(name: String): Config =
            ConfigFactory.parseFile(getAndValidateFile(Paths.get("config", name)), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()

    /** The steps every program takes: parse, stop on parse errors, validate, stop on validation errors, convert. */
    private fun <T : RuntimeConfigInstantiable<R>, R> load(config: Config, clazz: kotlin.reflect.KClass<T>): R {
        // Comparing errors to an empty set, rather than asserting on a null result, makes a
        // failure print every error.
        val result = config.parseAs(clazz, ctx = ctx)
        assertEquals(emptySet(), result.errors)
        val userConfig = result.result!!
        // validate returns its errors as a set; conversion runs only after both the parse and
        // validation sets are empty.
        assertEquals(emptySet(), userConfig.validate())
        return userConfig.toRuntimeConfig()
    }

    @Test
    fun `the network map sample becomes its runtime config`() {
        val config = load(sample("network-map.conf"), UserNetworkMapConfig::class)
        assertEquals(10000, config.address.port)
        assertEquals(10001, config.enmListener.port)
        assertEquals(10101, config.identityManager!!.port)
        // The database block becomes data source properties, and the sample's jdbcUrl passes
        // through unchanged.
        assertEquals("jdbc:h2:file:./data/network-map", config.database.toDataSourceProperties().getProperty("jdbcUrl"))
        assertTrue(config.shouldStartShell())
    }

    @Test
    fun `the identity manager sample becomes its runtime config with the built-in plugin`() {
        val config = load(sample("identity-manager.conf"), UserIMConfig::class)
        // getValue throws if the key is absent. The cast expects the issuance workflow to become
        // the issuance runtime class.
        val issuance = config.workflows.getValue("issuance") as RuntimeIssuanceServiceConfig
        // The plugin class name in the sample resolves to the built-in ApproveAll class.
        assertEquals(ApproveAll::class, issuance.plugin.pluginClass)
        assertEquals(10102, config.workflows.getValue("revocation").enmListener.port)
    }

    @Test
    fun `the signer sample becomes its runtime config`(@TempDir dir: Path) {
        val keyStore = keyStoreFile(dir, "signing-key", "password")
        // Only the key-store file path is replaced, so the conversion reads the key store just
        // created in the temporary directory.
        val raw = sample("signer.conf").withValue("signingKeys.\"signing-key\".keyStore.file", ConfigValueFactory.fromAnyRef(keyStore.toString()))
        val config = load(raw, UserSigningServiceConfig::class)
        assertEquals(keyStore, (config.signingKeys.getValue("signing-key") as RuntimeLocalSigningKeyConfig).keyStore.file)
        // The signer keys are the names in the sample's signers block.
        assertEquals(setOf("NetworkParameters", "NetworkMap", "CSR"), config.signers.keys)
    }

    @Test
    fun `a scheduled signer may use an HSM key only when its user's password is configured`(@TempDir dir: Path) {
        val certificates = keyStoreFile(dir, "signing-key", "password")
        // withoutPath removes the sample's signingKeys before the merge. Without it, withFallback
        // would merge the sample key's fields into this HSM key.
        fun withUser(user: String) = ConfigFactory.parseString("""signingKeys."signing-key" { alias = "signing-key", group = "signers", specifier = 1,
                keyStore { host = "127.0.0.1", port = 1792, users = [ { mode = PASSWORD, username = "signer1"$user } ] },
                certificateStore { file = "$certificates", password = "password" } }""").withFallback(sample("signer.conf").withoutPath("signingKeys"))
        // Returns the validation errors alone. Parsing must succeed both with and without the
        // password.
        fun errors(user: String) = withUser(user).parseAs(UserSigningServiceConfig::class, ctx = ctx).result!!.validate()
        assertEquals(emptySet(), errors(", password = \"secret\""))
        // With no password, validation reports every scheduled signer that uses this key,
        // NetworkMap and CSR, with one error each.
        assertEquals(setOf("scheduledSigners The signer [NetworkMap] cannot be scheduled as it requires manual authentication",
                "scheduledSigners The signer [CSR] cannot be scheduled as it requires manual authentication"), errors("").map { it.msg }.toSet())
    }

    private fun runCheck(file: Path): Pair<Int, String> {
        // Runs ConfigCheck's main in a separate JVM, with stderr merged into stdout, so the
        // expected text may come from either stream.
        val process = javaProcess("com.r3.enm.nsconfig.ConfigCheckKt", file.toString()).redirectErrorStream(true).start()
        // Reading all the output before waiting keeps the child from blocking on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        // waitFor returns false if the child is still running after 60 seconds; exitValue would
        // throw in that case.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    @Test
    fun `a bad network map file ends the program with the parsing or the validation exit code`(@TempDir dir: Path) {
        val sample = Files.readString(Paths.get("config", "network-map.conf"))
        // Each case pairs a file text with its expected exit code and a text the output must
        // contain. Removing pollingInterval or giving it a string is a parse error. A value of 10
        // parses but fails validation against the minimum of 1000.
        val cases = listOf(
                sample.replace("pollingInterval = 10000", "") to (2 to "pollingInterval MISSING"),
                sample.replace("pollingInterval = 10000", "pollingInterval = \"often\"") to (2 to "pollingInterval WRONG_TYPE"),
                sample.replace("pollingInterval = 10000", "pollingInterval = 10") to (3 to "pollingInterval 10 must be at least 1000")
        )
        cases.forEachIndexed { index, (text, expected) ->
            val file = dir.resolve("case$index.conf").also { Files.writeString(it, text) }
            val (exitCode, output) = runCheck(file)
            // The child's output is the assertion message, so a failure shows what ConfigCheck
            // printed.
            assertEquals(expected.first, exitCode, output)
            assertTrue(expected.second in output, output)
        }
    }
}
