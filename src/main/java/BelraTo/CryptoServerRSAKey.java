/*
 * Loads an RSA key from a text file of tagged hex lines and then serves as a CRT private key for
 * JCE signing and raw RSA decryption. init chooses provider names, sorts each line into the tag
 * slot it matches, decrypts values marked with '!' using Triple DES keyed from a SHA-256 hash of
 * the password, and parses every slot into components, which the getters read by the same index.
 * The provider names are static, so each init resets them for all instances.
 */
package BelraTo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoServerRSAKey implements RSAPrivateCrtKey {

	/**
	 * Indexed like tag: 0 modulus, 1 public exponent, 2 private exponent, 3 and 4 primes, 5 CRT
	 * coefficient, 6 and 7 prime exponents; a slot stays null when its tag is absent or its value
	 * is encrypted and no password was given.
	 */
	private BigInteger components[];
	/**
	 * Name of the key owner
	 */
	public String owner;

	private static final String tag[] = { "MOD=", "PEXP=", "SEXP=", "P=", "Q=",
			"U=", "dP=", "dQ=" };
	/**
	 * Indexed by the algo byte passed to sign.
	 */
	private static final String signNames[] = { "0", "SHA1withRSA",
			"RIPEMD-160withRSA", "SHA224withRSA", "SHA256withRSA",
			"MD5withRSA", "SHA384withRSA", "SHA512withRSA" };

	/**
	 * Name of JCE provider for RSA signing
	 */
	private static String PROVIDER_SIGN = "SunRsaSign";
	/**
	 * Name of JCE provider for en/decryption
	 */
	private static String PROVIDER_CRYPT = "SunJCE";
	/**
	 * Name of JCE provider for hashing
	 */
	private static String PROVIDER_HASH = "SUN";
	

	/**
	 * SunJCE wins when both provider sets are installed; if neither is found, the error is thrown
	 * after the try block.
	 */
	private void initProvider() throws CryptoServerException {
		try {
			if (Security.getProvider("SunJCE") != null) {
				PROVIDER_SIGN = "SunRsaSign";
				PROVIDER_CRYPT = "SunJCE";
				PROVIDER_HASH = "SUN";
				return;
			} else if (Security.getProvider("IBMJCE") != null) {
				PROVIDER_SIGN = "IBMJCE";
				PROVIDER_CRYPT = "IBMJCE";
				PROVIDER_HASH = "IBMJCE";
				return;
			}
		} catch (Exception e) {
		}
		throw new CryptoServerException(CryptoServer.E_JCSA_JCE_PROV,
				"No appropriate JCE provider (SunJCE/IBMJCE) found");
	}

	final static int E_JCSA_KEY = 0x00B98001;
	final static int E_JCSA_KEY_BAD_FILE = 0xB9800101;
	final static int E_JCSA_KEY_DEC = 0xB9800102;

	private void init(String fileName, String pass) throws IOException,
			CryptoServerException {
		String l = null;
		components = new BigInteger[8];
		initProvider();

		BufferedReader in = new BufferedReader(new FileReader(fileName));
		String tv[] = new String[8];

		try {
			// read all tags from file
			while ((l = in.readLine()) != null) {
				l = l.trim();
				if ((l.length() == 0) || (l.startsWith("#")))
					continue;
				if (l.startsWith("OWNER=")) {
					owner = l.substring(6);
					continue;
				}
				// Tags are tried from last to first; if none matches, i ends at -1 and the line is
				// rejected, and a tag seen twice is rejected too.
				int i = 7;
				while (i >= 0) {
					if (l.startsWith(tag[i])) {
						if (tv[i] != null)
							throw new CryptoServerException(E_JCSA_KEY_BAD_FILE);
						tv[i] = l.substring(tag[i].length());
						break;
					}
					i--;
				}
				if (i < 0)
					throw new CryptoServerException(E_JCSA_KEY_BAD_FILE);
			}
			// decrypt
			for (int i = 0; i < 8; i++) {
				// MOD and PEXP are required; all later components are optional.
				if (tv[i] == null) {
					if (i < 2)
						throw new CryptoServerException(E_JCSA_KEY_BAD_FILE);
					continue;
				}
				// A leading '!' marks an encrypted value; the public-key constructor passes a null
				// password, so such values are skipped and stay null.
				if (tv[i].charAt(0) == '!') {
					if (pass == null)
						continue; // only public part
					// decrypt
					byte enc[] = hexToBin(tv[i].getBytes(), 1,
							tv[i].length() - 1);
					if (enc.length < 16)
						throw new CryptoServerException(CryptoServer.E_JCSA_KEY_DECRYPT);
					try {
						MessageDigest m = MessageDigest.getInstance("SHA-256",
								PROVIDER_HASH);
						// The SHA-256 digest is 32 bytes, and DESedeKeySpec uses only its first 24
						// as the Triple DES key.
						byte[] key = m.digest(pass.getBytes());
						DESedeKeySpec ks = new DESedeKeySpec(key);
						SecretKeyFactory kf = SecretKeyFactory.getInstance(
								"DESede", PROVIDER_CRYPT);
						SecretKey k;
						k = kf.generateSecret(ks);
						byte iv[] = new byte[8];
						Arrays.fill(iv, (byte) 0);
						IvParameterSpec p = new IvParameterSpec(iv);
						Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
						c.init(Cipher.DECRYPT_MODE, k, p);
						byte dec[] = c.doFinal(enc);
						// The last 8 decrypted bytes form a trailer: a count of fill bytes, then
						// seven zeros. For example, with 32 bytes and dec[24] = 3, the value kept
						// is the first 32 - 8 - 3 = 21 bytes.
						int added = dec[dec.length - 8];
						if (added > 7) {
							throw new CryptoServerException(CryptoServer.E_JCSA_KEY_DECRYPT);
						}
						for (int j = dec.length - 7; j < dec.length; j++)
							if (dec[j] != 0) {
								throw new CryptoServerException(CryptoServer.E_JCSA_KEY_DECRYPT);
							}

						// The value is turned back into hex so that plain and decrypted values
						// both reach the same BigInteger parse.
						tv[i] = new String(binToHex(dec, 0, dec.length - 8
								- added));
					} catch (Exception e) {
						e.printStackTrace();
						throw new CryptoServerException(CryptoServer.E_JCSA_KEY_DECRYPT);
					}
				}
				components[i] = new BigInteger(tv[i], 16);
			}
		} finally {
			in.close();
		}

	}

	/**
	 * constructor for file with private key
	 * 
	 * @param fileName
	 *            file name
	 * @param pass
	 *            password used to encrypt private key (null is treated as
	 *            empty password)
	 * @throws IOException
	 * @throws CryptoServerException
	 */
	public CryptoServerRSAKey(String fileName, String pass) throws IOException,
			CryptoServerException {
		// Turning null into an empty string keeps this constructor on the decrypting path, unlike
		// the public-key one.
		init(fileName, pass == null ? "" : pass);
	}

	/**
	 * constructor for file with public key
	 * 
	 * @param fileName
	 *            file name
	 * @throws IOException
	 * @throws CryptoServerException
	 */
	public CryptoServerRSAKey(String fileName) throws IOException,
			CryptoServerException {
		init(fileName, null);
	}

	public BigInteger getModulus() {
		return components[0];
	}

	public BigInteger getPublicExponent() {
		return components[1];
	}

	public BigInteger getPrivateExponent() {
		return components[2];
	}

	public BigInteger getPrimeP() {
		return components[3];
	}

	public BigInteger getPrimeQ() {
		return components[4];
	}

	public BigInteger getCrtCoefficient() {
		return components[5];
	}

	public BigInteger getPrimeExponentP() {
		return components[6];
	}

	public BigInteger getPrimeExponentQ() {
		return components[7];
	}

	public byte[] getEncoded() {
		// not meaningfull
		return null;
	}

	public String getFormat() {
		// not meaningfull
		return null;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * 
	 * @param algo index of signing algorithm
	 * @param h data to sign
	 * @param msg further data to sign (optional)
	 * @return signature
	 * @throws CryptoServerException
	 */
	public byte[] sign(byte algo, byte[] h, byte[] msg)
			throws CryptoServerException {
		try {
			// An algo outside 0 to 7, including a negative byte, throws
			// ArrayIndexOutOfBoundsException, which none of the catches handle.
			Signature s = Signature.getInstance(signNames[algo], PROVIDER_SIGN);
			s.initSign(this);
			s.update(h);
			if (msg != null)
				s.update(msg);
			return s.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_ALGO);
		} catch (NoSuchProviderException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_PROV);
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_EXC);
		}
	}

	/**
	 * Strips type 2 block padding. Leading zeros are skipped while more than 3 bytes remain, block
	 * type 2 is required, nonzero fill is skipped up to a zero separator, and the rest is
	 * returned. For example, 00 02 AA BB 00 11 22 yields 11 22.
	 */
	private byte[] unpad(byte[] dec) throws BadPaddingException {
		int p = 0;
		int l = dec.length;
		while ((l > 3) && (dec[p] == 0)) {
			p++;
			l--;
		}
		if ((l < 2) || (dec[p] != 2)) {
			throw new BadPaddingException("invalid padding");
		}
		l--;
		p++;
		while ((l > 0) && (dec[p] != 0)) {
			l--;
			p++;
		}
		// No zero separator was found before the end of the block.
		if (l == 0) {
			throw new BadPaddingException("invalid padding");
		}
		l--;
		p++;
		byte res[] = new byte[l];
		System.arraycopy(dec, p, res, 0, l);
		return res;
	}

	/**
	 * 
	 * @param enc
	 *            encrypted data
	 * @return decrypted data
	 * @throws CryptoServerException
	 */
	public byte[] crypt(byte[] enc) throws CryptoServerException {
		try {
			// NoPadding returns the whole raw block, so unpad is the only step that removes the
			// padding.
			Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", PROVIDER_CRYPT);
			c.init(Cipher.DECRYPT_MODE, this);
			return unpad(c.doFinal(enc));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_ALGO);
		} catch (NoSuchProviderException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_PROV);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoServerException(E_JCSA_KEY_DEC);
		} catch (BadPaddingException e) {
			throw new CryptoServerException(E_JCSA_KEY_DEC);
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_JCE_EXC);
		}
	}

	/**
	 * Digits in either case are accepted, and each even index sets a high nibble. For "1F", p[0]
	 * becomes 0x10 and then 0x1F. With an odd length, the last byte keeps a zero low nibble.
	 */
	private static byte[] hexToBin(byte[] data, int off, int len) {
		byte[] p = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			int z = data[i + off];
			if (z >= 'a')
				z -= 'a' - 10;
			else if (z >= 'A')
				z -= 'A' - 10;
			else
				z -= '0';
			if ((i & 1) == 0)
				p[i / 2] = (byte) (z << 4);
			else
				p[i / 2] += z;
		}
		return p;
	}

	/**
	 * Writes two uppercase hex characters per byte; masking with 15 removes the sign extension
	 * that shifting a negative byte brings in.
	 */
	private static byte[] binToHex(byte[] p, int off, int len) {
		byte[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		byte[] res = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			res[2 * i] = hex[(p[off + i] >> 4) & 15];
			res[2 * i + 1] = hex[p[off + i] & 15];
		}
		return res;
	}
}
