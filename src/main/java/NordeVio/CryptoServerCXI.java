package NordeVio;

import BelraTo.CryptoServerCluster;
import BelraTo.CryptoServerConfig;
import BelraTo.CryptoServerDatabase;
import BelraTo.CryptoServerException;
import BelraTo.CryptoServerLog;
import BelraTo.CryptoServerUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Client of the key and crypto module (CXI) of the device: every operation is one command of module
 * 0x68 through the inherited exec, its data an item list (Item) and its answer one too. Keys stay on
 * the device: a Key is either a handle of a key stored there or a blob the device encrypted.
 */
public class CryptoServerCXI extends CryptoServerCluster
{
	public static final CryptoServerLog CxiLog = new CryptoServerLog();

	static final int CXI = 0x68;

	// function codes of module 0x68
	static final int FC_GENERATE = 1, FC_FIND = 2, FC_LIST = 3, FC_ATTRIBUTES = 4, FC_BACKUP = 5, FC_RESTORE = 6,
		FC_DELETE = 7, FC_IMPORT_CLEAR = 8, FC_EXPORT_CLEAR = 9, FC_EXPORT = 10, FC_IMPORT = 11, FC_SIGN = 12,
		FC_VERIFY = 13, FC_CRYPT = 14, FC_HASH = 15, FC_RANDOM = 16, FC_DSA_PARAM = 17;

	// item tags of commands and answers
	static final byte[] T_FLAGS = tag("FL"), T_KEY = tag("KY"), T_ATTR = tag("KA"), T_COMP = tag("KC"), T_MECH = tag("MC"),
		T_PARAM = tag("MP"), T_DATA = tag("DT"), T_SIG = tag("SG"), T_IV = tag("IV"), T_TAG = tag("TG"), T_TAG_IN = tag("TI"),
		T_TYPE = tag("TY"), T_WRAP_KEY = tag("WK"), T_STATE = tag("ST"), T_LEN = tag("LN"), T_RESULT = tag("RS"),
		T_HANDLE = tag("KH");

	public CryptoServerCXI(String device, int connectTimeout) throws IOException, CryptoServerException
	{
		super(device, connectTimeout);
	}

	public CryptoServerCXI(String[] devices, int connectTimeout) throws IOException, CryptoServerException
	{
		super(devices, connectTimeout);
	}

	public CryptoServerCXI(CryptoServerConfig config) throws IOException, CryptoServerException
	{
		super(config);
	}

	static byte[] tag(String s)
	{
		// Item tags are two ASCII bytes; an item is its tag, a 4-byte length, then the value.
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] int4(int i)
	{
		// The 4-byte form of every integer item and attribute, in the byte order store_int4
		// writes.
		byte[] b = new byte[4];
		CryptoServerUtil.store_int4(i, b, 0);
		return b;
	}

	/** Unsigned big-endian magnitude, without the sign byte of toByteArray. */
	static byte[] mag(BigInteger b)
	{
		byte[] a = b.toByteArray();
		// Only a leading sign byte is dropped: 128 is 00 80 from toByteArray and 80 here, while 0
		// keeps its single 00 byte.
		return a.length > 1 && a[0] == 0 ? Arrays.copyOfRange(a, 1, a.length) : a;
	}

	static byte[] bytes(ByteArray b)
	{
		return b == null ? null : b.getBytes();
	}

	/**
	 * One exec round trip per call; the answer is the device's raw item list.
	 */
	private byte[] cxi(int function, Item... items) throws IOException, CryptoServerException
	{
		return exec(CXI, function, Item.mkItemList(items));
	}

	public Key generateKey(int flags, KeyAttributes attributes) throws IOException, CryptoServerException
	{
		return new Key(cxi(FC_GENERATE, new Item(T_FLAGS, int4(flags)), new Item(T_ATTR, attributes.getEncoded())));
	}

	/** The first key that matches group, name and specifier of the filter, or null. */
	public Key findKey(KeyAttributes filter) throws IOException, CryptoServerException
	{
		byte[] answer = cxi(FC_FIND, new Item(T_ATTR, filter.getEncoded()));
		// An empty answer means no match and becomes null, not a Key over zero bytes.
		return answer.length == 0 ? null : new Key(answer);
	}

