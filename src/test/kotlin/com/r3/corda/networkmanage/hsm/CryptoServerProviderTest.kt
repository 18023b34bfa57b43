package com.r3.corda.networkmanage.hsm

import JalbeRen.CryptoServerDSAKeyGenParameterSpec
import JalbeRen.CryptoServerGCMParameterSpec
import JalbeRen.CryptoServerProvider
import JalbeRen.DumyCertificate
import NordeVio.CryptoServerCXI
import com.r3.enm.testing.certificate
import com.r3.enm.testing.newKeyPair
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.hsm.StandInDevice
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.DSAPrivateKeySpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Properties
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The JCE provider as a library, against the stand-in device: the example first, then the provider's own rules. */
class CryptoServerProviderTest {
    /**
     * The device has user alice with password secret, which is the login withProvider uses.
     */
    private val device = StandInDevice(Properties().apply { setProperty("user.alice.password", "secret") })
    private val data = "some data".toByteArray()

    /**
     * JUnit makes a new instance, and so a new device, for each test, and the device is closed
     * after every test.
     */
    @AfterEach
    fun stop() = device.close()

    /** Opens the provider on the device and logs in, runs [block], logs off. */
    private fun withProvider(open: () -> CryptoServerProvider = { CryptoServerProvider("${device.port}@127.0.0.1", 30000) }, block: (CryptoServerProvider) -> Unit) {
        val provider = open()
        // The login happens before the try, so a failed login never reaches logoff.
        provider.loginPassword("alice", "secret")
        try {
            block(provider)
        } finally {
            provider.logoff()
        }
    }

    @Test
    fun `example - keys, signatures, ciphers, MACs, digests and random bytes on the HSM`() = withProvider { provider ->
        // An EC key pair, generated on the HSM and kept in its key store.
        val pair = KeyPairGenerator.getInstance("EC", provider).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // A KeyStore must be loaded before use; no stream or password is given.
        val keyStore = KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }
        // A private key entry needs a certificate chain, so the provider's dumyCertificateChain is
        // passed; the key has no password.
        keyStore.setKeyEntry("example", pair.private, null, provider.dumyCertificateChain)
        val key = keyStore.getKey("example", null) as PrivateKey

        val signature = Signature.getInstance("SHA256withECDSA", provider).run { initSign(key); update(data); sign() }
        assertTrue(Signature.getInstance("SHA256withECDSA", provider).run { initVerify(pair.public); update(data); verify(signature) })

        val aesKey = KeyGenerator.getInstance("AES", provider).generateKey()
        // The IV comes from the provider's SecureRandom, and decryption must reuse the same IV.
        val iv = IvParameterSpec(ByteArray(16).also { SecureRandom.getInstance("CryptoServer", provider).nextBytes(it) })
        val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding", provider).run { init(Cipher.ENCRYPT_MODE, aesKey, iv); doFinal(data) }
        assertContentEquals(data, Cipher.getInstance("AES/CBC/PKCS5Padding", provider).run { init(Cipher.DECRYPT_MODE, aesKey, iv); doFinal(encrypted) })

