// Stand-in for the hardware security module that BelraTo.CryptoServer reaches over TCP ("port@host"): the
// device is not rebuilt. This plain TCP server speaks the framing BelraTo.CryptoServer fixes (command, answer,
// error and filler frames, challenges, the password (HMAC) and key file (RSA) authentication layers, Diffie-Hellman
// sessions with secure messaging mode 3) and answers the key and crypto commands NordeVio.CryptoServerCXI sends
// (module 0x68, see Cxi.kt) with keys it holds in memory.
package standin.hsm

import BelraTo.CryptoServerRSAKey
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.FileInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.RSAPublicKeySpec
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/** A refusal: the device answers an error frame with [code]. */
class DeviceError(val code: Int) : Exception("device error 0x%08X".format(code))

/**
 * The device, listening on [settings] `host` (default 127.0.0.1) and `port` (0: a free one, see [port]).
 * Users: `user.NAME.password` (HMAC password login) or `user.NAME.keyFile` (key file login: the RSA key file of the
 * client's format, of which the device reads the public part). Keys: the private key entries of the PKCS12 file
 * `keys` (password `keys.password`) are stored under their alias with their certificate, in key group `keys.group`
 * and specifier `keys.specifier`; the keys made through the device live as long as it runs.
 */
class StandInDevice(settings: Properties) : Closeable {
    companion object {
        const val E_UNKNOWN = 0xB0830001.toInt()
        const val E_USER = 0xB0830004.toInt()
        const val E_AUTH_FAILED = 0xB0830010.toInt()
        const val E_NOT_AUTHENTICATED = 0xB0830012.toInt()
        const val E_SESSION = 0xB0830013.toInt()
        const val E_SECURE_MESSAGING = 0xB0830014.toInt()
        const val E_FAILED = 0xB0680040.toInt()

        private val DH_P = BigInteger("00E34A531453AB1F9B67CC67DBD8F654D210E1601E6C2662FD9E64A6B3CF9CA385BB44538D97ECACBFE76E4EA6BF41CC42ED60D47766C8AB442CADC3CD7509EAC04A5DF1BF77F710E97006C118DAA3B7E21032FE433ADC2A3F7F3E80C18494AC884F7D81AB5F890A13141E9E5A57EC30644FDAE17088F024711CE147C8AD7E8CA36A4F6EFAFFC8F6731FB8A52F450024580E3AB86D5EE8A6A612AF2A3FBB906F888332933191936A7C20AC197F8B6E175DB4A6AA8A26DD0C10AF7E9423C347FB2F8DAA7773FBD0E1203E90A023EC329EC0AC36842CFC922F6D20C098A239EB08EF0AB0C1C75ED311118F96D2CC8C475E9F4725E27354E7425DAD4372EDF4C5C4C7", 16)
        private const val MECH_RSA_SIGN = 0
        private const val MECH_HMAC = 4
        private const val HASH_SHA256: Byte = 4
    }

    private class User(val name: String, val password: ByteArray?, val publicKey: PublicKey?) {
        val mech = if (password != null) MECH_HMAC else MECH_RSA_SIGN

