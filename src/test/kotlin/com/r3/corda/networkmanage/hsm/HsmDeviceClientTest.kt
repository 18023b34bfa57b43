/*
 * Exercises the HSM client classes against a StandInDevice and its card: one connection shared by
 * two threads, a cluster reopened with a longer device list, card logon and RSA deciphering, and
 * the item-list encoding reached by reflection. Each test closes what it opens in a finally or use
 * block, so a failed assertion leaves no connection or card open.
 */
package com.r3.corda.networkmanage.hsm

import BelraTo.CryptoServer
import BelraTo.CryptoServerCluster
import BelraTo.CryptoServerException
import BelraTo.CryptoServerSmartcard
import org.junit.jupiter.api.Test
import standin.hsm.StandInDevice
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Properties
import kotlin.concurrent.thread
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The device client's transport, cluster, card reader and item lists, against the stand-in device and card. */
class HsmDeviceClientTest {
    @Test
    fun `two threads run authenticated commands on one connection`() {
        // The property registers user alice with password secret on the device; the client
        // authenticates below with the same pair.
        StandInDevice(Properties().apply { setProperty("user.alice.password", "secret") }).use { device ->
            val cs = CryptoServer("${device.port}@127.0.0.1")
            try {
                cs.prepareAuthenticationHMAC("alice", "secret")
                cs.keepAuthentication()
                val states = List(2) { mutableListOf<Any>() }
                // Each thread appends 50 results to its own list. Device exceptions are caught and
                // stored as values, so a failure shows up in the comparison instead of ending the
                // thread. join waits for both threads before the assertion.
                states.map { results -> thread { repeat(50) { results += try { cs.authState } catch (e: CryptoServerException) { e } } } }.forEach { it.join() }
                // Expects authState to be 1 on all 100 calls; a call broken by the other thread
                // would put an exception or another value in a list.
                assertEquals(List(2) { List<Any>(50) { 1 } }, states)
            } finally {
                cs.close()
            }
        }
    }

    @Test
    fun `a cluster closed and opened again takes the new device list`() {
        // The loopback listener only provides a port that accepts connections; nothing in the test
        // reads from it.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val device = "${server.localPort}@127.0.0.1"
            val cluster = CryptoServerCluster(arrayOf(device, device), 0)
            cluster.close()
            // The same object, reopened with three entries after close, must not fail on state
            // left over from the two-entry list.
            cluster.open(arrayOf(device, device, device), 0)
            cluster.close()
        }
    }

    @Test
    fun `a wrong PIN is refused each time it is given`() {
        // The card's PIN comes from this system property, so it is set before the card is created.
        System.setProperty("standin.card.pin", "1234")
        val card = CryptoServerSmartcard(":cs2:auto:USB0")
        try {
            // Two tries in a row: the second must still be refused with an exception.
            repeat(2) { assertFailsWith<CryptoServerException> { card.logon("carol", "0000") } }
        } finally {
            card.close()
        }
    }

    @Test
    fun `the card deciphers short and long blocks`() {
        System.setProperty("standin.card.pin", "1234")
        val card = CryptoServerSmartcard(":cs2:auto:USB0")
        try {
            // publicKey yields two byte arrays, read here as the unsigned modulus and exponent, in
            // that order.
            val (modulus, exponent) = card.publicKey.map { BigInteger(1, it) }
            card.logon("carol", "1234")
            val message = "network map".toByteArray()
            val random = SecureRandom()
            /** A PKCS#1 type 2 block for message, encrypted to the card's key, as unsigned bytes. */
            fun encrypt(): ByteArray {
                // Padding length is 256 - 3 - 11 = 242 bytes for the 11-byte message, so the block
                // fills 256 bytes. Zero bytes are replaced by 1 because type 2 padding must be
                // non-zero, which lets the 0 separator be found.
                val padding = ByteArray(256 - 3 - message.size).also { random.nextBytes(it); for (i in it.indices) if (it[i] == 0.toByte()) it[i] = 1 }
                val block = byteArrayOf(0, 2) + padding + byteArrayOf(0) + message
                // Raw RSA on the block. Leading zero bytes are stripped, including any sign byte
                // that toByteArray adds, so the result is 256 bytes, or shorter when the
                // ciphertext's top byte is zero.
                return BigInteger(1, block).modPow(exponent, modulus).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            }
            // Keeps drawing fresh random padding until a ciphertext of each length turns up; only
            // results whose top byte is zero come out at 255 bytes, so the second search may take
            // many tries.
            val long = generateSequence { encrypt() }.first { it.size == 256 }
            val short = generateSequence { encrypt() }.first { it.size == 255 }
            // crypt must accept both the full-length input and the one-byte-short input, and
            // return the message with the padding removed.
            assertContentEquals(message, card.crypt(long))
            assertContentEquals(message, card.crypt(short))
        } finally {
            card.close()
        }
    }

    @Test
    fun `an item list takes an item's value from its offset`() {
        // The class, its constructor and mkItemList are looked up by name and opened with
        // isAccessible, so the test builds an item directly.
        val item = Class.forName("NordeVio.Item")
        val value = item.getDeclaredConstructor(ByteArray::class.java, ByteArray::class.java, Int::class.java)
                .apply { isAccessible = true }.newInstance("AB".toByteArray(), byteArrayOf(1, 2, 3), 1)
        val items = java.lang.reflect.Array.newInstance(item, 1).also { java.lang.reflect.Array.set(it, 0, value) }
        val list = item.getDeclaredMethod("mkItemList", items.javaClass).apply { isAccessible = true }.invoke(null, items) as ByteArray
        // Expected: the name, a 4-byte big-endian length of 2, then the value from offset 1, which
        // is bytes 2 and 3 of 1, 2, 3.
        assertContentEquals(byteArrayOf('A'.code.toByte(), 'B'.code.toByte(), 0, 0, 0, 2, 2, 3), list)
    }
}
