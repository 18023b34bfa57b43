/*
 * Computes a MAC on the CryptoServer device behind the JCA MacSpi interface, either a block-cipher
 * MAC over DES or AES or an HMAC. The constructor fixes the mechanism and padding from the
 * transformation name, and engineInit must run before any update: it picks the block size, turns
 * the key into a device key and sets the optional IV. Updates collect bytes in a ByteFifo and send
 * only whole blocks, once at least 1000 bytes are ready, and each device call chains from the
 * result of the previous one kept in last_res. engineDoFinal pads if asked, sends the rest,
 * returns the device result and resets; a failed device call sets err, which makes updates do
 * nothing and engineDoFinal throw until a reset or init.
 */
package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoServerMac extends MacSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	private int algo;
	private int blockSize;
	/**
	 * Device-side key used by every sign call; set only by engineInit.
	 */
	private CryptoServerCXI.Key key;
	private CryptoServerCXI.ByteArray iv;
	private byte[] iv_init;
	/**
	 * Chaining value passed to each sign call; null until the first update sets it from iv.
	 */
	private CryptoServerCXI.ByteArray last_res;
	private ByteFifo buff;
	private int padding;
	private final int PAD_NONE = 0;
	private final int PAD_PKCS5 = 1;
	private boolean err;
	private int mech;

	/**
	 * Only DES, AES, their PKCS5Padding forms and names starting with Hmac are accepted, and
	 * anything else throws NoSuchAlgorithmException. For HMAC, mech is 0x1000000 ORed with the
	 * hash code from selectHashAlgoCXI, so an Hmac name it does not know also throws here.
	 */
	CryptoServerMac(Provider provider, String transformation, int alg)
			throws NoSuchAlgorithmException {
		
		Log.log("T: enter...");
	
		this.provider = (CryptoServerProvider) provider;
		algorithm = transformation;
		algo = alg;
		err = false;
		padding = PAD_NONE;
		mech = 0;

		if (transformation.equals("DES") || transformation.equals("AES")) {
			padding = PAD_NONE;
			mech = 1048576;

		} else if (transformation.equals("DESwithPKCS5Padding") || transformation.equals("AESwithPKCS5Padding")) {
			padding = PAD_PKCS5;
			mech = 1048576;
			
		} else if (transformation.startsWith("Hmac")) {
			mech |= 0x1000000;
			mech |= selectHashAlgoCXI(transformation);
		}
		else {
			throw new NoSuchAlgorithmException();
		}
		
	}

	/**
	 * blockSize is 0 until engineInit has run; after it, it is the cipher block size or, for HMAC,
	 * the hash length.
	 */
	@Override
	protected int engineGetMacLength() {
		
		Log.log("T: enter...");

		return blockSize;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		Log.log("T: enter...");
		
		// Each init drops buffered bytes, the IV and the chaining value, so any MAC in progress is
		// discarded.
		buff = new ByteFifo();
		iv = null;
		iv_init = null;
		last_res = null;
		err = false;

		// 0: algorithm is taken from the key; 20: DES; 21: AES
		switch (algo) {
		case CryptoServerProvider.ALGO_NONE:
			
			// algo is overwritten with the family found in the key, so later inits on this object
			// need a key of the same family or get InvalidKeyException. A key starting with
			// neither name leaves algo and blockSize as they were.
			if (key.getAlgorithm().startsWith("DES")) {
				algo = CryptoServerProvider.ALGO_DES;
				blockSize = 8;
				
			} else if (key.getAlgorithm().startsWith("AES")) {
				algo = CryptoServerProvider.ALGO_AES;
				blockSize = 16;
			}
			
			break;
			
		case CryptoServerProvider.ALGO_DES:
			
			if (key.getAlgorithm().startsWith("DES")) {
				blockSize = 8;
			} else {
				throw new InvalidKeyException();
			}
			
			break;
			
		case CryptoServerProvider.ALGO_AES:
			
			if (key.getAlgorithm().startsWith("AES")) {
				blockSize = 16;
			} else {
				throw new InvalidKeyException();
			}
			
			break;
			
		default:
			throw new InvalidKeyException();
		}

		// an HMAC is as long as its hash, whatever the key, e.g. 32 bytes for HmacSHA256; the hash
		// code in mech (16 SHA-1 ... 176 SHA3-512) picks the length, and input goes in such blocks.
		if (algorithm.startsWith("Hmac")) {
			// e.g. HmacSHA3-512 has code 176, which is 0xB0, so (0xB0 >> 4) - 1 = 10 and the table
			// gives 64.
			blockSize = new int[] { 20, 20, 28, 32, 16, 48, 64, 28, 32, 48, 64 }[((mech & 0xF0) >> 4) - 1];
		}

		// A key already held on the device is used as is; raw key bytes are imported as a clear
		// key carrying the provider's export and usage attributes.
		if (key instanceof CryptoServerSecretKey) {
			
			this.key = ((CryptoServerSecretKey) key).key;

		} else if (key instanceof SecretKeySpec) {
			
			SecretKeySpec sk = (SecretKeySpec) key;

			CryptoServerCXI.KeyAttributes keyAttrs = new CryptoServerCXI.KeyAttributes();
			
			keyAttrs.setExport(provider.export);
			keyAttrs.setUsage(provider.usage);

			switch (algo) {
			case CryptoServerProvider.ALGO_DES:
				keyAttrs.setAlgo(1);
				// Size in bits counts 7 per DES key byte, e.g. 24 bytes give 168, while AES counts
				// 8, e.g. 16 bytes give 128.
				keyAttrs.setSize(sk.getEncoded().length * 7);
				break;
				
			case CryptoServerProvider.ALGO_AES:
				keyAttrs.setAlgo(2);
				keyAttrs.setSize(sk.getEncoded().length * 8);
				break;
			}

			try {

				this.key = provider.cs.importClearKey(
						3,
						65536, keyAttrs,
						new CryptoServerCXI.KeyComponents(sk.getEncoded()));
				
			} catch (Exception e) {
				
				Log.log("E: " + e.getMessage());
				
				InvalidKeyException i = new InvalidKeyException(e.toString());
				i.initCause(e);
				
				throw i;
			}

		} else {
			throw new InvalidKeyException("Invalid key class: "
					+ key.toString());
		}

		// The new key is already in place when parameters are rejected here.
		if (algorithm.startsWith("Hmac") && params != null){
			throw new InvalidAlgorithmParameterException("HMAC does not use parameters");
		}	
		
		if (params != null) {
			
			if (params instanceof IvParameterSpec) {
				
				iv_init = ((IvParameterSpec) params).getIV();
				
				// The IV must be exactly one block: 8 bytes for DES, 16 for AES.
				if (iv_init.length != blockSize) {
					throw new InvalidAlgorithmParameterException("Invalid IV length");
				}
				
				iv = new CryptoServerCXI.ByteArray(iv_init);

			} else {
				throw new InvalidAlgorithmParameterException("Invalid parameter class: " + params.toString());
			}
		}
		
	}

	@Override
	protected void engineReset() {
		
		Log.log("T: enter...");
		
		// The IV ByteArray is reloaded from iv_init in place, because the first update takes
		// last_res from it.
		buff = new ByteFifo();

		if (iv != null) {
			iv.setBytes(iv_init);
		}

		last_res = null;
		err = false;
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		
		Log.log("T: enter...");
		
		byte[] data;
		int flags;
		int mod_len;

		flags = 0;
		
		if (algorithm.startsWith("Hmac")) {
			flags |= 32;
		}
		
		if (err) {
			
			return;
		}

		if (last_res == null) {
			// The first send chains from the IV, or from null when none was given.
			last_res = iv;
		}

		if (len != 0) {
			buff.put(input, offset, len);
		}

		// only whole blocks are sent, and only once enough data has been buffered
		mod_len = buff.getSize() - (buff.getSize() % blockSize);

		// e.g. blockSize 16 and 1010 buffered bytes give mod_len 1008, which is sent while 2 bytes
		// stay; 999 bytes give 992 and nothing is sent yet.
		if (mod_len < 1000) {
			return;
		}

		data = buff.get(mod_len);

		try {

			// The device result becomes the chaining input of the next send.
			last_res = new CryptoServerCXI.ByteArray(provider.cs.sign(flags,
					key, mech, null, data, last_res));

		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			// the failure is kept in err; later updates are skipped and doFinal throws.
			err = true;
			e.printStackTrace();
		}

	}

	@Override
	protected void engineUpdate(byte input) {
		
		Log.log("T: enter...");
		
		if (err) {
			
			return;
		}

		// One byte is appended through expand and fill; once more than 1000 bytes are held, an
		// update with no new data flushes the whole blocks.
		buff.expand(blockSize);
		buff.fill(input, 1);

		if (buff.getSize() > 1000) {
			engineUpdate(null, 0, 0);
		}

	}

	@Override
	protected byte[] engineDoFinal() {
		
		Log.log("T: enter...");
		
		byte[] data;
		byte[] result;
		int size;
		int flags;

		flags = 0;

		if (err) {
			throw new ProviderException("MAC update failed on the device");
		}

		result = null;

		size = buff.getSize();
		
		// unpadded block-cipher MAC whose bytes were all sent in full blocks: the last chained
		// result is the MAC; with nothing sent at all it is the IV, zeros if none was given.
		if (( size == 0) && !algorithm.startsWith("Hmac") && padding == PAD_NONE){
			result = last_res != null ? last_res.getBytes() : iv_init != null ? iv_init.clone() : new byte[blockSize];
		}
		else {

		if (!algorithm.startsWith("Hmac")){
			switch (padding) {
			
			case PAD_NONE:
				if (size % blockSize != 0) {
					// Unpadded input that is not a whole number of blocks returns null and leaves
					// the buffer and chaining state as they are.
					return null;
				}
				break;
				
			case PAD_PKCS5:
				// e.g. blockSize 8 and 13 bytes give padlen 3, three bytes of value 3, and 16
				// bytes in total; whole blocks get a full block of padding.
				int padlen = blockSize - size % blockSize;
				buff.expand(padlen);
				buff.fill((byte) padlen, padlen);
				size += padlen;
				break;
			
			}
		}
		
		// For HMAC the whole remainder is sent whatever its length, even when empty.
		data = buff.get(size);
		
		
		try {
			
			result = provider.cs.sign(flags, key, mech, null, data, last_res);
	
		} catch (Exception e) {
			
			Log.log("E: " + e.getMessage());
			err = true;
			e.printStackTrace();
			throw new ProviderException(e.toString(), e);
		}
	
	}	
		// Reset after success lets the same key and IV start a new MAC; a failure throws before
		// this, leaving err set.
		engineReset();
		return result;
	}
	
	/**
	 * Maps the JCE HMAC names to the device hash codes ORed into mech; a name not listed throws
	 * NoSuchAlgorithmException.
	 */
	private static int selectHashAlgoCXI(String algoJCE) throws NoSuchAlgorithmException{
	    switch (algoJCE) {
	    case "HmacMD5":
	        return 80;
	    case "HmacRMD160":
	        return 32;
	    case "HmacSHA1":
	        return 16;
	    case "HmacSHA224":
	        return 48;
	    case "HmacSHA256":
	        return 64;
	    case "HmacSHA384":
	        return 96;
	    case "HmacSHA512":
	        return 112;

	    case "HmacSHA3-224":
	        return 128;
	    case "HmacSHA3-256":
	        return 144;
	    case "HmacSHA3-384":
	        return 160;
	    case "HmacSHA3-512":
	        return 176;
	    default:
	        throw new NoSuchAlgorithmException();
	    }
	}
}