	public KeyAttributes[] listKeys(KeyAttributes filter) throws IOException, CryptoServerException
	{
		byte[] answer = cxi(FC_LIST, new Item(T_ATTR, filter.getEncoded()));
		List<KeyAttributes> list = new ArrayList<KeyAttributes>();
		// Steps over whole items, each one key's attribute list: 2 tag bytes, 4 length bytes and
		// the value, so a 10-byte value moves pos by 16.
		for (int pos = 0; pos < answer.length; pos += 6 + CryptoServerUtil.load_int4(answer, pos + 2))
			list.add(new KeyAttributes(Item.getItem(T_ATTR, answer, pos)));
		return list.toArray(new KeyAttributes[0]);
	}

	/** The key's attributes; with publicPart, also its public key components. */
	public KeyAttributes getKeyAttributes(Key key, boolean publicPart) throws IOException, CryptoServerException
	{
		// Flag 1 asks the device for the public key components as well.
		return new KeyAttributes(cxi(FC_ATTRIBUTES, new Item(T_KEY, key.data), new Item(T_FLAGS, int4(publicPart ? 1 : 0))));
	}

	public Key backupKey(Key key) throws IOException, CryptoServerException
	{
		return new Key(cxi(FC_BACKUP, new Item(T_KEY, key.data)));
	}

	/** Stores a key blob on the device under the given attributes (flags 2: answer a blob instead). */
	public Key restoreKey(int flags, Key key, KeyAttributes attributes) throws IOException, CryptoServerException
	{
		return new Key(cxi(FC_RESTORE, new Item(T_FLAGS, int4(flags)), new Item(T_KEY, key.data), new Item(T_ATTR, attributes.getEncoded())));
	}

	public void deleteKey(Key key) throws IOException, CryptoServerException
	{
		cxi(FC_DELETE, new Item(T_KEY, key.data));
	}

	public KeyAttributes generateDSADomainParam(int pBits, int qBits, int flags) throws IOException, CryptoServerException
	{
		// qBits travels in the TY item, next to pBits in LN.
		return new KeyAttributes(cxi(FC_DSA_PARAM, new Item(T_LEN, int4(pBits)), new Item(T_TYPE, int4(qBits)), new Item(T_FLAGS, int4(flags))));
	}

	/** Without components the attributes' public key is imported. */
	public Key importClearKey(int flags, int type, KeyAttributes attributes, KeyComponents components) throws IOException, CryptoServerException
	{
		return new Key(cxi(FC_IMPORT_CLEAR, new Item(T_FLAGS, int4(flags)), new Item(T_ATTR, attributes.getEncoded()),
			new Item(T_COMP, components == null ? null : components.getList())));
	}

	/** type 1: public part, 3: private part, 8: secret key. */
	public KeyAttAndComp exportClearKey(Key key, int type) throws IOException, CryptoServerException
	{
		byte[] answer = cxi(FC_EXPORT_CLEAR, new Item(T_KEY, key.data), new Item(T_TYPE, int4(type)));
		KeyAttAndComp result = new KeyAttAndComp();
		result.keyAttributes = new KeyAttributes(Item.getItem(T_ATTR, answer, 0));
		result.keyComponents = new KeyComponents(Item.getItem(T_COMP, answer, 0));
		return result;
	}

	public byte[] exportKey(Key key, int type, Key wrapKey) throws IOException, CryptoServerException
	{
		return cxi(FC_EXPORT, new Item(T_KEY, key.data), new Item(T_TYPE, int4(type)), new Item(T_WRAP_KEY, wrapKey.data));
	}

	public Key importKey(int flags, int type, KeyAttributes attributes, byte[] wrapped, Key unwrapKey) throws IOException, CryptoServerException
	{
		return new Key(cxi(FC_IMPORT, new Item(T_FLAGS, int4(flags)), new Item(T_ATTR, attributes.getEncoded()),
			new Item(T_DATA, wrapped), new Item(T_WRAP_KEY, unwrapKey.data)));
	}

	/** A signature, or a MAC (flags 0x20: an intermediate MAC state) chained on iv. */
	public byte[] sign(int flags, Key key, int mech, byte[] mechParam, byte[] data, ByteArray iv) throws IOException, CryptoServerException
	{
		return cxi(FC_SIGN, new Item(T_FLAGS, int4(flags)), new Item(T_KEY, key.data), new Item(T_MECH, int4(mech)),
			new Item(T_PARAM, mechParam), new Item(T_DATA, data), new Item(T_IV, bytes(iv)));
	}