        val mac = Mac.getInstance("HmacSHA256", provider).run { init(aesKey); doFinal(data) }
        // HMAC-SHA256 output is 32 bytes.
        assertEquals(32, mac.size)
        // The HSM's SHA-256 digest must equal the JDK default provider's.
        assertContentEquals(MessageDigest.getInstance("SHA-256").digest(data), MessageDigest.getInstance("SHA-256", provider).digest(data))
    }

    @Test
    fun `key store aliases and entries`() = withProvider { provider ->
        val keyStore = KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }
        keyStore.setKeyEntry("key", KeyPairGenerator.getInstance("EC", provider).generateKeyPair().private, null, provider.dumyCertificateChain)
        val trusted = certificate("CN=Trusted, O=Test, L=London, C=GB", newKeyPair())
        keyStore.setCertificateEntry("trusted", trusted)

        // Aliases must list both the key entry and the certificate entry.
        assertEquals(setOf("key", "trusted"), keyStore.aliases().toList().toSet())
        assertTrue(keyStore.isKeyEntry("key") && keyStore.isCertificateEntry("trusted"))
        assertEquals(trusted, keyStore.getCertificate("trusted"))
        assertTrue(keyStore.getCertificate("key") is DumyCertificate)
        keyStore.deleteEntry("key")
        assertFalse(keyStore.containsAlias("key"))
        assertNull(keyStore.getKey("key", null))
    }

    @Test
    fun `signatures are DER for ECDSA and PKCS#1 for RSA and verify outside the HSM`() = withProvider { provider ->
        for ((algorithm, spec) in listOf("EC" to ECPublicKeySpec::class.java, "RSA" to RSAPublicKeySpec::class.java)) {
            val scheme = if (algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA"
            val pair = KeyPairGenerator.getInstance(algorithm, provider).generateKeyPair()
            val signature = Signature.getInstance(scheme, provider).run { initSign(pair.private); update(data); sign() }
            // The JDK's default KeyFactory rebuilds the key from the spec, so verification below
            // runs wholly outside the HSM.
            val public = KeyFactory.getInstance(algorithm).generatePublic(KeyFactory.getInstance(algorithm, provider).getKeySpec(pair.public, spec))
            assertTrue(Signature.getInstance(scheme).run { initVerify(public); update(data); verify(signature) }, scheme)
        }
    }

    @Test
    fun `cipher padding errors`() = withProvider { provider ->
        val key = KeyGenerator.getInstance("AES", provider).generateKey()
        val iv = IvParameterSpec(ByteArray(16))
        fun cbc(padding: String, mode: Int, input: ByteArray) = Cipher.getInstance("AES/CBC/$padding", provider).run { init(mode, key, iv); doFinal(input) }
        // 32 zero bytes encrypted without padding give two whole blocks, which decrypt back to
        // zeros.
        val unpadded = cbc("NoPadding", Cipher.ENCRYPT_MODE, ByteArray(32))
        // The last decrypted byte is 0, which is not a valid PKCS5 pad length (1 to 16).
        assertFailsWith<BadPaddingException> { cbc("PKCS5Padding", Cipher.DECRYPT_MODE, unpadded) }
        // 20 bytes is not a multiple of the 16-byte AES block.
        assertFailsWith<IllegalBlockSizeException> { cbc("PKCS5Padding", Cipher.DECRYPT_MODE, unpadded.copyOf(20)) }

        val gcm = CryptoServerGCMParameterSpec(128, ByteArray(12), "header".toByteArray())
        val sealed = Cipher.getInstance("AES/GCM/NoPadding", provider).run { init(Cipher.ENCRYPT_MODE, key, gcm); doFinal(data) }
        // Changing one ciphertext byte must make the GCM tag check fail on decryption.
        sealed[0] = (sealed[0] + 1).toByte()
        assertFailsWith<AEADBadTagException> { Cipher.getInstance("AES/GCM/NoPadding", provider).run { init(Cipher.DECRYPT_MODE, key, gcm); doFinal(sealed) } }
    }

    /** The public key of an EC key pair made on the HSM, outside the HSM. */
    private fun outside(provider: CryptoServerProvider, public: PublicKey) =
            KeyFactory.getInstance("EC").generatePublic(KeyFactory.getInstance("EC", provider).getKeySpec(public, ECPublicKeySpec::class.java))

    /** Signs on the HSM with [key]; the signature verifies outside it with [public]. */
    private fun signs(provider: CryptoServerProvider, key: PrivateKey, public: PublicKey) {
        val signature = Signature.getInstance("SHA256withECDSA", provider).run { initSign(key); update(data); sign() }
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(public); update(data); verify(signature) })
    }

    @Test
    fun `a provider opened on a PCI device name signs, through the stand-in driver`() {
        // The standin.pci property gives the address that the PCI:0 device name is opened on.
        System.setProperty("standin.pci", "${device.port}@127.0.0.1")
        withProvider({ CryptoServerProvider("PCI:0", 30000) }) { provider ->
            val pair = KeyPairGenerator.getInstance("EC", provider).generateKeyPair()
            signs(provider, pair.private, outside(provider, pair.public))
        }
    }

    @Test
    fun `keys in the external key store are found again by a provider opened anew`(@TempDir dir: Path) {
        // Keys are kept in keys.db under the temp dir, where a second provider with the same
        // config can read them.
        val config = "Device = ${device.port}@127.0.0.1\nStoreKeysExternal = true\nKeyStorePath = ${dir.resolve("keys.db")}\n"
        // A new config stream is made for each opening, because a stream can be read only once.
        val open = { CryptoServerProvider(config.byteInputStream()) }
        lateinit var public: PublicKey
        withProvider(open) { provider ->
            val pair = KeyPairGenerator.getInstance("EC", provider).generateKeyPair().also { public = outside(provider, it.public) }
            KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }.setKeyEntry("stored", pair.private, null, provider.dumyCertificateChain)
        }
        withProvider(open) { provider ->
            val keyStore = KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }
            assertEquals(listOf("stored"), keyStore.aliases().toList())
            // The key found again must sign for the public key exported in the first session.
            signs(provider, keyStore.getKey("stored", null) as PrivateKey, public)
        }
    }

    /**
     * The key bytes are 0 to 15 and the IV bytes are 0, 3, 6 up to 45. Because they are fixed, the
     * JDK can compute the expected outputs.
     */
    private val clearKey = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
    private val clearIv = IvParameterSpec(ByteArray(16) { (it * 3).toByte() })

    @Test
    fun `a cipher used again after doFinal without a new init starts afresh, as the JDK's does`() = withProvider { provider ->
        val padded = Cipher.getInstance("AES/CBC/PKCS5Padding", provider).apply { init(Cipher.ENCRYPT_MODE, clearKey, clearIv) }
        val expected = Cipher.getInstance("AES/CBC/PKCS5Padding").run { init(Cipher.ENCRYPT_MODE, clearKey, clearIv); doFinal(data) }
        // Both doFinal calls must match, so after doFinal the cipher restarts from the IV given to
        // init.
        repeat(2) { assertContentEquals(expected, padded.doFinal(data)) }
        // whole blocks sent by update, nothing left for doFinal
        val blocks = ByteArray(32) { it.toByte() }
        val unpadded = Cipher.getInstance("AES/CBC/NoPadding", provider).apply { init(Cipher.ENCRYPT_MODE, clearKey, clearIv) }
        val expectedBlocks = Cipher.getInstance("AES/CBC/NoPadding").run { init(Cipher.ENCRYPT_MODE, clearKey, clearIv); doFinal(blocks) }
        // update takes both 16-byte blocks and leaves doFinal nothing; the second round must again
        // start from the IV.
        repeat(2) { assertContentEquals(expectedBlocks, unpadded.update(blocks).also { unpadded.doFinal() }) }
        val nonce = ByteArray(12) { it.toByte() }
        // The JDK makes the ciphertext with its 16-byte tag, and the HSM decrypts it.
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.ENCRYPT_MODE, clearKey, GCMParameterSpec(128, nonce)); doFinal(blocks) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding", provider).apply { init(Cipher.DECRYPT_MODE, clearKey, CryptoServerGCMParameterSpec(128, nonce, null)) }
        // The return value of update is ignored, so doFinal must return all 32 plaintext bytes on
        // both rounds.
        repeat(2) { gcm.update(sealed); assertContentEquals(blocks, gcm.doFinal()) }
    }

    @Test
    fun `CBC without an IV chains across updates as in one doFinal`() = withProvider { provider ->
        val blocks = ByteArray(32) { it.toByte() }
        fun cbc() = Cipher.getInstance("AES/CBC/NoPadding", provider).apply { init(Cipher.ENCRYPT_MODE, clearKey) }
        // Two 16-byte updates must equal one 32-byte doFinal, and both ciphers must start from the
        // same IV, although none is given.
        assertContentEquals(cbc().doFinal(blocks), cbc().run { update(blocks, 0, 16) + update(blocks, 16, 16) })
    }

    @Test
    fun `a device failure during a cipher update is thrown, not dropped`() = withProvider { provider ->
        val cipher = Cipher.getInstance("AES/CBC/NoPadding", provider).apply { init(Cipher.ENCRYPT_MODE, clearKey, clearIv) }
        // Logging off makes the next device operation fail.
        provider.logoff()
        try {
            assertFailsWith<ProviderException> { cipher.update(ByteArray(32)) }
        } finally {
            // This logs in again so that the logoff in withProvider finds a session.
            provider.loginPassword("alice", "secret")
        }
    }

    @Test
    fun `AAD given in several parts is all authenticated, as by the JDK`() = withProvider { provider ->
        val nonce = ByteArray(12) { it.toByte() }
        val expected = Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.ENCRYPT_MODE, clearKey, GCMParameterSpec(128, nonce)); updateAAD("header".toByteArray()); doFinal(data) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding", provider).run {
            init(Cipher.ENCRYPT_MODE, clearKey, CryptoServerGCMParameterSpec(128, nonce, null))
            // The same AAD is given in two parts, and both must be authenticated for the output to
            // match the JDK's.
            updateAAD("head".toByteArray())
            updateAAD("er".toByteArray())
            doFinal(data)
        }
        assertContentEquals(expected, sealed)
    }

    @Test
    fun `getOutputSize makes room for the whole result`() = withProvider { provider ->
        val block = ByteArray(16)
        // ISO10126 padding on one whole 16-byte block adds a full block, so the result is 32
        // bytes.
        val iso = Cipher.getInstance("AES/CBC/ISO10126Padding", provider).run {
            init(Cipher.ENCRYPT_MODE, clearKey, clearIv)
            // doFinal into a buffer of getOutputSize bytes throws ShortBufferException if that
            // size is too small.
            ByteArray(getOutputSize(block.size)).also { doFinal(block, 0, block.size, it, 0) }
        }
        // The padding bytes are random and decryption ignores them, so the JDK recovers the block.
        assertContentEquals(block, Cipher.getInstance("AES/CBC/ISO10126Padding").run { init(Cipher.DECRYPT_MODE, clearKey, clearIv); doFinal(iso) })

        val pair = KeyPairGenerator.getInstance("RSA", provider).generateKeyPair()
        // RSA output is the full modulus length even for the 9-byte input, and getOutputSize must
        // allow for that.
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider).run {
            init(Cipher.ENCRYPT_MODE, pair.public)
            ByteArray(getOutputSize(data.size)).also { doFinal(data, 0, data.size, it, 0) }
        }
        assertContentEquals(data, Cipher.getInstance("RSA/ECB/PKCS1Padding", provider).run { init(Cipher.DECRYPT_MODE, pair.private); doFinal(rsa) })
    }

    @Test
    fun `MACs match the JDK's`() = withProvider { provider ->
        // a padded CBC-MAC is the last block of the CBC encryption with PKCS#5 padding, a full padding block on whole blocks
        fun cbcMac(input: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").run { init(Cipher.ENCRYPT_MODE, clearKey, clearIv); doFinal(input) }.takeLast(16).toByteArray()
        // 16 bytes encrypt to 32 with padding, and the MAC is the last 16.
        val block = ByteArray(16) { it.toByte() }
        assertContentEquals(cbcMac(block), Mac.getInstance("AESwithPKCS5Padding", provider).run { init(clearKey, clearIv); doFinal(block) })
        // no data and no IV: no block to chain, the MAC is the zero IV
        assertContentEquals(ByteArray(16), Mac.getInstance("AES", provider).run { init(clearKey); doFinal() })

        val expected = Mac.getInstance("HmacSHA256").run { init(clearKey); doFinal(data) }
        val hmac = Mac.getInstance("HmacSHA256", provider).run { init(clearKey); update(data); ByteArray(expected.size).also { doFinal(it, 0) } }
        assertContentEquals(expected, hmac)
    }

    private fun keyStore(provider: CryptoServerProvider) = KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }

    private fun ecKey(provider: CryptoServerProvider) = KeyPairGenerator.getInstance("EC", provider).generateKeyPair().private

    @Test
    fun `a key stored under a key specifier is found again`() = withProvider { provider ->
        provider.setProperty("KeySpecifier", "5")
        val keyStore = keyStore(provider)
        keyStore.setKeyEntry("key", ecKey(provider), null, provider.dumyCertificateChain)
        assertNotNull(keyStore.getKey("key", null))
    }

    @Test
    fun `deleting an entry read before deletes that entry, not one of another specifier`() = withProvider { provider ->
        val keyStore = keyStore(provider)
        keyStore.setKeyEntry("key", ecKey(provider), null, provider.dumyCertificateChain)
        provider.setProperty("KeySpecifier", "5")
        // The same alias is stored again, this time under specifier 5.
        keyStore.setKeyEntry("key", ecKey(provider), null, provider.dumyCertificateChain)
        provider.setProperty("KeySpecifier", "-1")
        // Under specifier -1 a "key" entry is still found, and deleteEntry must remove that same
        // entry.
        assertNotNull(keyStore.getKey("key", null))
        keyStore.deleteEntry("key")
        provider.setProperty("KeySpecifier", "5")
        assertTrue(keyStore.containsAlias("key"))
    }

    @Test
    fun `aliases pass over unnamed keys at the end of the key list`() = withProvider { provider ->
        val keyStore = keyStore(provider)
        keyStore.setKeyEntry("key", ecKey(provider), null, provider.dumyCertificateChain)
        // This key is made through the device API with no name, after the named key, so it sits at
        // the end of the key list.
        provider.cryptoServer.generateKey(0, CryptoServerCXI.KeyAttributes().apply { setAlgo(2); setSize(128) })
        assertEquals(listOf("key"), keyStore.aliases().toList())
    }

    @Test
    fun `the public key of a key whose curve the HSM holds as an encoded OID names that curve`() = withProvider { provider ->
        val secp256r1 = ASN1ObjectIdentifier("1.2.840.10045.3.1.7")
        // The curve is set as the encoded OID bytes, and the name lets the store find the key by
        // alias.
        provider.cryptoServer.generateKey(0, CryptoServerCXI.KeyAttributes().apply { setAlgo(4); setName("oid"); setCurve(secp256r1.encoded) })
        val encoded = keyStore(provider).getCertificate("oid").publicKey.encoded
        assertEquals(secp256r1, SubjectPublicKeyInfo.getInstance(ASN1InputStream(encoded).readObject()).algorithm.parameters)
    }

    @Test
    fun `a key pair the HSM fails to generate is an exception, not null`() {
        // No login is made, so generation must fail as a ProviderException rather than return
        // null.
        val provider = CryptoServerProvider("${device.port}@127.0.0.1", 30000)
        assertFailsWith<ProviderException> { KeyPairGenerator.getInstance("EC", provider).generateKeyPair() }
    }

    @Test
    fun `DSA keys keep the provider's export setting, after a key size and after a provider spec`() = withProvider { provider ->
        provider.setProperty("Export", "1")
        for (init in listOf<(KeyPairGenerator) -> Unit>({ it.initialize(1024) }, { it.initialize(CryptoServerDSAKeyGenParameterSpec()) })) {
            val pair = KeyPairGenerator.getInstance("DSA", provider).apply(init).generateKeyPair()
            KeyFactory.getInstance("DSA", provider).getKeySpec(pair.private, DSAPrivateKeySpec::class.java)
        }
    }
}
