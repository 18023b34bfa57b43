/*
 * Generates RSA, DSA and EC key pairs on the CryptoServer through the JCA KeyPairGeneratorSpi
 * contract. The constructor fixes the algorithm and fills one shared attribute object with
 * defaults and the provider's export and usage settings. Either initialize method then edits or
 * replaces that object from a key size or a parameter spec. generateKeyPair sends the collected
 * attributes to the device to create the private key, reads its public attributes back, imports
 * them as a separate key and wraps both in a KeyPair. Failures from the device or from curve
 * lookup are rethrown as JCA exceptions that carry the original as cause.
 */
package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

/**
 * This class is used to generate new key pairs on the CryptoServer
 * using the java.security.KeyPairGenerator API.
 */
public class CryptoServerKeyPairGenerator extends KeyPairGeneratorSpi {

	/**
	 * Cast from the Provider passed to the constructor, so any other provider type fails there
	 * with a ClassCastException. It supplies the device connection cs and the export, usage and
	 * key group settings.
	 */
	private final CryptoServerProvider provider;
	
	/**
	 * Provider algorithm constant fixed at construction. Every method switches on it, and only the
	 * RSA, DSA and EC constants get past the constructor.
	 */
	private final int algo;
	/**
	 * Attributes collected between calls. Each initialize call edits this object in place, except
	 * DSA domain-parameter generation, which replaces it. Settings that a later call does not
	 * touch persist: an export flag set by an earlier spec stays when initialize(int) is called
	 * next.
	 */
	private CryptoServerCXI.KeyAttributes attr;
	
	
	/**
	 * Any algo other than the three constants is rejected with NoSuchAlgorithmException, so
	 * generateKeyPair always finds an algorithm name. RSA defaults to 1024 bits and EC to the
	 * provider's default curve. DSA gets no size or domain parameters here.
	 */
	CryptoServerKeyPairGenerator(Provider p, String algorithm, int algo)
		throws NoSuchAlgorithmException
	{
		Log.log("T: enter...");
		provider = (CryptoServerProvider) p;
		this.algo = algo;
		attr = new CryptoServerCXI.KeyAttributes();
		switch (algo) {
			case CryptoServerProvider.ALGO_RSA:
				attr.setAlgo(3);
				attr.setSize(1024);
				break;
			case CryptoServerProvider.ALGO_DSA:
				attr.setAlgo(5);
				break;
			case CryptoServerProvider.ALGO_EC:
				attr.setAlgo(4);
				try {
					attr.setCurve(CryptoServerProvider.DEFAULT_EC_CURVE);
				} catch (Exception e) {
				  NoSuchAlgorithmException exception = new NoSuchAlgorithmException(e.toString());
					exception.initCause(e);
					throw exception;
				}
				break;
			default:
				throw new NoSuchAlgorithmException();
		}
		// Applied after the switch for every algorithm, so export and usage come from the provider
		// unless a spec's export flag overrides export later.
		attr.setExport(provider.export);
		attr.setUsage(provider.usage);
	}