	public boolean verify(int flags, Key key, int mech, byte[] mechParam, byte[] data, byte[] signature, ByteArray iv) throws IOException, CryptoServerException
	{
		byte[] answer = cxi(FC_VERIFY, new Item(T_FLAGS, int4(flags)), new Item(T_KEY, key.data), new Item(T_MECH, int4(mech)),
			new Item(T_PARAM, mechParam), new Item(T_DATA, data), new Item(T_SIG, signature), new Item(T_IV, bytes(iv)));
		// Only a one-byte answer of 1 counts as a valid signature; any other answer, an empty one
		// included, gives false.
		return answer.length == 1 && answer[0] == 1;
	}

	/**
	 * Encrypts or decrypts one part (flags 0x100 first, 0x200 final); iv and tag come back updated,
	 * tagIn is the tag to check on a final decryption.
	 */
	public byte[] crypt(int flags, Key key, int mech, byte[] mechParam, byte[] data, ByteArray iv, ByteArray tag, byte[] tagIn)
		throws IOException, CryptoServerException
	{
		byte[] answer = cxi(FC_CRYPT, new Item(T_FLAGS, int4(flags)), new Item(T_KEY, key.data), new Item(T_MECH, int4(mech)),
			new Item(T_PARAM, mechParam), new Item(T_DATA, data), new Item(T_IV, bytes(iv)), new Item(T_TAG_IN, tagIn));
		// Holders passed as null are left alone; the others take the IV and tag the device
		// answers, which chain the next part.
		if (iv != null) iv.setBytes(Item.getItem(T_IV, answer, 0));
		if (tag != null) tag.setBytes(Item.getItem(T_TAG, answer, 0));
		return Item.getItem(T_RESULT, answer, 0);
	}

	/** flags 0x20: hashes data on top of state and answers the new state; 0: answers the digest. */
	public byte[] computeHash(int flags, int mech, byte[] data, byte[] state, ByteArray unused) throws IOException, CryptoServerException
	{
		return cxi(FC_HASH, new Item(T_FLAGS, int4(flags)), new Item(T_MECH, int4(mech)), new Item(T_DATA, data), new Item(T_STATE, state));
	}

	public byte[] generateRandom(int length, int mode) throws IOException, CryptoServerException
	{
		return cxi(FC_RANDOM, new Item(T_LEN, int4(length)), new Item(T_TYPE, int4(mode)));
	}

	/** Group, name and specifier of the filter, where set, are those of the attributes. */
	static boolean matches(KeyAttributes filter, KeyAttributes a)
	{
		// An unset or empty group matches any group, an unset name matches any name but an empty
		// one must equal the key's, and a negative specifier (getSpecifier's -1 when unset)
		// matches any.
		return (filter.v[A_GROUP] == null || filter.v[A_GROUP].length == 0 || Arrays.equals(filter.v[A_GROUP], a.v[A_GROUP]))
			&& (filter.v[A_NAME] == null || Arrays.equals(filter.v[A_NAME], a.v[A_NAME]))
			&& (filter.getSpecifier() < 0 || filter.getSpecifier() == a.getSpecifier());
	}

	/** A key on the device: a handle (item KH) or a blob whose first item holds its attributes. */
	public static class Key
	{
		final byte[] data;

		Key(byte[] data)
		{
			this.data = data;
		}

		public boolean isHandle()
		{
			// A handle answer starts with the KH tag, a blob with its attribute item; data needs
			// at least two bytes.
			return data[0] == T_HANDLE[0] && data[1] == T_HANDLE[1];
		}

		public KeyAttributes getAttributes() throws CryptoServerException
		{
			return new KeyAttributes(Item.getItem(T_ATTR, data, 0));
		}
	}

	// attribute ids; an attribute is the item 'A' id
	static final int A_ALGO = 0, A_TYPE = 1, A_SIZE = 2, A_EXPORT = 3, A_USAGE = 4, A_NAME = 5, A_GROUP = 6,
		A_SPECIFIER = 7, A_DATE = 8, A_CERT = 9, A_MOD = 10, A_EXP = 11, A_P = 12, A_Q = 13, A_G = 14,
		A_DSA_PUB = 15, A_EC_PUB = 16, A_CURVE = 17, A_CURVE_ENCODED = 18, A_COUNT = 19;

	public static class KeyAttributes
	{
		/**
		 * Indexed by the A_ ids; null means the attribute is not set.
		 */
		final byte[][] v = new byte[A_COUNT][];

		public KeyAttributes()
		{
		}

