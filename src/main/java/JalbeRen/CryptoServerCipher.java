/*
 * Runs RSA, DES and AES cipher operations on a crypto server through provider.cs, behind the JCE
 * CipherSpi interface. Mode and padding names become integer mechanism flags, which are OR-ed with
 * a direction flag on each device call. engineInit sets that direction, resolves or imports the
 * key, and builds the IV or the OAEP, GCM or CCM parameters. Input gathers in a ByteFifo:
 * engineUpdate passes whole blocks to cryptUpdate, and engineDoFinal passes the rest to
 * cryptFinal, which closes the device operation, handles AEAD tags and calls resetAfterFinal.
 * isFirstUpdate and the iv and tag holders are shared across these calls, so init must come before
 * update or doFinal.
 */
package JalbeRen;

import BelraTo.CryptoServerException;

import NordeVio.CryptoServerCXI;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class CryptoServerCipher extends CipherSpi {

	private final CryptoServerProvider provider;
	/**
	 * Provider constant fixed at construction; every switch on it selects the RSA, DES or AES
	 * branch.
	 */
	private final int algo;
	/**
	 * 0 for RSA, 8 for DES, 16 for AES; only the DES and AES branches take a modulus by it, so the
	 * RSA zero never divides.
	 */
	private final int blockSize;
	/**
	 * Direction flag set by engineInit: 33554432 for encrypt and wrap, 50331648 for decrypt and
	 * unwrap.
	 */
	private int mech_mode;
	/**
	 * Chaining flag from engineSetMode; 0 (ECB) unless a mode is set.
	 */
	private int mech_chain;
	/**
	 * Padding flag sent to the device only on the final call; stays 0 for ISO10126, which is
	 * padded and stripped here.
	 */
	private int mech_pad;
	/**
	 * Encoded and passed with each device call: OAEP settings for RSA, rebuilt per call for GCM
	 * and CCM.
	 */
	private CryptoServerCXI.MechanismParameter mech_param;
	private byte[] aad;
	/**
	 * True until the first device call of an operation; it adds flag 256 and makes GCM/CCM
	 * parameters carry the nonce and AAD.
	 */
	private boolean isFirstUpdate;
	/**
	 * Tag length in bytes; the GCM spec gives bits, so 128 becomes 16 here.
	 */
	private int tagLen;
	private int dataLen;
	private boolean isISO10126PAD;

	private CryptoServerCXI.Key key;
	/**
	 * IV or nonce as supplied; returned by engineGetIV and used to restore iv after doFinal.
	 */
	private byte[] iv_init;
	/**
	 * In/out IV holder given to every crypt call; null for ECB or RSA.
	 */
	private CryptoServerCXI.ByteArray iv;
	/**
	 * Non-null only for GCM or CCM, which resetAfterFinal uses to tell AEAD modes apart.
	 */
	private CryptoServerCXI.ByteArray tag;
	/**
	 * Bytes not yet sent to the device; engineInit replaces it, so update before init fails.
	 */
	private ByteFifo buff;
	private SecureRandom rng;

	/**
	 * Mode and padding start at 0, meaning ECB and no padding; an algo other than the three
	 * provider constants gives NoSuchAlgorithmException.
	 */
	CryptoServerCipher(Provider provider, String transformation, int algo)
			throws NoSuchAlgorithmException {
		Log.log("T: enter...");
		this.provider = (CryptoServerProvider) provider;
		this.algo = algo;
		this.mech_mode = 0;
		this.mech_chain = 0;
		this.mech_pad = 0;
		this.mech_param = null;
		this.aad = null;
		this.isFirstUpdate = true;
		this.iv = null;
		this.tag = null;
                this.isISO10126PAD = false;
		// algo 1: asymmetric, 20: 8-byte block cipher, 21: 16-byte block cipher
		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			this.blockSize = 0;
			break;
		case CryptoServerProvider.ALGO_DES:
			this.blockSize = 8;
			break;
		case CryptoServerProvider.ALGO_AES:
			this.blockSize = 16;
			break;
		default:
			throw new NoSuchAlgorithmException();
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		Log.log("T: enter...");
		// An unmatched name, including any mode for RSA other than ECB or None, falls through to
		// the exception at the end.
		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			if (mode.equals("ECB") || mode.equalsIgnoreCase("None")) {
				this.mech_chain = 0;
				return;
			}
			break;
		case CryptoServerProvider.ALGO_DES:
		case CryptoServerProvider.ALGO_AES:
			if (mode.equalsIgnoreCase("ECB")) {
				this.mech_chain = 0;
				return;
			}
			if (mode.equalsIgnoreCase("CBC")) {
				this.mech_chain = 1048576;
				return;
			}
			if (mode.equalsIgnoreCase("GCM")) {
				this.mech_chain = 6291456;
				return;
			}
			if (mode.equalsIgnoreCase("CCM")) {
				this.mech_chain = 8388608;
				return;
			}
			if (mode.equalsIgnoreCase("OFB")
					|| mode.equalsIgnoreCase("OFB128")) {
				// OFB and OFB128 share one chaining flag.
				this.mech_chain = 7340032;
				return;
			}
		}
		throw new NoSuchAlgorithmException();
	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		Log.log("T: enter...");
		// NoPadding is accepted for every algorithm before the switch.
		if (padding.equalsIgnoreCase("NoPadding")) {
			this.mech_pad = 0;
			return;
		}
		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			if (padding.equalsIgnoreCase("PKCS1Padding")) {
				this.mech_pad = 16384;
				return;
			}
			if (padding.equalsIgnoreCase("OAEPPadding")) {
				this.mech_pad = 20480;
				return;
			}
			break;
		case CryptoServerProvider.ALGO_DES:
		case CryptoServerProvider.ALGO_AES:
			if (padding.equalsIgnoreCase("PKCS5Padding")) {
				this.mech_pad = 4096;
				return;
			}
                        if( padding.equalsIgnoreCase("ISO10126Padding")){
                            // The device receives no padding flag; engineDoFinal adds random bytes
                            // and a count byte instead.
                            this.isISO10126PAD = true;
                            this.mech_pad = 0;
                            return;
                        }
                        break;
		}
		throw new NoSuchPaddingException();
	}

	@Override
	protected int engineGetBlockSize() {
		Log.log("T: enter...");
		return blockSize;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		Log.log("T: enter...");
		// No AlgorithmParameters object is built; callers get the IV through engineGetIV.
		return null;
	}

	@Override
	protected byte[] engineGetIV() {
		Log.log("T: enter...");
		// Returns the array given at init, not a copy; null when no IV or nonce was supplied.
		return iv_init;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		Log.log("T: enter...");
		int outputLen = 0;
		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			// RSA gives one block as long as the key's modulus, e.g. 256 bytes for a 2048-bit key.
			try {
				outputLen = provider.cs.getKeyAttributes(key, true).getModulus().length;
			} catch (Exception e) {
				throw new ProviderException(e.toString(), e);
			}
			break;
		case CryptoServerProvider.ALGO_DES:
		case CryptoServerProvider.ALGO_AES:
			// Example: AES encrypt with PKCS5, 5 bytes buffered and 20 new gives 25, then 25 + 16
			// - 9 = 32; an aligned 32 becomes 48, since a full padding block is added.
			outputLen = inputLen + buff.getSize();
			if(mech_mode == 33554432) {
			    if(mech_chain == 8388608 || mech_chain == 6291456) {
                                // One extra block leaves room for the appended tag, which is exact
                                // for a 16-byte AES tag.
                                outputLen += blockSize;
                            } else if (mech_pad != 0 || isISO10126PAD) {
				outputLen += blockSize - (outputLen % blockSize);
			    }
                        }
                        break;
		}
		return outputLen;
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec spec, SecureRandom rng)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		// Clears all per-operation state first, so a re-init never carries buffered data, AAD or
		// tags over.
		this.buff = new ByteFifo();
		this.iv = null;
		this.iv_init = null;
		this.mech_param = null;
		this.aad = null;
		this.isFirstUpdate = true;
		this.tag = null;
		// Kept for ISO10126 padding; a null value is replaced in engineDoFinal.
		this.rng = rng;

		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			this.mech_mode = 33554432;
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
                        this.mech_mode = 50331648;
			break;
		default:
			throw new InvalidKeyException("Invalid opmode: " + opmode);
		}

		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			// RSA accepts only the provider's own key classes, whose device key handle is used
			// directly.
			if (key instanceof CryptoServerPrivateKey)
				this.key = ((CryptoServerPrivateKey) key).key;
			else if (key instanceof CryptoServerPublicKey)
				this.key = ((CryptoServerPublicKey) key).key;
			else
				throw new InvalidKeyException("Invalid key class: "
						+ key.toString());

			// An OAEP spec overrides padding defaults; with OAEPPadding and no spec,
			// OAEPParameterSpec.DEFAULT (SHA-1 with MGF1 SHA-1) is used.
			if (spec != null) {
				if (spec instanceof OAEPParameterSpec)
					this.mech_param = createOAEPMechanism((OAEPParameterSpec) spec);
				else
					throw new InvalidAlgorithmParameterException(
							"Invalid AlgorithmParameterSpec: "
									+ spec.toString());
			} else if (this.mech_pad == 20480)
				this.mech_param = createOAEPMechanism(OAEPParameterSpec.DEFAULT);
			break;

		case CryptoServerProvider.ALGO_DES:
		case CryptoServerProvider.ALGO_AES:
			if (!key.getAlgorithm().startsWith("DES")
					&& !key.getAlgorithm().equals("AES"))
				throw new InvalidKeyException("Invalid key algorithm: "
						+ key.getAlgorithm());
			if (key instanceof CryptoServerSecretKey) {
				this.key = ((CryptoServerSecretKey) key).key;
			} else if (key instanceof SecretKeySpec) {
				// A clear SecretKeySpec is imported into the device with the provider's export and
				// usage settings; import errors become InvalidKeyException with the cause kept.
				byte[] k = ((SecretKeySpec) key).getEncoded();
				CryptoServerCXI.KeyAttributes ka = new CryptoServerCXI.KeyAttributes();
				ka.setExport(provider.export);
				ka.setUsage(provider.usage);
				if (algo == CryptoServerProvider.ALGO_DES) {
					ka.setAlgo(1);
					ka.setSize(k.length * 7);
				} else {
					ka.setAlgo(2);
					ka.setSize(k.length * 8);
				}
				try {
					this.key = provider.cs.importClearKey(3,
							65536, ka, new CryptoServerCXI.KeyComponents(k));
				} catch (Exception e) {
					InvalidKeyException ie = new InvalidKeyException(
							e.toString());
					ie.initCause(e);
					throw ie;
				}
			} else
				throw new InvalidKeyException("Invalid key class: "
						+ key.toString());

			if (spec != null) {
				if (spec instanceof IvParameterSpec) {
					this.iv_init = ((IvParameterSpec) spec).getIV();
					// The IV must match the block size: 8 bytes for DES, 16 for AES.
					if (this.iv_init.length != this.blockSize) {
						throw new InvalidAlgorithmParameterException(
								"Invalid IV length");
					}
					this.iv = new CryptoServerCXI.ByteArray(this.iv_init);
				} else if (spec instanceof CryptoServerGCMParameterSpec) {
					// For GCM the nonce travels in mech_param rather than the iv holder; the empty
					// iv and tag holders are filled by the device.
					CryptoServerGCMParameterSpec gspec = (CryptoServerGCMParameterSpec) spec;
					this.iv_init = gspec.getIV();
					this.aad = gspec.getAad();
					this.tagLen = gspec.getTLen() / 8;
					this.mech_param = createGCMMechanism(0);
					this.iv = new CryptoServerCXI.ByteArray();
					this.tag = new CryptoServerCXI.ByteArray();
				} else if (spec instanceof CryptoServerCCMParameterSpec) {
					// CCM gives the MAC length in bytes already and needs the total data length up
					// front.
					CryptoServerCCMParameterSpec cspec = (CryptoServerCCMParameterSpec) spec;
					this.iv_init = cspec.getNonce();
					this.aad = cspec.getAad();
					this.tagLen = cspec.getMacLen();
					this.dataLen = cspec.getDataLen();
					this.mech_param = createGCMMechanism(0);
					this.iv = new CryptoServerCXI.ByteArray();
					this.tag = new CryptoServerCXI.ByteArray();
				} else
					throw new InvalidAlgorithmParameterException(
							"Invalid mechanism parameter: " + spec.toString());
			} else if (this.mech_chain == 1048576 || this.mech_chain == 7340032) {
				// With no IV the device starts from its own default, and the IV it gives back
				// chains the next update.
				this.iv = new CryptoServerCXI.ByteArray();
			}
			break;
		default:
			throw new InvalidKeyException();
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		// Only a null AlgorithmParameters is accepted; the call is forwarded with a null spec.
		if(spec != null)
			throw new InvalidAlgorithmParameterException();
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		Log.log("T: enter...");
		try {
			// With a null spec only the OAEP default path can raise this exception, and its SHA-1
			// settings map to device codes.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			Log.log("E: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int len) {
		Log.log("T: enter...");
		byte[] toProcess = null;
                byte[] result = null;

		// Empty input returns null without touching the buffer or isFirstUpdate.
		if (len == 0)
                	return null;

		buff.put(data, offset, len);
		int size = buff.getSize();

                // RSA matches no case, so its input only gathers in buff until doFinal.
                switch (algo) {
                    case CryptoServerProvider.ALGO_DES:
                    case CryptoServerProvider.ALGO_AES:
                        // Example: AES with 20 bytes buffered sends 16 and keeps 4.
                        int num = size % blockSize;
                        int toProcess_len = size - num;
                        // when decrypting, hold back the last block (tag or padding) for doFinal
                        if(toProcess_len > 0 &&
			    mech_mode == 50331648 && ((
				mech_chain == 8388608 || 
				mech_chain == 6291456) ||
			    	((mech_pad != 0 || isISO10126PAD) && num == 0)))
                        {
				toProcess_len -= blockSize;
				num += blockSize;
			}
                        if(toProcess_len == 0)
                        	return null;
                        toProcess = buff.get(toProcess_len);
                        result = cryptUpdate(toProcess);
                        break;
                }
                // For DES and AES this is reached only after cryptUpdate ran, so later calls
                // continue the device operation.
                this.isFirstUpdate = false;
		return result;
	}

	@Override
	protected int engineUpdate(byte[] data, int offset, int len, byte[] out,
			int outOffset) throws ShortBufferException {
		Log.log("T: enter...");
		// Returns 0 when nothing was ready, as the array form returns null.
		byte[] b = engineUpdate(data, offset, len);
		if (b == null)
			return 0;
		if (b.length > out.length - outOffset)
			throw new ShortBufferException();
		System.arraycopy(b, 0, out, outOffset, b.length);
		return b.length;
	}

	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int len)
			throws IllegalBlockSizeException, BadPaddingException {
		Log.log("T: enter...");
		byte[] result = null;
		int num = 0;

		if (len > 0)
			buff.put(data, offset, len);
		int size = buff.getSize();

		switch (algo) {
		case CryptoServerProvider.ALGO_DES:
		case CryptoServerProvider.ALGO_AES:
			// num becomes the bytes missing to a whole block: 20 AES bytes leaves 4, so num is 12.
			if ((num = size % blockSize) != 0)
				num = (blockSize - num);
		}

		// For unpadded, non-AEAD modes with no data, no device call is made. GCM/CCM still run so
		// a tag is made or checked.
		// The cipher goes back to its state after init here too, as cryptFinal does.
		if (size == 0 && mech_chain != 6291456 && mech_chain != 8388608 && mech_pad == 0 && !this.isISO10126PAD) {
			resetAfterFinal();
			return null;
		}
		// Unpadded ECB and CBC decryption needs whole blocks; GCM, CCM and OFB are exempt.
		if ( mech_mode == 50331648 && mech_chain != 6291456 && mech_chain != 8388608 && mech_chain != 7340032 && num != 0)
			throw new IllegalBlockSizeException();

                if( mech_mode == 33554432 && this.isISO10126PAD ) {
                    // An aligned buffer still gets a full block of padding, so num = 16 for AES.
                    if(num == 0) num = blockSize;
        	    buff.expand(num);
                    if( num > 1 ) {
		        try {
			    // Example: num 12 writes 11 random bytes and then the count byte 12.
			    byte[] random = new byte[num-1];
                            if( rng == null )
                                rng = SecureRandom.getInstance("SHA1PRNG", CryptoServerProvider.PROVIDER_RNG);
                            rng.nextBytes(random);

			    buff.put(random);
		        } catch (Exception e) {
	                	BadPaddingException pe = new BadPaddingException("No SecureRandom" +
		   	   		e.toString());
		    		pe.initCause(e);
	                    	throw pe;
			}
                    }
                    buff.fill((byte)num, 1);
                    size = buff.getSize();
                }

		result = cryptFinal(buff.get(size));

		if (mech_mode == 50331648 && this.isISO10126PAD ) {
			// The last byte gives the pad count, 1 to blockSize; e.g. 12 on a 32-byte result keeps
			// 20 bytes. Bytes above 127 read as negative and are rejected.
			int br = result[result.length - 1];
			if( br <= 0 || br > blockSize)
				throw new BadPaddingException();
			byte[] tmp = new byte[result.length - br];
			System.arraycopy(result, 0, tmp, 0, tmp.length);
			result = tmp;
		}

		return result;
	}

	@Override
	protected int engineDoFinal(byte[] data, int offset, int len, byte[] out,
			int outOffset) throws IllegalBlockSizeException,
			BadPaddingException, ShortBufferException {
		Log.log("T: enter...");
		// Returns 0 when doFinal produced no output.
		byte[] b = engineDoFinal(data, offset, len);
		if (b == null)
			return 0;
		if (b.length > out.length - outOffset)
			throw new ShortBufferException();
		System.arraycopy(b, 0, out, outOffset, b.length);
		return b.length;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		Log.log("T: enter...");
		CryptoServerCXI.Key k;
		int type;

		// The key class picks the export type code: 8 for secret, 3 for private, 1 for public.
		if (key instanceof CryptoServerSecretKey) {
			k = ((CryptoServerSecretKey) key).key;
			type = 8;
		} else if (key instanceof CryptoServerPrivateKey) {
			k = ((CryptoServerPrivateKey) key).key;
			type = 3;
		} else if (key instanceof CryptoServerPublicKey) {
			k = ((CryptoServerPublicKey) key).key;
			type = 1;
		} else
			throw new InvalidKeyException("Invalid key class: "
					+ key.toString());

		try {
			// The device exports k wrapped under the key given at init; the mode, padding and
			// buffer are not used.
			return provider.cs.exportKey(k, type, this.key);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			InvalidKeyException ie = new InvalidKeyException(e.toString());
			ie.initCause(e);
			throw ie;
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm
			, int keytype) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Log.log("T: enter...");
		CryptoServerCXI.Key k;
		try {
			// The unwrapped key is imported under the init key with the provider's export and
			// usage settings.
			CryptoServerCXI.KeyAttributes ka = new CryptoServerCXI.KeyAttributes();
			ka.setExport(provider.export);
			ka.setUsage(provider.usage);
			k = provider.cs.importKey(3,
					65536
					, ka, wrappedKey, this.key);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			InvalidKeyException ie = new InvalidKeyException(e.toString());
			ie.initCause(e);
			throw ie;
		}

		// keytype only chooses the wrapper class; the algorithm name is stored as given.
		switch (keytype) {
		case Cipher.PUBLIC_KEY:
			return new CryptoServerPublicKey(provider,
					wrappedKeyAlgorithm, k);
		case Cipher.PRIVATE_KEY:
			return new CryptoServerPrivateKey(provider,
					wrappedKeyAlgorithm, k);
		case Cipher.SECRET_KEY:
			return new CryptoServerSecretKey(provider,
					wrappedKeyAlgorithm, k);
		default:
			throw new InvalidKeyException("Invalid key type: " + keytype);
		}
	}

	protected void engineUpdateAAD(byte[] src) {
		Log.log("T: enter...");
		// Each call adds to the AAD given so far; only calls before the first device call count.
		if (this.aad != null && src != null) {
			byte[] all = Arrays.copyOf(this.aad, this.aad.length + src.length);
			System.arraycopy(src, 0, all, this.aad.length, src.length);
			src = all;
		}
		this.aad = src;
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		Log.log("T: enter...");
		/*
		 * Keep a private copy of the caller's data.
		 */
		byte[] copy = new byte[len];
		// The copy keeps later changes to the caller's array out of the stored AAD.
		System.arraycopy(src, offset, copy, 0, len);
		engineUpdateAAD(copy);
	}

	protected void updateAAD(ByteBuffer data) {
		Log.log("T: enter...");
		if (data == null) {
			// A null buffer clears the AAD.
			engineUpdateAAD((byte[]) null);
			return;
		}
		// Only the bytes between position and limit are the AAD; they are consumed.
		byte[] src = new byte[data.remaining()];
		data.get(src);
		engineUpdateAAD(src);
	}

	private CryptoServerCXI.MechanismParameter createOAEPMechanism(OAEPParameterSpec oaepSpec)
			throws InvalidAlgorithmParameterException {

		// Both digest names are mapped to device codes by selectHashAlgoCXI, and an unknown name
		// becomes InvalidAlgorithmParameterException.
		String digest_algo = oaepSpec.getDigestAlgorithm();
		String mgf_algo = "";
		int hashMech = 0;
		int mgfHashMech = 0;
		CryptoServerCXI.MechanismParameter mech_param = new CryptoServerCXI.MechanismParameter();

		try {
			hashMech = selectHashAlgoCXI(digest_algo);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(
					"Unsupported digest algorithm: " + digest_algo);
		}

		AlgorithmParameterSpec mgf_param = oaepSpec.getMGFParameters();

		mgf_algo = oaepSpec.getMGFAlgorithm();
		// Only MGF1 with an MGF1ParameterSpec is accepted.
		if (!mgf_algo.equals("MGF1") || !(mgf_param instanceof MGF1ParameterSpec))
			throw new InvalidAlgorithmParameterException(
					"Invalid MGF algorithm");

		digest_algo = ((MGF1ParameterSpec) mgf_param).getDigestAlgorithm();
		try {
			mgfHashMech = selectHashAlgoCXI(digest_algo);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(
					"unsupported mgf1 digest algorithm: " + digest_algo);
		}
		// The PSource label bytes go to the device with the two hash codes.
		mech_param.setOAEP(hashMech, mgfHashMech,
				((PSource.PSpecified) oaepSpec.getPSource()).getValue());

		return mech_param;
	}

	private CryptoServerCXI.MechanismParameter createGCMMechanism(int feature) {

		CryptoServerCXI.MechanismParameter mech_param = new CryptoServerCXI.MechanismParameter();

		// The first call carries nonce, AAD and tag bits (16 bytes gives 128); a final call later
		// sends only the tag length, and middle calls send neither.
		if (this.isFirstUpdate)
			mech_param.setGCM(this.iv_init, this.aad, this.tagLen * 8);
		else if (feature == 512)
			mech_param.setGCM(null, null, this.tagLen * 8);
		else
			mech_param.setGCM(null, null, 0);

		return mech_param;
	}

	private CryptoServerCXI.MechanismParameter createCCMMechanism(int feature) {

		CryptoServerCXI.MechanismParameter mech_param = new CryptoServerCXI.MechanismParameter();

		// Same pattern as GCM, but the CCM tag length stays in bytes and the first call also
		// carries dataLen.
		if (this.isFirstUpdate)
			mech_param.setCCM(this.iv_init, this.aad, this.dataLen, this.tagLen);
		else if (feature == 512)
			mech_param.setCCM(null, null, 0, tagLen);
		else
			mech_param.setCCM(null, null, 0, 0);

		return mech_param;
	}

	private byte[] cryptUpdate(byte[] data) {

		// Rebuilt before each call, so the nonce and AAD go only with the first device call.
		switch (this.mech_chain) {
		case 6291456:
			this.mech_param = createGCMMechanism(0);
			break;
		case 8388608:
			this.mech_param = createCCMMechanism(0);
			break;
		}

		byte[] result = null;

		try {
			// No padding flag and no input tag here; padding and tag checks happen only in
			// cryptFinal.
			result = provider.cs.crypt(
					(this.isFirstUpdate ? 256 : 0)
                                        , key
					, this.mech_mode | this.mech_chain
					, this.mech_param != null ? this.mech_param.getEncoded() : null
					, data
					, this.iv
					, this.tag
					, null
			);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			e.printStackTrace();
			// engineUpdate declares no checked exception, so a device error is thrown as a
			// ProviderException.
			throw new ProviderException(e.toString(), e);
		}
		return result;
	}

	private byte[] cryptFinal(byte[] data) throws BadPaddingException,
			IllegalBlockSizeException {

		byte[] result = null;
		byte[] input = null;
		byte[] tagIn = null;

		// when decrypting in GCM/CCM mode, split off the trailing tag
		if( this.mech_mode == 50331648 && ( this.mech_chain == 8388608 || this.mech_chain == 6291456) ) {
			tagIn = new byte[this.tagLen];
			input = new byte[data.length - this.tagLen];
			System.arraycopy(data, data.length - this.tagLen , tagIn, 0, this.tagLen);
			System.arraycopy(data, 0 , input, 0, data.length - this.tagLen);
		} else {
			input = data;
		}

		switch (this.mech_chain) {
			case 6291456:
			 this.mech_param = createGCMMechanism(512);
			 break;
			case 8388608:
			 this.mech_param = createCCMMechanism(512);
			 break;
		}

		try {
			result = provider.cs.crypt(
					(this.isFirstUpdate ? 256 : 0)
                                        | 512
					, key
					, this.mech_mode | this.mech_chain | this.mech_pad
					, this.mech_param != null ? this.mech_param.getEncoded(): null
					, input
					, this.iv
					, this.tag
					, tagIn
			);
		} catch (CryptoServerException e) {
			Log.log("E: " + e.getMessage());
			// One device error code maps to BadPaddingException and one to AEADBadTagException;
			// every other code becomes IllegalBlockSizeException.
			switch((int)e.ErrorCode) {
				case -1335361488:
					BadPaddingException pe = new BadPaddingException(
						e.toString()
					);
					pe.initCause(e);
					throw pe;
				case -1333067762:
					Log.log("E: GCM tag mismatch.");
					throw new AEADBadTagException("GCM tag mismatch");
				default:
					IllegalBlockSizeException le = new IllegalBlockSizeException(
						e.toString()
					);
					le.initCause(e);
					throw le;
			}
		} catch (IOException e) {
			Log.log("E: " + e.getMessage());
			IllegalBlockSizeException ee = new IllegalBlockSizeException(
				e.toString()
			);
			ee.initCause(e);
			throw ee;
		}

		if ( ((this.mech_mode == 33554432) && ( this.mech_chain == 8388608 || this.mech_chain == 6291456) )) {
			/*
			 * Append the tag to the ciphertext.
			 */
			byte[] ctAndTag = Arrays.copyOf(result, result.length + tagLen);
			// The tag holder was filled by the device during this final call.
			System.arraycopy(tag.getBytes(), 0, ctAndTag, result.length, tagLen);
			result = ctAndTag;
		}

		resetAfterFinal();
		return result;
	}

	/**
	 * The cipher goes back to its state after init, so a later operation starts again from the
	 * IV. Only a GCM/CCM encryption needs a new init, as its nonce must not be used twice.
	 */
	private void resetAfterFinal() {
		// Decryption and non-AEAD modes are restored: iv is rebuilt from iv_init, or left empty
		// for AEAD, and the tag holder is renewed. AEAD encryption drops both holders.
		if (this.tag == null || this.mech_mode == 50331648) {
			this.isFirstUpdate = true;
			if (this.iv != null)
				this.iv = new CryptoServerCXI.ByteArray(this.tag == null ? this.iv_init : null);
			if (this.tag != null)
				this.tag = new CryptoServerCXI.ByteArray();
		} else {
			this.iv = null;
			this.tag = null;
		}
	}

	private static int selectHashAlgoCXI(String algo)
			throws NoSuchAlgorithmException {
		// Names must match exactly, so "SHA1" is rejected while "SHA-1" gives 16; an unlisted name
		// throws NoSuchAlgorithmException.
		switch (algo) {
		case "SHA-512":
			return 112;
		case "SHA-384":
			return 96;
		case "SHA-256":
			return 64;
		case "SHA-224":
			return 48;
		case "SHA-1":
			return 16;
		case "RMD-160":
			return 32;
		case "MD5":
			return 80;
		case "SHA3-512":
			return 176;
		case "SHA3-384":
			return 160;
		case "SHA3-256":
			return 144;
		case "SHA3-224":
			return 128;
		}
		throw new NoSuchAlgorithmException();
	}

}