	@Override
	public void initialize(int keysize, SecureRandom sr)
							throws InvalidParameterException
	{
		Log.log("T: enter...");
		switch (algo) {
			case CryptoServerProvider.ALGO_RSA:
				// Bounds are inclusive: 512 and 8192 pass, while 511 or 8193 throw with no
				// message.
				if (keysize<512 || keysize>8192) {
					throw new InvalidParameterException();
				}
				attr.setSize(keysize);
				// Clearing the exponent drops any exponent set by an earlier
				// RSAKeyGenParameterSpec call.
				attr.setExponent((byte[])null);
				break;
			case CryptoServerProvider.ALGO_DSA:
				if (keysize<512 || keysize>8192) {
					throw new InvalidParameterException();
				}
				try {
					// q size is fixed to 160 bits here; the new attr takes the provider's export and
					// usage again, as the constructor set them
					attr = provider.cs.generateDSADomainParam(keysize, 160, 0);
					attr.setSize(keysize);
					attr.setAlgo(5);
					attr.setExport(provider.export);
					attr.setUsage(provider.usage);
				} catch (Exception e) {
				  InvalidParameterException exception = new InvalidParameterException(e.toString());
					exception.initCause(e);
					throw exception;
				}
				break;
			case CryptoServerProvider.ALGO_EC:
				try {
					// Only these eight sizes map to curves. For example, 384 selects NIST-P384,
					// while 200 throws. That exception is caught below and rewrapped as a new
					// InvalidParameterException whose cause is the first one.
					switch (keysize) {
						case 160:
							attr.setCurve("secp160k1");
							break;
						case 192:
							attr.setCurve("NIST-P192");
							break;
						case 224:
							attr.setCurve("NIST-P224");
							break;
						case 256:
							attr.setCurve("NIST-P256");
							break;
						case 320:
							attr.setCurve("brainpoolP320r1");
							break;
						case 384:
							attr.setCurve("NIST-P384");
							break;
						case 512:
							attr.setCurve("brainpoolP512r1");
							break;
						case 521:
							attr.setCurve("NIST-P521");
							break;
						default:
							throw new InvalidParameterException();
					}
				} catch (Exception e) {
					Log.log("E: "+e.getMessage());
				  InvalidParameterException exception = new InvalidParameterException(e.toString());
					exception.initCause(e);
					throw exception;
				}
				break;
			default:
				throw new InvalidParameterException();
		}
	}