		KeyAttributes(byte[] list) throws CryptoServerException
		{
			// The id byte of each 'A' item picks the slot; an id that is negative or A_COUNT or
			// more throws ArrayIndexOutOfBoundsException.
			for (int pos = 0; pos < list.length; pos += 6 + CryptoServerUtil.load_int4(list, pos + 2))
				v[list[pos + 1]] = Item.getItem(new byte[] { 'A', list[pos + 1] }, list, pos);
		}

		byte[] getEncoded()
		{
			Item[] items = new Item[A_COUNT];
			for (int i = 0; i < A_COUNT; i++)
				items[i] = new Item(new byte[] { 'A', (byte) i }, v[i]);
			return Item.mkItemList(items);
		}

		private int getInt(int id, int absent)
		{
			// absent is answered only when the attribute is unset; a set value is read from its
			// first four bytes.
			return v[id] == null ? absent : CryptoServerUtil.load_int4(v[id], 0);
		}

		private static String text(byte[] b)
		{
			return b == null ? null : new String(b, StandardCharsets.UTF_8);
		}

		private static byte[] text(String s)
		{
			return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
		}

		public void setAlgo(int algo) { v[A_ALGO] = int4(algo); }
		public void setSize(int size) { v[A_SIZE] = int4(size); }
		public void setExport(int export) { v[A_EXPORT] = int4(export); }
		public void setUsage(int usage) { v[A_USAGE] = int4(usage); }
		public void setExponent(byte[] exponent) { v[A_EXP] = exponent; }
		public void setExponent(BigInteger exponent) { v[A_EXP] = mag(exponent); }
		public void setParamP(BigInteger p) { v[A_P] = mag(p); }
		public void setParamQ(BigInteger q) { v[A_Q] = mag(q); }
		public void setParamG(BigInteger g) { v[A_G] = mag(g); }
		public void setModulus(BigInteger modulus) { v[A_MOD] = mag(modulus); }
		public void setDSAPub(BigInteger y) { v[A_DSA_PUB] = mag(y); }
		/**
		 * Milliseconds since the epoch as a minimal signed big-endian number, so 1000 ms is 03 E8;
		 * getGenerationDate reads it back the same way.
		 */
		public void setGenerationDate(Date date) { v[A_DATE] = BigInteger.valueOf(date.getTime()).toByteArray(); }
		public void setGroup(String group) { v[A_GROUP] = text(group); }
		public void setName(String name) { v[A_NAME] = text(name); }
		public void setSpecifier(int specifier) { v[A_SPECIFIER] = int4(specifier); }
		public void setCertificate(byte[] certificate) { v[A_CERT] = certificate; }
		public void setECPub(byte[] point) { v[A_EC_PUB] = point; }
		/** A curve name such as NIST-P256 or secp256r1. */
		public void setCurve(String name) { v[A_CURVE] = text(name); }
		/** DER encoded EC domain parameters. */
		public void setCurve(byte[] encoded) { v[A_CURVE] = encoded; }
		/**
		 * Stored as explicit DER parameters in the same slot a curve name uses.
		 */
		public void setCurve(ECParameterSpec spec) throws CryptoServerException { v[A_CURVE] = new ECParameter(spec).getEncoded(); }

		public int getAlgo() { return getInt(A_ALGO, 0); }
		public int getType() { return getInt(A_TYPE, 0); }
		public byte[] getCertificate() { return v[A_CERT]; }
		public Date getGenerationDate() { return v[A_DATE] == null ? null : new Date(new BigInteger(v[A_DATE]).longValue()); }
		public String getName() { return text(v[A_NAME]); }
		/**
		 * -1 when unset, which matches takes as any specifier.
		 */
		public int getSpecifier() { return getInt(A_SPECIFIER, -1); }
		/** The curve as set: a name, or DER encoded domain parameters. */
		public byte[] getCurve() { return v[A_CURVE]; }
		/** The curve's DER encoded domain parameters, as the device gives them. */
		public byte[] getCurveEncoded() { return v[A_CURVE_ENCODED]; }
		public byte[] getModulus() { return v[A_MOD]; }
		public byte[] getExponent() { return v[A_EXP]; }
		public byte[] getParamP() { return v[A_P]; }
		public byte[] getParamQ() { return v[A_Q]; }
		public byte[] getParamG() { return v[A_G]; }
		public byte[] getECPub() { return v[A_EC_PUB]; }
		public byte[] getDSAPub() { return v[A_DSA_PUB]; }
	}

