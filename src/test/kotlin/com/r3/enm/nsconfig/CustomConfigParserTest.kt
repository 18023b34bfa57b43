/*
 * Checks that config parsing picks a concrete class from a discriminator field: the workflow type,
 * the signing key's shape, the authentication mode and the signing task type. It also checks that
 * an unknown discriminator value gives a WRONG_TYPE error and a null result rather than an
 * exception. Each test parses an inline HOCON template, or a copy with one value swapped by string
 * replacement. The last test covers the upgrade step that moves a list from one path to another.
 */
package com.r3.enm.nsconfig

import com.r3.enm.core.compatibility.Moved
import com.r3.enm.core.compatibility.upgrade
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserIssuanceServiceConfig
import com.r3.enm.nsconfig.user.UserRevocationServiceConfig
import com.r3.enm.nsconfig.user.signingservice.UserCRLSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.typesafe.config.ConfigFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class CustomConfigParserTest {
    /**
     * Shared by every parse in the class; parseAs logs through it.
     */
    private val ctx = LoggingContext(fileName = "config-test")

    /**
     * The bad-type test swaps the exact text "type = REVOCATION". If that spelling changes, the
     * replacement matches nothing, the parse succeeds and assertNull fails.
     */
    private val imConfig = """
        address = "localhost:10100"
        database { jdbcUrl = "jdbc:h2:mem:test" }
        workflows {
            "issuance" { type = ISSUANCE, updateInterval = 10000, plugin { pluginClass = "ApproveAll" }, enmListener { port = 10101 } }
            "revocation" { type = REVOCATION, crlCacheTimeout = 10000, crlFiles = [], plugin { pluginClass = "ApproveAll" }, enmListener { port = 10102 } }
        }
    """

    @Test
    fun `workflows are parsed by their type, and an unknown type is a wrong type`() {
        // The result is null whenever parsing reports an error, so the !! turns a parse failure
        // into a test failure.
        val parsed = ConfigFactory.parseString(imConfig).parseAs(UserIMConfig::class, ctx = ctx).result!!
        assertIs<UserIssuanceServiceConfig>(parsed.workflows["issuance"])
        assertIs<UserRevocationServiceConfig>(parsed.workflows["revocation"])

        // Only the revocation workflow changes. The expected path quotes the map key and lists the
        // allowed values in brackets.
        val bad = ConfigFactory.parseString(imConfig.replace("type = REVOCATION", "type = AUDIT")).parseAs(UserIMConfig::class, ctx = ctx)
        assertNull(bad.result)
        // Comparing whole sets proves that the one bad field gives exactly one error, with no
        // extra missing-field errors for the chosen subtype.
        assertEquals(setOf(ParsingError("workflows.\"revocation\".type AUDIT should be one of [ISSUANCE, REVOCATION]", ParsingErrorCause.WRONG_TYPE)), bad.errors)
    }

    /**
     * The two signing keys differ in their fields: "local" has a key-store file, while "hsm" has a
     * host, a port and a list of users with different modes. The test checks only the classes they
     * become.
     */
    private val signerConfig = """
        shell {}
        signingKeys {
            "local" { alias = "key", keyStore { file = "key.jks", password = "pw" } }
            "hsm" {
                alias = "key", group = "signers", specifier = 1
                keyStore { host = "localhost", port = 3001, users = [
                    { mode = PASSWORD, username = "alice", password = "secret" },
                    { mode = CARD_READER, username = "bob" },
                    { mode = KEY_FILE, keyFilePath = "carol.key" }
                ] }
            }
        }
        serviceLocations { "network-map" { host = "localhost", port = 10001 } }
        signers {
            "map" { type = NETWORK_MAP, signingKeyAlias = "local", serviceLocationAlias = "network-map" }
            "crl" { type = CRL, signingKeyAlias = "hsm", serviceLocationAlias = "network-map", crlDistributionPoint = "http://localhost/crl", updatePeriod = 1000 }
        }
    """

    @Test
    fun `signing keys, authentication modes and signing tasks are parsed by their discriminators`() {
        val parsed = ConfigFactory.parseString(signerConfig).parseAs(UserSigningServiceConfig::class, ctx = ctx).result!!
        assertIs<UserLocalSigningKeyConfig>(parsed.signingKeys["local"])
        val hsm = assertIs<UserHsmSigningKeyConfig>(parsed.signingKeys["hsm"])
        // The users list keeps its order, so the three modes map one-to-one, in order, onto the
        // three authentication classes.
        assertEquals(listOf(PasswordAuthentication::class, CardReaderAuthentication::class, KeyFileAuthentication::class), hsm.keyStore.users.map { it::class })
        assertIs<UserNetworkMapSigningTaskConfig>(parsed.signers["map"])
        assertIs<UserCRLSigningTaskConfig>(parsed.signers["crl"])
    }

    @Test
    fun `a bad authentication mode or signing task type is a wrong type`() {
        val badMode = ConfigFactory.parseString(signerConfig.replace("mode = CARD_READER", "mode = RETINA")).parseAs(UserSigningServiceConfig::class, ctx = ctx)
        // single() also proves that the bad mode gives exactly one error.
        assertEquals(ParsingErrorCause.WRONG_TYPE, badMode.errors.single().cause)
        // Only a substring of the path is checked, so the exact path of the list element is not
        // pinned. Unlike the workflow error, these allowed values appear without brackets.
        assertEquals(true, badMode.errors.single().path.contains("RETINA should be one of PASSWORD, CARD_READER, KEY_FILE"))

        val badTask = ConfigFactory.parseString(signerConfig.replace("type = CRL", "type = CSV")).parseAs(UserSigningServiceConfig::class, ctx = ctx)
        assertEquals(setOf(ParsingError("signers.\"crl\".type CSV should be one of CSR, CRL, NETWORK_MAP, NETWORK_PARAMETERS", ParsingErrorCause.WRONG_TYPE)), badTask.errors)
    }

    @Test
    fun `an upgrade moves a list to its new path and keeps lists of plain values`() {
        val config = ConfigFactory.parseString("""crlFiles = ["a.crl", "b.crl"], users = [ { name = "alice" } ]""")
        // The rule is keyed on Any::class, the class passed as the root, so it moves the top-level
        // users list to accounts.
        val upgraded = upgrade(config, Any::class, mapOf(Any::class to mapOf("users" to Moved("users", "accounts"))))
        // After the move, the old path is gone and object elements keep their fields under the new
        // path. The string list, which no rule names, is left unchanged.
        assertEquals(false, upgraded.hasPath("users"))
        assertEquals("alice", upgraded.getConfigList("accounts").single().getString("name"))
        assertEquals(listOf("a.crl", "b.crl"), upgraded.getStringList("crlFiles"))
    }
}
