// Stand-in for the key and crypto module (0x68) of the hardware security module: the operations NordeVio.CryptoServerCXI
// asks for, carried out here with BouncyCastle and the JDK on keys the device holds. Data and answers are item lists
// (2-byte tag, 4-byte length, value); the function codes, tags and attribute ids are the ones CryptoServerCXI uses. A key
// leaves the device as a handle (item KH) or as a blob: its attributes (item KA) and its key material encrypted
// under the device's own key (item KM).
package standin.hsm

import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.asn1.x9.X9ECPoint
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util
import org.bouncycastle.jcajce.spec.AEADParameterSpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameterGenerator
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.DSAGenParameterSpec
import java.security.spec.DSAParameterSpec
import java.security.spec.DSAPrivateKeySpec
import java.security.spec.DSAPublicKeySpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.RSAPrivateKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Serves the key and crypto functions through call, which reads the request as an item list
 * (2-byte tag, 4-byte length, value), picks the operation by function code and answers another
 * item list; tag, attribute and component build the 2-byte ids from two letters, or from a letter
 * and a number. Keys are kept in memory in a concurrent map under handles counted up from 1. When
 * a key has a name, store replaces any kept key with the same group, name and specifier, unless
 * flags bit 2 asks for a blob instead. A blob carries the attributes in clear and the key material
 * sealed with AES-GCM under a key drawn when this object is made, so a blob opens only in the
 * instance that made it.
 */
private fun tag(s: String) = (s[0].code shl 8) or s[1].code
private fun attribute(id: Int) = ('A'.code shl 8) or id
private fun component(type: Int) = ('C'.code shl 8) or type

private val FLAGS = tag("FL"); private val KEY = tag("KY"); private val ATTRIBUTES = tag("KA"); private val COMPONENTS = tag("KC")
private val MECH = tag("MC"); private val PARAM = tag("MP"); private val DATA = tag("DT"); private val SIGNATURE = tag("SG")
private val IV = tag("IV"); private val TAG = tag("TG"); private val TAG_IN = tag("TI"); private val TYPE = tag("TY")
private val WRAP_KEY = tag("WK"); private val STATE = tag("ST"); private val LENGTH = tag("LN"); private val RESULT = tag("RS")
private val HANDLE = tag("KH"); private val MATERIAL = tag("KM"); private val PUBLIC = tag("PB")
private val NONCE = tag("NI"); private val AAD = tag("AD"); private val TAG_LENGTH = tag("TL")
private val OAEP_HASH = tag("OH"); private val OAEP_MGF = tag("OM"); private val OAEP_LABEL = tag("OL")

private val A_ALGO = attribute(0); private val A_TYPE = attribute(1); private val A_SIZE = attribute(2); private val A_EXPORT = attribute(3)
private val A_NAME = attribute(5); private val A_GROUP = attribute(6); private val A_SPECIFIER = attribute(7); private val A_DATE = attribute(8)
private val A_CERT = attribute(9); private val A_MOD = attribute(10); private val A_EXP = attribute(11); private val A_P = attribute(12)
private val A_Q = attribute(13); private val A_G = attribute(14); private val A_DSA_PUB = attribute(15); private val A_EC_PUB = attribute(16)
private val A_CURVE = attribute(17); private val A_CURVE_ENCODED = attribute(18)

private val C_MOD = component(1); private val C_PEXP = component(2); private val C_SEXP = component(3); private val C_P = component(4)
private val C_Q = component(5); private val C_DP = component(6); private val C_DQ = component(7); private val C_U = component(8)
private val C_SK = component(9); private val C_PK = component(10)

private const val TYPE_PUBLIC = 1
private const val TYPE_PRIVATE = 3
private const val TYPE_SECRET = 8

private fun int4(i: Int) = byteArrayOf((i shr 24).toByte(), (i shr 16).toByte(), (i shr 8).toByte(), i.toByte())
private fun int4(b: ByteArray?) = int(b!!, 0, 4)
private fun unsigned(i: BigInteger) = i.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
private fun big(b: ByteArray?) = BigInteger(1, b!!)