	/** Key components as an item list ('C' type); a secret key is its bare value. */
	public static class KeyComponents
	{
		public static final int TYPE_MOD = 1, TYPE_PEXP = 2, TYPE_SEXP = 3, TYPE_P = 4, TYPE_Q = 5, TYPE_DP = 6,
			TYPE_DQ = 7, TYPE_U = 8, TYPE_SK = 9, TYPE_PK = 10;

		private byte[] list;

		public KeyComponents()
		{
			list = new byte[0];
		}

		public KeyComponents(byte[] raw)
		{
			list = raw;
		}

		public void add(int type, BigInteger value)
		{
			// Appends one 'C' item holding the unsigned value; adding a type twice appends a
			// second item.
			byte[] item = Item.mkItemList(new byte[] { 'C', (byte) type }, mag(value));
			byte[] l = Arrays.copyOf(list, list.length + item.length);
			System.arraycopy(item, 0, l, list.length, item.length);
			list = l;
		}

		public byte[] getItem(int type) throws CryptoServerException
		{
			return Item.getItem(new byte[] { 'C', (byte) type }, list, 0);
		}

		public byte[] getList()
		{
			return list;
		}
	}

	public static class KeyAttAndComp
	{
		public KeyAttributes keyAttributes;
		public KeyComponents keyComponents;
	}

	/** A value a call may replace: an IV, a tag or a chaining state. */
	public static class ByteArray
	{
		private byte[] bytes;

		public ByteArray()
		{
		}

		public ByteArray(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public byte[] getBytes()
		{
			return bytes;
		}

		public void setBytes(byte[] bytes)
		{
			this.bytes = bytes;
		}
	}

	/** Parameters of OAEP, GCM and CCM, as an item list. */
	public static class MechanismParameter
	{
		private byte[] encoded = new byte[0];

		public void setOAEP(int hashMech, int mgfHashMech, byte[] label)
		{
			encoded = Item.mkItemList(tag("OH"), int4(hashMech), tag("OM"), int4(mgfHashMech), tag("OL"), label);
		}

		/** tagBits: the tag length in bits. */
		public void setGCM(byte[] iv, byte[] aad, int tagBits)
		{
			encoded = Item.mkItemList(tag("NI"), iv, tag("AD"), aad, tag("TL"), int4(tagBits));
		}

		/** macLen: the tag length in bytes. */
		public void setCCM(byte[] nonce, byte[] aad, int dataLen, int macLen)
		{
			// CCM takes macLen in bytes but sends the length in bits like GCM, so 16 bytes goes
			// out as TL 128.
			encoded = Item.mkItemList(tag("NI"), nonce, tag("AD"), aad, tag("TL"), int4(macLen * 8), tag("DL"), int4(dataLen));
		}

		public byte[] getEncoded()
		{
			return encoded;
		}
	}

	/**
	 * Content of the field-type OID without tag and length; addItem(6, ...) adds those.
	 */
	private static final byte[] OID_PRIME_FIELD = { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x01, 0x01 };

	/** EC domain parameters over a prime field, DER encoded with explicit values (X9.62). */
	public static class ECParameter
	{
		private final ECParameterSpec spec;