        fun verify(signed: ByteArray, signature: ByteArray): Boolean = if (password != null) {
            MessageDigest.isEqual(Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(password, "Hmac")); doFinal(signed) }, signature)
        } else {
            Signature.getInstance("SHA256withRSA").run { initVerify(publicKey); update(signed); verify(signature) }
        }
    }

    private val random = SecureRandom()
    private val cxi = Cxi(random)
    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val sessionIds = AtomicInteger()
    private val server = ServerSocket(settings.getProperty("port", "0").toInt(), 50, InetAddress.getByName(settings.getProperty("host", "127.0.0.1")))
    val port: Int get() = server.localPort

    init {
        settings.stringPropertyNames().filter { it.startsWith("user.") }.map { it.substring(5, it.lastIndexOf('.')) }.toSet().forEach { name ->
            val keyFile = settings.getProperty("user.$name.keyFile")?.let { CryptoServerRSAKey(it) }
            val publicKey = keyFile?.let { KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(it.modulus, it.publicExponent)) }
            users[String(userId(name), Charsets.ISO_8859_1)] = User(name, settings.getProperty("user.$name.password")?.toByteArray(Charsets.ISO_8859_1), publicKey)
        }
        settings.getProperty("keys")?.let { file ->
            val password = settings.getProperty("keys.password", "").toCharArray()
            val store = java.security.KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, password) } }
            store.aliases().toList().filter { store.isKeyEntry(it) }.forEach { alias ->
                val certificate = store.getCertificate(alias) as X509Certificate
                cxi.load(alias, store.getKey(alias, password) as PrivateKey, certificate, settings.getProperty("keys.group", ""), settings.getProperty("keys.specifier", "-1").toInt())
            }
        }
        thread(isDaemon = true, name = "stand-in HSM") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    override fun close() = server.close()

    /** Names of up to 8 bytes are their own zero-padded id; the device maps longer ones. */
    private fun userId(name: String): ByteArray {
        val bytes = name.toByteArray(Charsets.ISO_8859_1)
        return if (bytes.size <= 8) bytes.copyOf(8) else MessageDigest.getInstance("SHA-256").digest(bytes).copyOf(8)
    }

    private fun user(id: ByteArray) = users[String(id, Charsets.ISO_8859_1)] ?: throw DeviceError(E_USER)

    private inner class Connection {
        var challenge: ByteArray? = null
        var challengeId: Byte = 0
    }

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream().buffered())
        val connection = Connection()
        while (true) {
            val head = ByteArray(4)
            try { input.readFully(head) } catch (e: EOFException) { return }
            val frame = head + ByteArray(int(head, 1, 3) - 4).also { input.readFully(it) }
            socket.getOutputStream().write(answerFrame(frame, connection))
        }
    }

    private fun answerFrame(frame: ByteArray, connection: Connection): ByteArray {
        if (frame[0] != 0xEC.toByte()) return answer(frame, connection, null)
        val session = sessions[(frame[4].toInt() and 0xff) or ((frame[5].toInt() and 0xff) shl 8)] ?: return error(E_SESSION)
        synchronized(session) {
            val clear = try { session.open(frame) } catch (e: DeviceError) { return error(e.code) }
            return session.seal(answer(clear, connection, session))
        }
    }

    private fun answer(frame: ByteArray, connection: Connection, session: Session?): ByteArray = try {
        process(frame, connection, session, mutableSetOf())
    } catch (e: DeviceError) {
        error(e.code)
    } catch (e: Exception) {
        error(E_FAILED)
    }

    private fun process(frame: ByteArray, connection: Connection, session: Session?, authenticated: MutableSet<String>): ByteArray {
        when (frame[0].toInt() and 0xff) {
            0xAC -> if (frame[4].toInt() == 2) {
                val inner = frame.copyOfRange(8, frame.size)
                val answer = if (inner.isEmpty()) ByteArray(0) else process(inner, connection, session, authenticated)
                connection.challenge = ByteArray(8).also(random::nextBytes)
                connection.challengeId++
                return frame(0xAA, byteArrayOf(2, connection.challengeId, 8, 0) + connection.challenge!! + answer)
            } else {
                val user = user(frame.copyOfRange(5, 13))
                val challenge = connection.challenge
                if (challenge == null || frame[14] != connection.challengeId) throw DeviceError(E_AUTH_FAILED)
                val sigLength = int(frame, 15, 2)
                val inner = frame.copyOfRange(if (user.mech == MECH_HMAC) 20 + sigLength else (17 + sigLength + 3) / 4 * 4, frame.size)
                if (!user.verify(inner + challenge, frame.copyOfRange(17, 17 + sigLength))) throw DeviceError(E_AUTH_FAILED)
                authenticated += user.name
                return process(inner, connection, session, authenticated)
            }
            0x9C -> return frame(0x9A, command(int(frame, 4, 2), frame[6].toInt() and 0xff, frame.copyOfRange(8, frame.size), session, authenticated))
            else -> throw DeviceError(E_UNKNOWN)
        }
    }

    private fun command(command: Int, function: Int, data: ByteArray, session: Session?, authenticated: Set<String>): ByteArray {
        val users = authenticated + session?.users.orEmpty()
        return when {
            command == 0x83 && function == 15 -> when (data[0].toInt()) {
                0x70 -> byteArrayOf(0, 0, 0, 0, user(userId(String(data, 1, data.size - 1, Charsets.ISO_8859_1).trimEnd('\u0000'))).mech.toByte(), 0)
                0x48 -> byteArrayOf(HASH_SHA256)
                0 -> userId(String(data, 1, data.size - 1, Charsets.ISO_8859_1))
                else -> throw DeviceError(E_UNKNOWN)
            }
            // the secure messaging mode on offer: 3 (AES-CBC with CMAC)
            command == 0x83 && function == 10 && data.isEmpty() -> byteArrayOf(3)
            command == 0x83 && function == 10 -> openSession(data, users)
            command == 0x83 && function == 11 -> ByteArray(0).also { sessions.remove(int(data, 0, 2)) }
            command == 0x83 && function == 7 -> byteArrayOf(0, 0, 0, if (users.isEmpty()) 0 else 1)
            command == Cxi.MODULE -> if (users.isEmpty()) throw DeviceError(E_NOT_AUTHENTICATED) else cxi.call(function, data)
            else -> throw DeviceError(E_UNKNOWN)
        }
    }

    /** Diffie-Hellman over the client's 2048-bit group: the session holds the users authenticated so far. */
    private fun openSession(data: ByteArray, users: Set<String>): ByteArray {
        if (users.isEmpty()) throw DeviceError(E_NOT_AUTHENTICATED)
        val exponent = BigInteger(256, random)
        val id = sessionIds.incrementAndGet() and 0xffff
        val counter = ByteArray(16).also(random::nextBytes)
        val secret = BigInteger(1, data.copyOfRange(3, data.size)).modPow(exponent, DH_P)
        sessions[id] = Session(id, data[1].toInt(), unsigned(secret), counter.copyOf(), users)
        return byteArrayOf((id shr 8).toByte(), id.toByte()) + counter + unsigned(BigInteger.valueOf(5).modPow(exponent, DH_P))
    }

    private class Session(val id: Int, mode: Int, secret: ByteArray, val counter: ByteArray, val users: Set<String>) {
        val sessionKey: SecretKeySpec
        val macKey: SecretKeySpec

        init {
            if (mode != 3) throw DeviceError(E_SECURE_MESSAGING)
            val idBytes = byteArrayOf((id shr 8).toByte(), id.toByte())
            val ks = hmac(MessageDigest.getInstance("SHA-256").digest("HMAC".toByteArray() + idBytes), secret)
            sessionKey = SecretKeySpec(hmac(ks, "CBC-Enc".toByteArray() + idBytes), "AES")
            macKey = SecretKeySpec(hmac(ks, "CMAC-Auth".toByteArray() + idBytes), "AES")
        }

        private fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

        private fun next() {
            for (i in 15 downTo 0) if (++counter[i] != 0.toByte()) break
        }

        private fun cmac(data: ByteArray) = Mac.getInstance("AESCMAC", Cxi.BC).run { init(macKey); doFinal(data) }

        private fun counterIv() = aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, sessionKey, null, counter)

        /** The clear command in a secure messaging (0xEC) frame. */
        fun open(frame: ByteArray): ByteArray {
            val body = frame.copyOf(frame.size - 16)
            if (!cmac(body).contentEquals(frame.copyOfRange(frame.size - 16, frame.size))) throw DeviceError(E_SECURE_MESSAGING)
            val decrypted = aes("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, sessionKey, counterIv(), body.copyOfRange(8, body.size))
            next()
            return decrypted.copyOf(decrypted.indexOfLast { it != 0.toByte() })
        }

        /** The answer in a secure messaging (0xEA) frame. */
        fun seal(clear: ByteArray): ByteArray {
            val encrypted = aes("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, sessionKey, counterIv(), clear + byteArrayOf(0x80.toByte()) + ByteArray(15 - clear.size % 16))
            val framed = frame(0xEA, byteArrayOf(id.toByte(), (id shr 8).toByte(), 3, 0) + encrypted + ByteArray(16))
            return (framed.copyOf(framed.size - 16) + cmac(framed.copyOf(framed.size - 16))).also { next() }
        }
    }
}

