/*
 * Builds HsmSigner objects the way the signer program does, with an Authenticator and a provider
 * pointed at a StandInDevice, and checks that each login method yields a signature by the expected
 * certificate. The device is created on first use from a PKCS#12 store holding the test key, plus
 * user entries for password, key-file and card login. It is closed after each test. The last test
 * checks that a refused password surfaces the device's error code, both in the raw exception and
 * through mapCryptoServerException.
 */
package com.r3.corda.networkmanage.hsm

import BelraTo.CryptoServerException
import BelraTo.CryptoServerSmartcard
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.signer.HsmSigner
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.testing.certificate
import com.r3.enm.testing.newKeyPair
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.hsm.StandInDevice
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.RSAPrivateCrtKey
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** HSM signers built as the signer program builds them, against the stand-in device. */
class HsmSignerTest {
    @TempDir
    lateinit var dir: Path
    private val ctx = LoggingContext(fileName = "hsm-test")
    private val keyPair = newKeyPair()
    private val certificate = certificate("CN=HSM signer, O=Test, L=London, C=GB", keyPair)
    private val device by lazy {
        val keys = dir.resolve("keys.p12")
        // Uses the same alias, signing-key, and the same certificate that the signer is given
        // later, so the device's key and the certificate store agree.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("signing-key", keyPair.private, "pw".toCharArray(), arrayOf(certificate)) }
        Files.newOutputStream(keys).use { store.store(it, "pw".toCharArray()) }
        StandInDevice(Properties().apply {
            setProperty("user.alice.password", "secret")
            // keyFile() and cardKeyFile() write their files into dir as a side effect while the
            // properties are built.
            setProperty("user.bob.keyFile", keyFile().toString())
            setProperty("user.carol.keyFile", cardKeyFile().toString())
            setProperty("keys", keys.toString())
            setProperty("keys.password", "pw")
            // The group and specifier match the "signers" and 1 that signer passes to
            // createProvider.
            setProperty("keys.group", "signers")
            setProperty("keys.specifier", "1")
        })
    }

    /** An RSA key file in the client's format, unencrypted. */
    private fun keyFile(): Path {
        // A fresh 2048-bit key for each device. The device gets this path, and
        // KeyFileAuthentication for bob reads the same bob.key file.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private as RSAPrivateCrtKey
        val values = listOf("MOD" to key.modulus, "PEXP" to key.publicExponent, "SEXP" to key.privateExponent, "P" to key.primeP, "Q" to key.primeQ,
                "U" to key.crtCoefficient, "dP" to key.primeExponentP, "dQ" to key.primeExponentQ)
        // Each RSA component is written as NAME=hex, one per line.
        return Files.write(dir.resolve("bob.key"), values.map { (name, value) -> "$name=${value.toString(16)}" })
    }

    /** The public part of the stand-in card's key, read from the card, as a key file. */
    private fun cardKeyFile(): Path {
        val card = CryptoServerSmartcard(":cs2:auto:USB0")
        // Only the modulus and public exponent are written. The card is closed whether or not
        // reading its key throws.
        val (modulus, exponent) = try { card.publicKey.map { BigInteger(1, it) } } finally { card.close() }
        return Files.write(dir.resolve("card.key"), listOf("MOD=${modulus.toString(16)}", "PEXP=${exponent.toString(16)}"))
    }

    @AfterEach
    fun stop() = device.close()

    private fun signer(user: Authentication): HsmSigner {
        // The certificate store holds only the certificate, under the alias the signer asks for.
        val certificates = X509KeyStore(KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("signing-key", certificate) })
        // The device address uses the port@host form, as in the device client tests.
        return HsmSigner(Authenticator(listOf(user), createProvider("signers", 1, "${device.port}@127.0.0.1"), 1, ctx), "signing-key", listOf(certificates), ctx)
    }

    private fun assertSigns(user: Authentication) {
        val data = "network map".toByteArray()
        // withAuthenticatedSigner logs the user in before running the block, and signBytes signs
        // through the device.
        val signature = signer(user).withAuthenticatedSigner { it.signBytes(data) }
        assertEquals(certificate, signature.by)
        // verify throws if the signature does not match the data, which fails the test.
        signature.verify(data)
    }

    @Test
    fun `a password user signs`() = assertSigns(PasswordAuthentication("alice", "secret"))

    @Test
    fun `a key file user signs`() = assertSigns(KeyFileAuthentication("bob", dir.resolve("bob.key"), ""))

    @Test
    fun `a card reader user signs`() {
        // The card PIN property must be set before the card user logs in.
        System.setProperty("standin.card.pin", "1234")
        assertSigns(CardReaderAuthentication("carol"))
    }

    @Test
    fun `a wrong password is refused with the device's error`() {
        val error = assertFailsWith<CryptoServerException> { signer(PasswordAuthentication("alice", "wrong")).withAuthenticatedSigner { } }
        // The raw exception carries the device's E_AUTH_FAILED in ErrorCode.
        assertEquals(StandInDevice.E_AUTH_FAILED, error.ErrorCode)
        // Wrapped in a RuntimeException first, so mapCryptoServerException has to handle the
        // device exception as a cause and still put the code text into its message.
        assertTrue(mapCryptoServerException(RuntimeException(error)).message!!.contains("B0830010"))
    }
}
