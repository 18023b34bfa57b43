/*
 * Computes message digests on the CryptoServer device behind the JCA MessageDigestSpi interface.
 * Each update sends its bytes to computeHash at once, with no buffering, and keeps the returned
 * intermediate state for the next call. A digest call sends that state, plus an optional last
 * chunk, with flag 0, returns the device result and then resets. Any device failure sets err,
 * after which updates do nothing and the digest methods throw until engineReset.
 */
package JalbeRen;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Provider;

/**
 * digest computed by the CryptoServer; hashState carries the intermediate hash state between calls,
 * null meaning a fresh hash.
 */
public class CryptoServerMessageDigest extends MessageDigestSpi {
	
	private final CryptoServerProvider provider;
	private byte[] hashState = null;
	
	private final int digestLen;
	private final String algorithm;	
	private boolean err;
	private int mech;

	CryptoServerMessageDigest(Provider provider, String mdAlgo)
			throws NoSuchAlgorithmException {
		
		Log.log("T: enter...");

		// The mechanism code and the length both come from the name alone, so an unknown name
		// fails here before any device call.
		this.provider = (CryptoServerProvider) provider;
		algorithm = mdAlgo;
		mech = selectHashAlgoCXI(mdAlgo);
		digestLen = getDigestLen(algorithm);
	}

	@Override
	protected int engineGetDigestLength() {
		
		Log.log("T: enter...");
		
		return digestLen;
	}

	protected String getAlgorithm() {
		
		Log.log("T: enter...");
		
		return algorithm;
	}

	@Override
	protected byte[] engineDigest() {
		
		Log.log("T: enter...");
		
		// Passing null finishes only the saved state; engineDigest(byte[]) instead sends its input
		// along with the finishing call.
		return prvEngineDigest(null);

	}

	protected byte[] engineDigest(byte[] input) {
		
		Log.log("T: enter...");
		
		return prvEngineDigest(input);
	}

	@Override
	protected int engineDigest(byte[] buf, int offset, int len)
			throws DigestException {
		
		Log.log("T: enter...");
		
		// after a failed update nothing is written and the failure is thrown.
		if (err) {
			throw new DigestException("hash update failed on the device");
		}
		// The hash is already finished and reset before len is checked, so when len is too small
		// that digest cannot be fetched again.
		byte[] temp_buf = this.prvEngineDigest(null);
		int tmp_len = temp_buf.length;
		if (tmp_len > len) {
			throw new DigestException("len not sufficent");
		}
		System.arraycopy(temp_buf, 0, buf, offset, tmp_len);
		return tmp_len;

	}

	@Override
	protected void engineReset() {
	
		Log.log("T: enter...");
	
		hashState = null;
		err = false;
	}
	

	@Override
	protected void engineUpdate(byte input) {
		
		Log.log("T: enter...");
		
		// Each single byte becomes its own device call.
		byte[] byte_buffer = new byte[1];
		byte_buffer[0] = input;
		this.prvEngineUpdate(byte_buffer);

	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		
		Log.log("T: enter...");
		
		// Copying the slice first means the device gets only input[offset, offset+len).
		byte[] byte_buffer = new byte[len];

		try {
			System.arraycopy(input, offset, byte_buffer, 0, len);

			this.prvEngineUpdate(byte_buffer);
		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			// a bad offset or len surfaces here and sets err instead of throwing; later updates
			// are skipped and digest throws.
			err = true;
			e.printStackTrace();
		}
	}
	
	protected void engineUpdate(byte[] input){
		
		Log.log("T: enter...");
		
		this.prvEngineUpdate(input);
	}

	@Override
	protected void engineUpdate(ByteBuffer input) {
		
		Log.log("T: enter...");

		try {
			// only the bytes between position and limit belong to the input
			byte[] array = new byte[input.remaining()];
			input.get(array);
			this.prvEngineUpdate(array);
		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			err = true;
			e.printStackTrace();
		}
	}

	private void prvEngineUpdate(byte[] byte_buffer) {
		
		Log.log("T: enter...");
		
		// After a failure updates are skipped, so the stored state is not advanced past data that
		// never reached the device.
		if (err) {
			return;
		}

		try {
			// The returned state replaces hashState and is passed to the next call.
			this.hashState = provider.cs.computeHash(
					32, mech, byte_buffer,
					this.hashState, null);
		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			err = true;
			e.printStackTrace();
		}
	}

	private byte[] prvEngineDigest(byte[] byte_buffer) {
		
		Log.log("T: enter...");
		
		if (err) {
			throw new ProviderException("hash update failed on the device");
		}
		try {
			byte[] result = provider.cs.computeHash(0, mech, byte_buffer,
					this.hashState, null);
			// Reset happens only after success; on failure hashState and err stay until
			// engineReset.
			engineReset();
			return result;

		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			err = true;
			e.printStackTrace();
			throw new ProviderException(e.toString(), e);
		}

	}
	
	/**
	 * These codes match the ones CryptoServerMac uses for its HMAC names, e.g. SHA-256 and
	 * HmacSHA256 both map to 64.
	 */
	private static int selectHashAlgoCXI(String algoJCE) throws NoSuchAlgorithmException {
		switch (algoJCE) {
		case "MD5":
			return 80;
		case "RMD-160":
			return 32;
		case "SHA-1":
			return 16;
		case "SHA-224":
			return 48;
		case "SHA-256":
			return 64;
		case "SHA-384":
			return 96;
		case "SHA-512":
			return 112;

		case "SHA3-224":
			return 128;
		case "SHA3-256":
			return 144;
		case "SHA3-384":
			return 160;
		case "SHA3-512":
			return 176;
		default:
			throw new NoSuchAlgorithmException();
		}
	}

	/**
	 * Lengths in bytes: RMD-160 and SHA-1 share 20, and each SHA3 size matches its SHA-2
	 * counterpart.
	 */
	private static int getDigestLen(String algo) throws NoSuchAlgorithmException {
		switch (algo) {
		case "MD5":
			return 16;
		case "RMD-160":
		case "SHA-1":
			return 20;
		case "SHA-224":
		case "SHA3-224":
			return 28;
		case "SHA-256":
		case "SHA3-256":
			return 32;
		case "SHA-384":
		case "SHA3-384":
			return 48;
		case "SHA-512":
		case "SHA3-512":
			return 64;
		default:
			throw new NoSuchAlgorithmException();
		}
	}
}