private fun items(b: ByteArray?): MutableMap<Int, ByteArray> {
    val map = LinkedHashMap<Int, ByteArray>()
    var p = 0
    while (b != null && p < b.size) {
        val length = int(b, p + 2, 4)
        map[int(b, p, 2)] = b.copyOfRange(p + 6, p + 6 + length)
        p += 6 + length
    }
    return map
}

private fun items(vararg pairs: Pair<Int, ByteArray?>) = items(pairs.toList())

private fun items(pairs: List<Pair<Int, ByteArray?>>) = ByteArrayOutputStream().apply {
    pairs.forEach { (t, v) -> if (v != null) { write(byteArrayOf((t shr 8).toByte(), t.toByte())); write(int4(v.size)); write(v) } }
}.toByteArray()

private fun items(map: Map<Int, ByteArray>) = items(map.map { it.key to it.value })

/** A key the device holds: its attributes, the key (private, public or secret) and the public key of a pair. */
private class DeviceKey(val attributes: MutableMap<Int, ByteArray>, val key: Key, val public: PublicKey?)

class Cxi(private val random: SecureRandom) {
    companion object {
        const val MODULE = 0x68
        val BC = BouncyCastleProvider()
        const val E_FUNCTION = 0xB0680001.toInt()
        const val E_KEY_NOT_FOUND = 0xB0680010.toInt()
        const val E_MECHANISM = 0xB0680020.toInt()
        const val E_PADDING = 0xB0680030.toInt()
        const val E_NOT_EXPORTABLE = 0xB0680043.toInt()
        const val E_TAG = 0xB08B000E.toInt()
        private val DIGESTS = listOf("SHA-1", "RIPEMD160", "SHA-224", "SHA-256", "MD5", "SHA-384", "SHA-512", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512")
    }

    private val keys = ConcurrentHashMap<Int, DeviceKey>()
    private val handles = AtomicInteger()
    private val deviceKey = KeyGenerator.getInstance("AES").generateKey()

    /** Stores a private key with its certificate under [name]. */
    fun load(name: String, key: PrivateKey, certificate: X509Certificate, group: String, specifier: Int) {
        val algo = if (key.algorithm == "RSA") 3 else 4
        store(DeviceKey(mutableMapOf(A_ALGO to int4(algo), A_TYPE to int4(TYPE_PRIVATE), A_NAME to name.toByteArray(), A_GROUP to group.toByteArray(),
                A_SPECIFIER to int4(specifier), A_CERT to certificate.encoded, A_DATE to BigInteger.valueOf(Date().time).toByteArray()), key, certificate.publicKey), 0)
    }

    fun call(function: Int, data: ByteArray): ByteArray {
        val d = items(data)
        return when (function) {
            1 -> store(generate(items(d[ATTRIBUTES])), int4(d[FLAGS]))
            2 -> keys.entries.firstOrNull { matches(items(d[ATTRIBUTES]), it.value.attributes) }?.let { items(HANDLE to int4(it.key)) } ?: ByteArray(0)
            3 -> items(keys.values.filter { matches(items(d[ATTRIBUTES]), it.attributes) }.map { ATTRIBUTES to items(it.attributes) })
            4 -> key(d[KEY]).let { items(if (int4(d[FLAGS]) == 1) publicAttributes(it) else it.attributes) }
            5 -> blob(key(d[KEY]))
            6 -> key(d[KEY]).let { store(DeviceKey((it.attributes + items(d[ATTRIBUTES])).toMutableMap(), it.key, it.public), int4(d[FLAGS])) }
            7 -> ByteArray(0).also { delete(d[KEY]) }
            8 -> store(importClear(items(d[ATTRIBUTES]), d[COMPONENTS]), int4(d[FLAGS]))
            9 -> exportClear(key(d[KEY]), int4(d[TYPE]))
            10 -> wrap(key(d[WRAP_KEY]), Cipher.ENCRYPT_MODE).doFinal(key(d[KEY]).let { items(ATTRIBUTES to items(it.attributes), MATERIAL to material(it)) })
            11 -> items(wrap(key(d[WRAP_KEY]), Cipher.DECRYPT_MODE).doFinal(d[DATA])).let {
                store(fromMaterial((items(it[ATTRIBUTES]) + items(d[ATTRIBUTES])).toMutableMap(), it[MATERIAL]), int4(d[FLAGS]))
            }
            12 -> sign(int4(d[FLAGS]), key(d[KEY]), int4(d[MECH]), d[PARAM], d[DATA] ?: ByteArray(0), d[IV])
            13 -> byteArrayOf(if (verify(key(d[KEY]), int4(d[MECH]), d[PARAM], d[DATA] ?: ByteArray(0), d[SIGNATURE]!!)) 1 else 0)
            14 -> crypt(int4(d[FLAGS]), key(d[KEY]), int4(d[MECH]), items(d[PARAM]), d[DATA] ?: ByteArray(0), d[IV], d[TAG_IN])
            15 -> ((d[STATE] ?: ByteArray(0)) + (d[DATA] ?: ByteArray(0))).let {
                // the state of a hash is the data so far
                if (int4(d[FLAGS]) and 0x20 != 0) it else MessageDigest.getInstance(digest(int4(d[MECH])), BC).digest(it)
            }
            16 -> ByteArray(int4(d[LENGTH])).also(random::nextBytes)
            17 -> AlgorithmParameterGenerator.getInstance("DSA").run {
                init(DSAGenParameterSpec(int4(d[LENGTH]), int4(d[TYPE])))
                generateParameters().getParameterSpec(DSAParameterSpec::class.java).let { items(A_P to unsigned(it.p), A_Q to unsigned(it.q), A_G to unsigned(it.g)) }
            }
            else -> throw DeviceError(E_FUNCTION)
        }
    }

    /** Group, name and specifier of the filter, where set, are those of the key. */
    private fun matches(filter: Map<Int, ByteArray>, attributes: Map<Int, ByteArray>) =
            (filter[A_GROUP].let { it == null || it.isEmpty() || it.contentEquals(attributes[A_GROUP] ?: ByteArray(0)) }) &&
            (filter[A_NAME].let { it == null || it.contentEquals(attributes[A_NAME]) }) &&
            (filter[A_SPECIFIER].let { it == null || int4(it) < 0 || it.contentEquals(attributes[A_SPECIFIER]) })

    /** Stored in place of a key with the same group, name and specifier, or (flags 2) handed out as a blob. */
    private fun store(key: DeviceKey, flags: Int): ByteArray {
        if (flags and 2 != 0) return blob(key)
        keys.entries.removeIf { matches(key.attributes, it.value.attributes) && key.attributes[A_NAME] != null }
        val handle = handles.incrementAndGet()
        keys[handle] = key
        return items(HANDLE to int4(handle))
    }

    private fun deviceCipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, deviceKey, GCMParameterSpec(128, iv)) }

    private fun blob(key: DeviceKey): ByteArray {
        val iv = ByteArray(12).also(random::nextBytes)
        return items(ATTRIBUTES to items(key.attributes), MATERIAL to iv + deviceCipher(Cipher.ENCRYPT_MODE, iv).doFinal(material(key)))
    }

    private fun key(bytes: ByteArray?): DeviceKey {
        val key = items(bytes)
        key[HANDLE]?.let { return keys[int4(it)] ?: throw DeviceError(E_KEY_NOT_FOUND) }
        val material = key[MATERIAL] ?: throw DeviceError(E_KEY_NOT_FOUND)
        return fromMaterial(items(key[ATTRIBUTES]), deviceCipher(Cipher.DECRYPT_MODE, material.copyOf(12)).doFinal(material, 12, material.size - 12))
    }

    /** A handle's key, or the stored key a blob was backed up from (the one with its group, name and specifier). */
    private fun delete(bytes: ByteArray?) {
        val handle = items(bytes)[HANDLE]
        val attributes = key(bytes).attributes
        val deleted = if (handle != null) keys.remove(int4(handle)) != null else attributes[A_NAME] != null && keys.entries.removeIf { matches(attributes, it.value.attributes) }
        if (!deleted) throw DeviceError(E_KEY_NOT_FOUND)
    }

    private fun material(key: DeviceKey) = items(KEY to key.key.encoded, PUBLIC to key.public?.encoded)

    private fun algorithm(attributes: Map<Int, ByteArray>, secretLength: Int = 0) = when (int4(attributes[A_ALGO])) {
        1 -> if (secretLength == 8 || int4(attributes[A_SIZE] ?: int4(0)) == 56) "DES" else "DESede"
        2 -> "AES"
        3 -> "RSA"
        4 -> "EC"
        5 -> "DSA"
        else -> throw DeviceError(E_MECHANISM)
    }

    private fun fromMaterial(attributes: MutableMap<Int, ByteArray>, material: ByteArray?): DeviceKey {
        val m = items(material)
        val encoded = m[KEY]!!
        val factory = { KeyFactory.getInstance(algorithm(attributes), BC) }
        val public = m[PUBLIC]?.let { factory().generatePublic(X509EncodedKeySpec(it)) }
        return when (int4(attributes[A_TYPE])) {
            TYPE_SECRET -> DeviceKey(attributes, SecretKeySpec(encoded, algorithm(attributes, encoded.size)), null)
            TYPE_PUBLIC -> DeviceKey(attributes, public!!, public)
            else -> DeviceKey(attributes, factory().generatePrivate(PKCS8EncodedKeySpec(encoded)), public)
        }
    }

    /** A curve name (NIST-P256, secp256r1, brainpoolP320r1, ...), DER encoded domain parameters or a DER encoded curve OID. */
    private fun curve(c: ByteArray?): ECParameterSpec = AlgorithmParameters.getInstance("EC", BC).run {
        if (c!![0] == 0x30.toByte() || c[0] == 0x06.toByte()) init(c) else init(ECGenParameterSpec(String(c).trim().replace(Regex("^NIST-(.)"), "$1-")))
        getParameterSpec(ECParameterSpec::class.java)
    }

    private fun point(w: ECPoint, params: ECParameterSpec): ByteArray {
        val length = (params.curve.field.fieldSize + 7) / 8
        return byteArrayOf(4) + unsigned(w.affineX).let { ByteArray(length - it.size) + it } + unsigned(w.affineY).let { ByteArray(length - it.size) + it }
    }

    private fun generate(attributes: MutableMap<Int, ByteArray>): DeviceKey {
        val algorithm = algorithm(attributes)
        if (algorithm == "AES" || algorithm.startsWith("DES")) {
            attributes[A_TYPE] = int4(TYPE_SECRET)
            return DeviceKey(attributes, KeyGenerator.getInstance(algorithm).apply { if (algorithm == "AES") init(int4(attributes[A_SIZE])) }.generateKey(), null)
        }
        val generator = KeyPairGenerator.getInstance(algorithm, BC)
        when (algorithm) {
            "RSA" -> generator.initialize(RSAKeyGenParameterSpec(int4(attributes[A_SIZE]), attributes[A_EXP]?.let(::big) ?: RSAKeyGenParameterSpec.F4))
            "EC" -> generator.initialize(curve(attributes[A_CURVE]))
            else -> generator.initialize(DSAParameterSpec(big(attributes[A_P]), big(attributes[A_Q]), big(attributes[A_G])))
        }
        val pair = generator.generateKeyPair()
        attributes[A_TYPE] = int4(TYPE_PRIVATE)
        return DeviceKey(attributes, pair.private, pair.public)
    }

    private fun publicAttributes(key: DeviceKey): Map<Int, ByteArray> = key.attributes + when (val p = key.public) {
        is RSAPublicKey -> mapOf(A_MOD to unsigned(p.modulus), A_EXP to unsigned(p.publicExponent), A_SIZE to int4(p.modulus.bitLength()))
        is ECPublicKey -> mapOf(A_EC_PUB to point(p.w, p.params), A_CURVE_ENCODED to EC5Util.convertSpec(p.params).let {
            X9ECParameters(it.curve, X9ECPoint(it.g, false), it.n, it.h).encoded
        })
        is DSAPublicKey -> mapOf(A_P to unsigned(p.params.p), A_Q to unsigned(p.params.q), A_G to unsigned(p.params.g), A_DSA_PUB to unsigned(p.y))
        else -> emptyMap()
    }

    private fun importClear(attributes: MutableMap<Int, ByteArray>, components: ByteArray?): DeviceKey {
        val algorithm = algorithm(attributes, components?.size ?: 0)
        if (algorithm == "AES" || algorithm.startsWith("DES")) {
            attributes[A_TYPE] = int4(TYPE_SECRET)
            return DeviceKey(attributes, SecretKeySpec(components, algorithm), null)
        }
        val factory = KeyFactory.getInstance(algorithm, BC)
        val c = items(components)
        if (components == null) {
            attributes[A_TYPE] = int4(TYPE_PUBLIC)
            val public = factory.generatePublic(when (algorithm) {
                "RSA" -> RSAPublicKeySpec(big(attributes[A_MOD]), big(attributes[A_EXP]))
                "EC" -> curve(attributes[A_CURVE]).let { params ->
                    val w = attributes[A_EC_PUB]!!
                    val length = (w.size - 1) / 2
                    ECPublicKeySpec(ECPoint(big(w.copyOfRange(1, 1 + length)), big(w.copyOfRange(1 + length, w.size))), params)
                }
                else -> DSAPublicKeySpec(big(attributes[A_DSA_PUB]), big(attributes[A_P]), big(attributes[A_Q]), big(attributes[A_G]))
            })
            return DeviceKey(attributes, public, public)
        }
        attributes[A_TYPE] = int4(TYPE_PRIVATE)
        return DeviceKey(attributes, factory.generatePrivate(when (algorithm) {
            "RSA" -> if (c[C_P] == null) RSAPrivateKeySpec(big(c[C_MOD]), big(c[C_SEXP])) else
                RSAPrivateCrtKeySpec(big(c[C_MOD]), big(attributes[A_EXP]), big(c[C_SEXP]), big(c[C_P]), big(c[C_Q]), big(c[C_DP]), big(c[C_DQ]), big(c[C_U]))
            "EC" -> ECPrivateKeySpec(big(c[C_SK]), curve(attributes[A_CURVE]))
            else -> DSAPrivateKeySpec(big(c[C_SK]), big(attributes[A_P]), big(attributes[A_Q]), big(attributes[A_G]))
        }), null)
    }

    /** Public parts (type 1) always; private (3) and secret (8) ones only of keys whose export attribute allows it. */
    private fun exportClear(key: DeviceKey, type: Int): ByteArray {
        if (type != TYPE_PUBLIC && int4(key.attributes[A_EXPORT] ?: int4(0)) and 1 == 0) throw DeviceError(E_NOT_EXPORTABLE)
        val components = when (val k = if (type == TYPE_PUBLIC) key.public else key.key) {
            is RSAPublicKey -> items(C_MOD to unsigned(k.modulus), C_PEXP to unsigned(k.publicExponent))
            is ECPublicKey -> items(C_PK to point(k.w, k.params))
            is DSAPublicKey -> items(C_PK to unsigned(k.y))
            is RSAPrivateCrtKey -> items(listOf(C_MOD to k.modulus, C_PEXP to k.publicExponent, C_SEXP to k.privateExponent, C_P to k.primeP,
                    C_Q to k.primeQ, C_DP to k.primeExponentP, C_DQ to k.primeExponentQ, C_U to k.crtCoefficient).map { it.first to unsigned(it.second) })
            is RSAPrivateKey -> items(C_MOD to unsigned(k.modulus), C_SEXP to unsigned(k.privateExponent))
            is ECPrivateKey -> items(C_SK to unsigned(k.s))
            is DSAPrivateKey -> items(C_SK to unsigned(k.x))
            else -> k?.encoded
        }
        return items(ATTRIBUTES to items(publicAttributes(key)), COMPONENTS to components)
    }

    /** Keys are wrapped under secret keys, in CBC mode with PKCS#5 padding. */
    private fun wrap(key: DeviceKey, mode: Int) = Cipher.getInstance("${key.key.algorithm}/CBC/PKCS5Padding", BC).apply {
        init(mode, key.key as? SecretKeySpec ?: throw DeviceError(E_MECHANISM), IvParameterSpec(ByteArray(blockSize)))
    }

    /** The digest of a hash mechanism (0x10 SHA-1 ... 0xB0 SHA3-512). */
    private fun digest(mech: Int) = DIGESTS.getOrNull((mech and 0xF0 shr 4) - 1) ?: throw DeviceError(E_MECHANISM)

    /** A signature engine for the digest given in data, with the data it signs. */
    private fun signature(key: DeviceKey, mech: Int, param: ByteArray?, data: ByteArray): Pair<Signature, ByteArray> = when {
        key.key.algorithm == "EC" || key.key.algorithm == "ECDSA" -> Signature.getInstance("NONEwithECDSA", BC) to data
        key.key.algorithm == "DSA" -> Signature.getInstance("NONEwithDSA", BC) to data
        mech and 0xF000 == 0x6000 -> Signature.getInstance("RAWRSASSA-PSS", BC).apply {
            setParameter(PSSParameterSpec(digest(int(param!!, 0, 4)), "MGF1", MGF1ParameterSpec(digest(int(param, 4, 4))), int(param, 8, 4), 1))
        } to data
        mech and 0xF000 == 0x4000 -> Signature.getInstance("NONEwithRSA") to
                DigestInfo(AlgorithmIdentifier(DefaultDigestAlgorithmIdentifierFinder().find(digest(mech)).algorithm, DERNull.INSTANCE), data).encoded
        else -> throw DeviceError(E_MECHANISM)
    }

    /** HMAC (mech 0x1000000; flags 0x20: answers the data so far as state), CBC-MAC (0x100000) or a signature. */
    private fun sign(flags: Int, key: DeviceKey, mech: Int, param: ByteArray?, data: ByteArray, iv: ByteArray?): ByteArray = when {
        mech and 0x1000000 != 0 -> ((iv ?: ByteArray(0)) + data).let { message ->
            if (flags and 0x20 != 0) message else digest(mech).let { d ->
                Mac.getInstance("HMAC" + if (d.startsWith("SHA3")) d else d.replace("-", ""), BC).run { init(SecretKeySpec(key.key.encoded, "HMAC")); doFinal(message) }
            }
        }
        mech and 0x100000 != 0 -> Cipher.getInstance("${key.key.algorithm}/CBC/NoPadding", BC).run {
            init(Cipher.ENCRYPT_MODE, key.key, IvParameterSpec(iv ?: ByteArray(blockSize)))
            doFinal(data).let { it.copyOfRange(it.size - blockSize, it.size) }
        }
        else -> signature(key, mech, param, data).let { (engine, signed) -> engine.initSign(key.key as PrivateKey); engine.update(signed); engine.sign() }
    }

    private fun verify(key: DeviceKey, mech: Int, param: ByteArray?, data: ByteArray, signature: ByteArray): Boolean {
        val (engine, signed) = signature(key, mech, param, data)
        engine.initVerify(key.public ?: throw DeviceError(E_MECHANISM))
        engine.update(signed)
        return try { engine.verify(signature) } catch (e: SignatureException) { false }
    }

    /**
     * mech: mode (0x2000000 encrypt, 0x3000000 decrypt), chaining (0 ECB, 0x100000 CBC, 0x600000 GCM, 0x700000 OFB,
     * 0x800000 CCM) and padding (0x1000 PKCS#5, 0x4000 PKCS#1, 0x5000 OAEP). Answers the result, the next IV and the tag.
     */
    private fun crypt(flags: Int, key: DeviceKey, mech: Int, param: Map<Int, ByteArray>, data: ByteArray, iv: ByteArray?, tagIn: ByteArray?): ByteArray {
        val mode = if (mech and 0xF000000 == 0x2000000) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
        val chain = mech and 0xF00000
        try {
            if (key.key.algorithm == "RSA") {
                val cipher = Cipher.getInstance(when (mech and 0xF000) { 0x4000 -> "RSA/ECB/PKCS1Padding"; 0x5000 -> "RSA/ECB/OAEPPadding"; else -> "RSA/ECB/NoPadding" }, BC)
                val rsaKey = if (mode == Cipher.ENCRYPT_MODE) key.public else key.key
                if (mech and 0xF000 == 0x5000) cipher.init(mode, rsaKey, OAEPParameterSpec(digest(int4(param[OAEP_HASH])), "MGF1",
                        MGF1ParameterSpec(digest(int4(param[OAEP_MGF]))), PSource.PSpecified(param[OAEP_LABEL] ?: ByteArray(0))))
                else cipher.init(mode, rsaKey)
                return items(RESULT to cipher.doFinal(data), IV to ByteArray(0), TAG to ByteArray(0))
            }
            if (chain == 0x600000 || chain == 0x800000) {
                // the state of an authenticated mode is nonce, associated data and the data so far
                val state = items(iv)
                val nonce = param[NONCE] ?: state[NONCE]
                val aad = param[AAD] ?: state[AAD]
                val all = (state[DATA] ?: ByteArray(0)) + data
                if (flags and 0x200 == 0) return items(RESULT to ByteArray(0), IV to items(NONCE to nonce, AAD to aad, DATA to all), TAG to ByteArray(0))
                val tagBits = int4(param[TAG_LENGTH])
                val cipher = Cipher.getInstance(if (chain == 0x600000) "AES/GCM/NoPadding" else "AES/CCM/NoPadding", BC)
                cipher.init(mode, key.key, AEADParameterSpec(nonce, tagBits, aad))
                if (mode == Cipher.DECRYPT_MODE) return items(RESULT to cipher.doFinal(all + (tagIn ?: ByteArray(0))), IV to ByteArray(0), TAG to ByteArray(0))
                val out = cipher.doFinal(all)
                return items(RESULT to out.copyOf(out.size - tagBits / 8), IV to ByteArray(0), TAG to out.copyOfRange(out.size - tagBits / 8, out.size))
            }
            val chaining = when (chain) { 0 -> "ECB"; 0x100000 -> "CBC"; 0x700000 -> "OFB"; else -> throw DeviceError(E_MECHANISM) }
            val cipher = Cipher.getInstance("${key.key.algorithm}/$chaining/${if (mech and 0xF000 == 0x1000) "PKCS5Padding" else "NoPadding"}", BC)
            val blockSize = cipher.blockSize
            if (chain == 0) cipher.init(mode, key.key) else cipher.init(mode, key.key, IvParameterSpec(iv?.takeIf { it.isNotEmpty() } ?: ByteArray(blockSize)))
            val out = cipher.doFinal(data)
            val last = { b: ByteArray -> b.copyOfRange(b.size - blockSize, b.size) }
            val next = when {
                data.size < blockSize || out.size < blockSize -> iv ?: ByteArray(0)
                chain == 0x100000 -> last(if (mode == Cipher.ENCRYPT_MODE) out else data)
                chain == 0x700000 -> last(data).zip(last(out)) { a, b -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()
                else -> ByteArray(0)
            }
            return items(RESULT to out, IV to next, TAG to ByteArray(0))
        } catch (e: AEADBadTagException) {
            throw DeviceError(E_TAG)
        } catch (e: BadPaddingException) {
            throw DeviceError(E_PADDING)
        }
    }
}