		public ECParameter(byte[] encoded) throws CryptoServerException
		{
			// Reads in order version, field (OID, then p), curve (a, b), generator, order n and
			// cofactor h; the field OID is read over and p is taken as a prime field's modulus.
			AsnBuffer s = new AsnBuffer(encoded).getSEQ();
			s.getINT(2);
			AsnBuffer field = s.getSEQ();
			field.getOID();
			BigInteger p = field.getINT(2);
			AsnBuffer curve = s.getSEQ();
			BigInteger a = new BigInteger(1, curve.getOCT());
			BigInteger b = new BigInteger(1, curve.getOCT());
			byte[] g = s.getOCT();
			BigInteger n = s.getINT(2);
			int h = s.getINT(2).intValue();
			// The generator is taken as uncompressed 04 || X || Y, so 65 bytes give 32 bytes per
			// coordinate.
			int len = (g.length - 1) / 2;
			ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(g, 1, 1 + len)), new BigInteger(1, Arrays.copyOfRange(g, 1 + len, g.length)));
			spec = new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), point, n, h);
		}

		public ECParameter(ECParameterSpec spec)
		{
			this.spec = spec;
		}

		public ECParameterSpec getSpec()
		{
			return spec;
		}

		public byte[] getEncoded() throws CryptoServerException
		{
			ECField f = spec.getCurve().getField();
			if (!(f instanceof ECFieldFp))
				throw new CryptoServerException(0xB9810000, "EC field not prime");
			// Coordinate length in bytes, rounded up: a 521-bit field gives 66.
			int len = (f.getFieldSize() + 7) / 8;
			AsnBuffer field = new AsnBuffer();
			field.addItem(6, OID_PRIME_FIELD);
			field.addINT(2, ((ECFieldFp) f).getP());
			AsnBuffer curve = new AsnBuffer();
			// a and b are padded to the field length, the fixed width X9.62 gives field elements.
			curve.addItem(4, fixed(spec.getCurve().getA(), len));
			curve.addItem(4, fixed(spec.getCurve().getB(), len));
			AsnBuffer s = new AsnBuffer();
			s.addINT(2, BigInteger.ONE);
			s.addSEQ(field);
			s.addSEQ(curve);
			s.addItem(4, point(spec.getGenerator(), len));
			s.addINT(2, spec.getOrder());
			s.addINT(2, BigInteger.valueOf(spec.getCofactor()));
			AsnBuffer result = new AsnBuffer();
			result.addSEQ(s);
			return result.getData();
		}
	}

	static byte[] fixed(BigInteger i, int len)
	{
		byte[] m = mag(i);
		byte[] r = new byte[len];
		// Left-pads with zeros; a value whose magnitude is longer than len makes arraycopy throw.
		System.arraycopy(m, 0, r, len - m.length, m.length);
		return r;
	}

	/** The uncompressed point 04 || X || Y. */
	static byte[] point(ECPoint w, int len)
	{
		byte[] r = new byte[1 + 2 * len];
		r[0] = 4;
		System.arraycopy(fixed(w.getAffineX(), len), 0, r, 1, len);
		System.arraycopy(fixed(w.getAffineY(), len), 0, r, 1 + len, len);
		return r;
	}

	public static class ECPublicKey
	{
		private final ECPublicKeySpec spec;

		public ECPublicKey(ECPublicKeySpec spec)
		{
			this.spec = spec;
		}

		public ECParameterSpec getParams()
		{
			return spec.getParams();
		}

		public byte[] getEncoded()
		{
			// Uncompressed point sized by the field: 1 + 2 * 32 = 65 bytes for a 256-bit field.
			return point(spec.getW(), (spec.getParams().getCurve().getField().getFieldSize() + 7) / 8);
		}
	}

	/**
	 * Keys kept outside the device in an indexed file database (CryptoServerDatabase); a record is
	 * the index followed by the key blob.
	 */
	public static class KeyStore
	{
		private final CryptoServerDatabase db;

		public KeyStore(String path, int indexLength) throws IOException, CryptoServerException
		{
			db = new CryptoServerDatabase(path, indexLength);
		}

		public int getIndexLength() throws CryptoServerException
		{
			return db.getIndexLength();
		}

		/** Moves index to the first (mode 1) or next (mode 2) key that matches the filter. */
		public boolean findKey(byte[] index, int mode, KeyAttributes filter) throws CryptoServerException
		{
			// Mode 1 may find the given index itself (GTEQ); any other mode starts strictly after
			// it.
			int m = mode == 1 ? CryptoServerDatabase.SDB_GTEQ : CryptoServerDatabase.SDB_GREATER;
			// After the first lookup the walk is always strictly greater, so each round moves one
			// record forward.
			for (byte[] r; (r = db.find(m, index)) != null; m = CryptoServerDatabase.SDB_GREATER) {
				// index is overwritten in place, so the caller learns the position and the next
				// call continues from it; on false it holds the last record checked, or is
				// unchanged if none was found.
				System.arraycopy(r, 0, index, 0, index.length);
				// The record after the index is a key blob; its attribute item is what the filter
				// checks.
				if (matches(filter, new Key(Arrays.copyOfRange(r, index.length, r.length)).getAttributes()))
					return true;
			}
			return false;
		}

		public Key getKey(byte[] index) throws CryptoServerException
		{
			byte[] r = db.find(CryptoServerDatabase.SDB_EQUAL, index);
			// null when no record has exactly this index.
			return r == null ? null : new Key(Arrays.copyOfRange(r, index.length, r.length));
		}

		/** flags 1: replaces a key stored under the index. */
		public void insertKey(int flags, byte[] index, Key key) throws CryptoServerException
		{
			if ((flags & 1) != 0 && db.find(CryptoServerDatabase.SDB_EQUAL, index) != null)
				db.update(index, key.data);
			else
				db.insert(index, key.data);
		}

		public void deleteKey(byte[] index) throws CryptoServerException
		{
			db.delete(index);
		}
	}
}