	@Override
	public void initialize(AlgorithmParameterSpec aps, SecureRandom sr)
				throws InvalidParameterException
	{
		Log.log("T: enter...");
		switch (algo) {
			case CryptoServerProvider.ALGO_RSA:
				if (!(aps instanceof RSAKeyGenParameterSpec)) {
					throw new InvalidParameterException();
				}
				RSAKeyGenParameterSpec rsaspec = (RSAKeyGenParameterSpec) aps;
				int keysize = rsaspec.getKeysize();
				if (keysize<512 || keysize>8192) {
					throw new InvalidParameterException();
				}
				attr.setSize(keysize);
				BigInteger exp = rsaspec.getPublicExponent();
				// A null exponent is passed as a null byte array, the same cleared state that
				// initialize(int) uses.
				if (exp == null) {
					attr.setExponent((byte[])null);
				} else {
					attr.setExponent(exp);
				}
				if (aps instanceof CryptoServerRSAKeyGenParameterSpec) {
					CryptoServerRSAKeyGenParameterSpec csrsaspec =
						(CryptoServerRSAKeyGenParameterSpec) aps;
					// A negative exportFlag keeps the export setting already in attr.
					if (csrsaspec.exportFlag >= 0) {
						attr.setExport(csrsaspec.exportFlag);
					}
				}
				break;
			case CryptoServerProvider.ALGO_DSA:
				// Explicit domain parameters are copied into attr, and the size is the bit length
				// of p, so a 2048-bit p gives size 2048. No range check applies on this path.
				if (aps instanceof DSAParameterSpec) {
					DSAParameterSpec dsaspec = (DSAParameterSpec) aps;
					attr.setParamP(dsaspec.getP());
					attr.setParamQ(dsaspec.getQ());
					attr.setParamG(dsaspec.getG());
					attr.setSize(dsaspec.getP().bitLength());
				} else if (aps instanceof CryptoServerDSAKeyGenParameterSpec) {
					CryptoServerDSAKeyGenParameterSpec csdsaspec = (CryptoServerDSAKeyGenParameterSpec) aps;
					if (csdsaspec.dsaParameter != null) {
						DSAParameterSpec dsaspec = csdsaspec.dsaParameter;
						attr.setParamP(dsaspec.getP());
						attr.setParamQ(dsaspec.getQ());
						attr.setParamG(dsaspec.getG());
						attr.setSize(dsaspec.getP().bitLength());
					} else {
						// Zero fields fall back to defaults, so keysize 0 and qsize 0 request a
						// 1024-bit p with a 160-bit q. Only p is range-checked.
						int pbitlen =
							(csdsaspec.keysize == 0)? 1024 : csdsaspec.keysize;
						int qbitlen =
							(csdsaspec.qsize == 0)? 160 : csdsaspec.qsize;
						if (pbitlen<512 || pbitlen>8192) {
							throw new InvalidParameterException();
						}
						try {
							// As in the keysize path, attr is replaced, so size, algorithm and the
							// provider's export and usage are set on the new object; an explicit
							// export flag still wins below.
							attr = provider.cs.generateDSADomainParam(pbitlen, qbitlen, 0);
							attr.setSize(pbitlen);
							attr.setAlgo(5);
							attr.setExport(provider.export);
							attr.setUsage(provider.usage);
						} catch (Exception e) {
					    InvalidParameterException exception = new InvalidParameterException(e.toString());
							exception.initCause(e);
							throw exception;
						}
					}
					if (csdsaspec.exportFlag >= 0) {
						attr.setExport(csdsaspec.exportFlag);
					}
				} else {
					throw new InvalidParameterException();
				}
				break;
			case CryptoServerProvider.ALGO_EC:
				try {
					// The provider's own spec is tested first. Within it the name is applied, then
					// the encoded parameters, so when both are set the parameters are the last
					// curve set. When neither is set, the curve from earlier calls stays.
					if (aps instanceof CryptoServerECKeyGenParameterSpec) {
						CryptoServerECKeyGenParameterSpec csecspec =
							(CryptoServerECKeyGenParameterSpec) aps;
						if (csecspec.name != null) {
							attr.setCurve(csecspec.name);
						}
						if (csecspec.ecParameter != null) {
							attr.setCurve(csecspec.ecParameter);
						}
						if (csecspec.exportFlag >= 0) {
							attr.setExport(csecspec.exportFlag);
						}
					} else 
					if (aps instanceof ECGenParameterSpec) {
						ECGenParameterSpec ecspec = (ECGenParameterSpec) aps;
						attr.setCurve(ecspec.getName());
					} else
					if (aps instanceof java.security.spec.ECParameterSpec) {
						ECParameterSpec ecspec = (ECParameterSpec) aps;
						// An explicit ECParameterSpec is converted and passed to the device in
						// encoded form rather than by name.
						CryptoServerCXI.ECParameter param = new CryptoServerCXI.ECParameter(ecspec);
						attr.setCurve(param.getEncoded());
					} else {
						throw new InvalidParameterException();
					}
				} catch (Exception e) {
					InvalidParameterException exception = new InvalidParameterException(e.toString());
					exception.initCause(e);
					throw exception;
				}
				break;
			default:
				throw new InvalidParameterException();
		}
	}

	 
	@Override
	public KeyPair generateKeyPair()
	{
		Log.log("T: enter...");
		CryptoServerPrivateKey priv;
		CryptoServerPublicKey pub;

		String algorithm = null;
		switch (algo) {
		case CryptoServerProvider.ALGO_RSA:
			algorithm = "RSA";
			break;
		case CryptoServerProvider.ALGO_DSA:
			algorithm = "DSA";
			break;
		case CryptoServerProvider.ALGO_EC:
			algorithm = "EC";
			break;
		}
		
		try {
			// An empty key group leaves the group unset on attr.
			if (provider.keyGroup.length() != 0) {
				attr.setGroup(provider.keyGroup);
			}
			// The date is stamped on each call, so every pair generated from the same attr carries
			// its own creation time.
			attr.setGenerationDate(new Date());
			// generate the private key on the CryptoServer
			CryptoServerCXI.Key key = provider.cs.generateKey(2, attr);

			priv = new CryptoServerPrivateKey(provider, algorithm, key);

			// derive the public key from the private key's attributes
			CryptoServerCXI.KeyAttributes pubAttr = provider.cs.getKeyAttributes(key, true);
			// The public attributes read back are imported as a clear key, which gives a public
			// key handle separate from the private one.
			CryptoServerCXI.Key pubKey = provider.cs.importClearKey(3, 65536, pubAttr, null);
			
			pub = new CryptoServerPublicKey(provider, algorithm, pubKey);

		} catch (Exception e) {
			Log.log("E: "+e.getMessage());
			e.printStackTrace();
			// Any failure is logged and thrown on as a ProviderException with the failure as its
			// cause, since this method can throw no checked exception.
			throw new ProviderException(e);
		}

		// KeyPair takes the public key first, then the private key.
		return new KeyPair(pub, priv);
	}

}