private fun aes(transformation: String, mode: Int, key: SecretKeySpec, iv: ByteArray?, data: ByteArray): ByteArray =
        Cipher.getInstance(transformation).run { if (iv == null) init(mode, key) else init(mode, key, IvParameterSpec(iv)); doFinal(data) }

private fun unsigned(i: BigInteger): ByteArray = i.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

/** A big-endian number of [length] bytes at [offset]. */
internal fun int(b: ByteArray, offset: Int, length: Int) = (offset until offset + length).fold(0) { n, i -> (n shl 8) or (b[i].toInt() and 0xff) }

/** A frame: [tag], the 3-byte total length, then [body]. */
private fun frame(tag: Int, body: ByteArray): ByteArray {
    val length = 4 + body.size
    return byteArrayOf(tag.toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte()) + body
}

private fun error(code: Int) = frame(0x9E, byteArrayOf((code shr 24).toByte(), (code shr 16).toByte(), (code shr 8).toByte(), code.toByte()))

/** Starts the device with the settings file given, and runs until stopped. */
fun main(args: Array<String>) {
    val settings = Properties().apply { FileInputStream(args[0]).use { load(it) } }
    val device = StandInDevice(settings)
    println("Stand-in HSM listening on port ${device.port}")
    Thread.currentThread().join()
}
