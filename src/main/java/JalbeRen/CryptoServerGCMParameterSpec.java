package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the set of parameters used for GCM mode for calculation
 * of Galois/Authenticated Encryption (AE) operation.
 */
public class CryptoServerGCMParameterSpec implements AlgorithmParameterSpec {

	/**
	 * Tag length in bits, as checked by checkTagLen.
	 */
	private int tagLen;
	private byte[] iv;
	private byte[] aadata;

	/**
	 * Constructs a GCMParameterSpec using the initialization vector IV AAD data.
	 * 
	 * @param tLen
	 *            the GCM tag length, between the possible choices. Only 0, 96,
	 *            104, 112, 120 and 128, and alternatively 32 and 64 are supported.
	 * @param src
	 *            source buffer to copy from
	 * @param offset
	 *            offset in the src
	 * @param length
	 *            length of iv
	 * @param aadata
	 *            byte array containing additional authentication data to send
	 *            along with plain text and cipher text to make output tag during
	 *            encryption; has to match with verification data fed to decryption
	 *            operation for successful decryption.
	 * @throws IllegalArgumentException
	 *             on invalid tag length
	 */
	public CryptoServerGCMParameterSpec(int tLen, byte[] src, int offset,
			int length, byte[] aadata) throws IllegalArgumentException {
		Log.log("T: enter...");
		checkTagLen(tLen);
		this.tagLen = tLen;
		this.iv = new byte[length];
		System.arraycopy(src, offset, this.iv, 0, length);
		// The AAD array is stored without copying, so later changes by the caller show through.
		this.aadata = aadata;
	}

	/**
	 * Constructs a GCMParameterSpec using the initialization vector IV and AAD
	 * data.
	 * 
	 * @param tLen
	 *            the GCM tag length, between the possible choices. Only 0, 96,
	 *            104, 112, 120 and 128, and alternatively 32 and 64 are supported.
	 * @param iv
	 *            the IV
	 * @param aadata
	 *            byte array containing additional authentication data to send
	 *            along with plain text and cipher text to make output tag during
	 *            encryption; has to match with verification data fed to decryption
	 *            operation for successful decryption.
	 * @throws IllegalArgumentException
	 *             on invalid tag length
	 */
	public CryptoServerGCMParameterSpec(int tLen, byte[] iv, byte[] aadata)
			throws IllegalArgumentException {
		Log.log("T: enter...");
		checkTagLen(tLen);
		this.tagLen = tLen;
		// The IV and AAD are stored without copying, unlike the offset constructor, which copies
		// the IV.
		this.iv = iv;
		this.aadata = aadata;
	}

	/**
	 * Gets the IV.
	 * 
	 * @return the IV
	 */
	public byte[] getIV() {
		Log.log("T: enter...");
		return this.iv;
	}

	/**
	 * Gets the GCM tag length in bits.
	 * 
	 * @return the GCM tag length in bits
	 */
	public int getTLen() {
		Log.log("T: enter...");
		return tagLen;
	}

	/**
	 * Gets the AAD Data.
	 * 
	 * @return the AAD Data
	 */
	public byte[] getAad() {
		Log.log("T: enter...");
		return aadata;
	}

	/**
	 * Check if tag length is supported by crypto provider.
	 * 
	 * @param tLen
	 *            GCM tag length to check
	 * @throws IllegalArgumentException
	 *             on invalid tag length
	 */
	private void checkTagLen(int tLen) throws IllegalArgumentException {
		// Accepted values are 0, 32, 64, 96, 104, 112, 120 and 128. For example, 100 fails because
		// it is not a multiple of 8, and 136 fails because it is over 128.
		if (tLen != 0 && tLen != 32 && tLen != 64
				&& (tLen % 8 != 0 || tLen > 128 || tLen < 96)) {
			String msg = "tLen invalid: " + tLen;
			Log.log("E: " + msg);
			throw new IllegalArgumentException(msg);
		}
	}
}
