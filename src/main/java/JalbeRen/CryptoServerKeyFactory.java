/*
 * Turns standard Java key specs for RSA, DSA and EC into keys held through the provider's
 * CryptoServerCXI connection, and reads such keys back out as specs. Each factory is bound to one
 * algorithm chosen at construction. generatePublic and generatePrivate branch on that algorithm,
 * fill a KeyAttributes object (plus a KeyComponents list for private keys), call importClearKey
 * and wrap the returned handle in a CryptoServerPublicKey or CryptoServerPrivateKey. getKeySpec
 * goes the other way through exportClearKey and builds the requested spec by reflection. The three
 * conversion methods wrap any failure inside their try blocks in an InvalidKeySpecException,
 * keeping the first failure as its cause.
 */
package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

public class CryptoServerKeyFactory extends KeyFactorySpi
{
	/**
	 * Its export and usage settings are stamped on every imported key, and its cs connection makes
	 * all import and export calls.
	 */
	private final CryptoServerProvider provider;
	/**
	 * One of ALGO_RSA, ALGO_DSA or ALGO_EC, enforced by the constructor; both generate methods
	 * branch on it, so one factory only imports keys of that algorithm.
	 */
	private final int algo;

	// Construct a new object
	CryptoServerKeyFactory(Provider provider, String algorithm, int algo) throws NoSuchAlgorithmException
	{
		Log.log("T: enter...");
		// The cast throws ClassCastException if the provider is not a CryptoServerProvider, before
		// algo is checked.
		this.provider  = (CryptoServerProvider)provider;
		this.algo = algo;
		// Because algo is final and other codes are rejected here, the default branches in the
		// generate methods cannot be reached by a constructed factory.
		switch(algo) {
			case CryptoServerProvider.ALGO_RSA:
			case CryptoServerProvider.ALGO_DSA:
			case CryptoServerProvider.ALGO_EC:
				break;
			default:
				throw new NoSuchAlgorithmException("Invalid Algorithm: " + algo);
		}
	}

	/**
	 * Imports public key material in the clear and wraps the resulting handle. The spec type must
	 * match the factory's algorithm, and a mismatch throws inside the try, so the catch below
	 * rewraps it.
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		Log.log("T: enter...");
		CryptoServerCXI.Key key;
		CryptoServerCXI.KeyAttributes   kattr = new CryptoServerCXI.KeyAttributes();
		try {
			// Every imported key gets the current time as its generation date plus the provider's
			// export and usage settings, whichever branch follows.
			kattr.setGenerationDate(new Date());
			kattr.setExport(provider.export);
			kattr.setUsage(provider.usage);
			switch(algo) {
				case CryptoServerProvider.ALGO_RSA: {
					if(keySpec instanceof RSAPublicKeySpec == false) throw new InvalidKeySpecException();
					RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec)keySpec;
					kattr.setAlgo(0x03);
					kattr.setExponent(rsaPublicKeySpec.getPublicExponent());
					kattr.setModulus(rsaPublicKeySpec.getModulus());
					// Size is the modulus bit length, e.g. a 2048-bit modulus gives 2048; every
					// importClearKey call in both generate methods passes the same 0x03 and
					// 0x10000 arguments.
					kattr.setSize(rsaPublicKeySpec.getModulus().bitLength());
					// Public keys pass no KeyComponents; all of their material travels in kattr.
					key = provider.cs.importClearKey(0x03, 0x10000, kattr, null);
					return new CryptoServerPublicKey(provider, "RSA", key);
				}
				case CryptoServerProvider.ALGO_DSA: {
					if(keySpec instanceof DSAPublicKeySpec == false) throw new InvalidKeySpecException();
					DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)keySpec;
					kattr.setAlgo(0x05);
					kattr.setParamP(dsaPublicKeySpec.getP());
					kattr.setParamQ(dsaPublicKeySpec.getQ());
					kattr.setParamG(dsaPublicKeySpec.getG());
					kattr.setDSAPub(dsaPublicKeySpec.getY());
					// DSA size follows the bit length of prime P, and the public value Y goes into
					// kattr rather than into a components list.
					kattr.setSize(dsaPublicKeySpec.getP().bitLength());
					key = provider.cs.importClearKey(0x03, 0x10000, kattr, null);
					return new CryptoServerPublicKey(provider, "DSA", key);
				}
				case CryptoServerProvider.ALGO_EC: {
					if(keySpec instanceof ECPublicKeySpec == false) throw new InvalidKeySpecException();
					// The spec is converted through CryptoServerCXI.ECPublicKey so that the curve
					// and the point can be taken from that wrapper's getParams and getEncoded.
					CryptoServerCXI.ECPublicKey ecPublicKeySpec = new CryptoServerCXI.ECPublicKey((ECPublicKeySpec)keySpec);
					kattr.setAlgo(0x04);
					kattr.setCurve(ecPublicKeySpec.getParams());
					kattr.setECPub(ecPublicKeySpec.getEncoded());
					// EC keys get size 0 here and in generatePrivate, unlike RSA and DSA, which
					// use a bit length.
					kattr.setSize(0);
					key = provider.cs.importClearKey(0x03, 0x10000, kattr, null);
					return new CryptoServerPublicKey(provider, "EC", key);
				}
				default:
					throw new InvalidKeySpecException();
			}
		} catch(Exception e) {
			Log.log("E: " + e.getMessage());
			// Catching Exception also catches the InvalidKeySpecException thrown above for a wrong
			// spec type, so callers always receive a new exception whose message is the inner
			// toString and whose cause is the inner exception.
			InvalidKeySpecException p = new InvalidKeySpecException(e.toString());
			p.initCause(e);
			throw p;
		}
	}

	/**
	 * Imports private key material in the clear. The factory's algorithm decides which spec types
	 * are accepted; secret values go into a KeyComponents list, while domain parameters and sizes
	 * go into kattr.
	 */
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		Log.log("T: enter...");
		CryptoServerCXI.Key key;
		CryptoServerCXI.KeyAttributes   kattr = new CryptoServerCXI.KeyAttributes();
		CryptoServerCXI.KeyComponents   kcmp  = new CryptoServerCXI.KeyComponents();
		try {
			kattr.setGenerationDate(new Date());
			kattr.setExport(provider.export);
			kattr.setUsage(provider.usage);
			switch(algo) {
				case CryptoServerProvider.ALGO_RSA: {
					kattr.setAlgo(0x03);
					// RSAPrivateCrtKeySpec is tested first because it extends RSAPrivateKeySpec;
					// reversing the order would send CRT specs down the shorter branch and drop P,
					// Q and the CRT values.
					if(keySpec instanceof RSAPrivateCrtKeySpec) {
						RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = (RSAPrivateCrtKeySpec)keySpec;
						kattr.setExponent(rsaPrivateCrtKeySpec.getPublicExponent());
						kattr.setSize(rsaPrivateCrtKeySpec.getModulus().bitLength());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_SEXP, rsaPrivateCrtKeySpec.getPrivateExponent());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_P   , rsaPrivateCrtKeySpec.getPrimeP());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_Q   , rsaPrivateCrtKeySpec.getPrimeQ());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_DP  , rsaPrivateCrtKeySpec.getPrimeExponentP());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_DQ  , rsaPrivateCrtKeySpec.getPrimeExponentQ());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_U   , rsaPrivateCrtKeySpec.getCrtCoefficient());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_MOD , rsaPrivateCrtKeySpec.getModulus());
						key = provider.cs.importClearKey(0x03, 0x10000, kattr, kcmp);
						return new CryptoServerPrivateKey(provider, "RSA", key);
					} else if(keySpec instanceof RSAPrivateKeySpec) {
						RSAPrivateKeySpec rsaPrivateKeySpec = (RSAPrivateKeySpec)keySpec;
						// Only the private exponent and modulus are known here, so no public
						// exponent is set on kattr.
						kattr.setSize(rsaPrivateKeySpec.getModulus().bitLength());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_SEXP, rsaPrivateKeySpec.getPrivateExponent());
						kcmp.add(CryptoServerCXI.KeyComponents.TYPE_MOD , rsaPrivateKeySpec.getModulus());
						key = provider.cs.importClearKey(0x03, 0x10000, kattr, kcmp);
						return new CryptoServerPrivateKey(provider, "RSA", key);
					} else {
						throw new InvalidKeySpecException();
					}
				}
				case CryptoServerProvider.ALGO_DSA: {
					if(keySpec instanceof DSAPrivateKeySpec == false) throw new InvalidKeySpecException();
					DSAPrivateKeySpec dsaPrivateKeySpec = (DSAPrivateKeySpec)keySpec;
					kattr.setAlgo(0x05);
					kattr.setParamP(dsaPrivateKeySpec.getP());
					kattr.setParamQ(dsaPrivateKeySpec.getQ());
					kattr.setParamG(dsaPrivateKeySpec.getG());
					kattr.setSize(dsaPrivateKeySpec.getP().bitLength());
					// X is the only component; P, Q and G go into kattr as for public DSA keys,
					// but no public value Y is set.
					kcmp.add(CryptoServerCXI.KeyComponents.TYPE_SK, dsaPrivateKeySpec.getX());
					key = provider.cs.importClearKey(0x03, 0x10000, kattr, kcmp);
					return new CryptoServerPrivateKey(provider, "DSA", key);
				}
				case CryptoServerProvider.ALGO_EC: {
					if(keySpec instanceof ECPrivateKeySpec == false) throw new InvalidKeySpecException();
					ECPrivateKeySpec ecPrivateKeySpec = (ECPrivateKeySpec)keySpec;
					kattr.setAlgo(0x04);
					kattr.setCurve(ecPrivateKeySpec.getParams());
					kattr.setSize(0);
					// Only the private scalar S is passed; unlike generatePublic, no public point
					// is set.
					kcmp.add(CryptoServerCXI.KeyComponents.TYPE_SK, ecPrivateKeySpec.getS());
					key = provider.cs.importClearKey(0x03, 0x10000, kattr, kcmp);
					return new CryptoServerPrivateKey(provider, "EC", key);
				}
				default:
					throw new InvalidKeySpecException();
			}
		} catch(Exception e) {
			// Same wrapping as in generatePublic, and it also covers the spec-type checks above.
			Log.log("E: " + e.getMessage());
			InvalidKeySpecException p = new InvalidKeySpecException(e.toString());
			p.initCause(e);
			throw p;
		}
	}

	/**
	 * Rejects every key with InvalidKeyException, so this factory offers no translation of foreign
	 * keys.
	 */
	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		Log.log("T: enter...");
		throw new InvalidKeyException();
	}

	/**
	 * Exports key material in the clear and rebuilds the requested spec class. Only
	 * CryptoServerKey objects are accepted; that check runs before the try, so its exception is
	 * thrown unwrapped. Classes are matched by exact name, so subclasses of the listed specs fall
	 * through to the final InvalidKeySpecException.
	 */
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
	{
		Log.log("T: enter...");
		if(key instanceof CryptoServerKey == false)
			throw new InvalidKeySpecException("Invalid key object");
		try {
			CryptoServerKey cs_key = (CryptoServerKey)key;
			// export mode 1 yields the public part, 3 the private part
			if(keySpec.getName().equals("java.security.spec.RSAPublicKeySpec")) {
				// The spec is built through the JDK class's public constructor, here modulus then
				// public exponent. BigInteger(1, bytes) reads each item as an unsigned big-endian
				// magnitude, so a set top bit does not make the value negative.
				CryptoServerCXI.KeyComponents  kcmp = provider.cs.exportClearKey(cs_key.key, 1).keyComponents;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class, BigInteger.class);
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_MOD)),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_PEXP)));
			}
			else if(keySpec.getName().equals("java.security.spec.RSAPrivateCrtKeySpec")) {
				CryptoServerCXI.KeyComponents kcmp = provider.cs.exportClearKey(cs_key.key, 3).keyComponents;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class, BigInteger.class, BigInteger.class, BigInteger.class,
						BigInteger.class, BigInteger.class, BigInteger.class, BigInteger.class);
				// Arguments follow RSAPrivateCrtKeySpec's constructor order: modulus, public
				// exponent, private exponent, P, Q, the two CRT exponents and the coefficient.
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_MOD)),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_PEXP)),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_SEXP)),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_P  )),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_Q  )),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_DP )),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_DQ )),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_U  )));
			}
			else if(keySpec.getName().equals("java.security.spec.RSAPrivateKeySpec")) {
				CryptoServerCXI.KeyComponents kcmp = provider.cs.exportClearKey(cs_key.key, 3).keyComponents;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class, BigInteger.class);
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_MOD )),
						new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_SEXP)));
			}
			else if(keySpec.getName().equals("java.security.spec.DSAPublicKeySpec")) {
				// For DSA, Y comes from the components while P, Q and G come from the exported
				// attributes, matching DSAPublicKeySpec's (y, p, q, g) order.
				CryptoServerCXI.KeyAttAndComp kattcmp = provider.cs.exportClearKey(cs_key.key, 1);
				CryptoServerCXI.KeyComponents kcmp    = kattcmp.keyComponents;
				CryptoServerCXI.KeyAttributes kattr   = kattcmp.keyAttributes;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class, BigInteger.class, BigInteger.class, BigInteger.class);
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_PK)),
						new BigInteger(1, kattr.getParamP()),
						new BigInteger(1, kattr.getParamQ()),
						new BigInteger(1, kattr.getParamG()));
			}
			else if(keySpec.getName().equals("java.security.spec.DSAPrivateKeySpec")) {
				CryptoServerCXI.KeyAttAndComp kattcmp = provider.cs.exportClearKey(cs_key.key, 3);
				CryptoServerCXI.KeyComponents kcmp    = kattcmp.keyComponents;
				CryptoServerCXI.KeyAttributes kattr   = kattcmp.keyAttributes;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class, BigInteger.class, BigInteger.class, BigInteger.class);
				// The private DSA spec takes X in place of Y, in the same parameter order.
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_SK)),
						new BigInteger(1, kattr.getParamP()),
						new BigInteger(1, kattr.getParamQ()),
						new BigInteger(1, kattr.getParamG()));
			}
			else if(keySpec.getName().equals("java.security.spec.ECPublicKeySpec")) {
				CryptoServerCXI.KeyAttAndComp kattcmp = provider.cs.exportClearKey(cs_key.key, 1);
				CryptoServerCXI.KeyAttributes kattr   = kattcmp.keyAttributes;
				CryptoServerCXI.KeyComponents kcmp    = kattcmp.keyComponents;
				Constructor<T> c = keySpec.getConstructor(ECPoint.class, ECParameterSpec.class);
				byte[]                      pubkey      = kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_PK);
				// The public point is read as one leading byte followed by X and Y halves of equal
				// length: a 65-byte item gives ecFieldSize 32, with X from bytes 1 to 32 and Y
				// from bytes 33 to 64.
				int                         ecFieldSize = (pubkey.length - 1) / 2;
				byte[]                      ecW_X_byte  = new byte[ecFieldSize];
				byte[]                      ecW_Y_byte  = new byte[ecFieldSize];
				System.arraycopy(pubkey, 1               , ecW_X_byte, 0, ecFieldSize);
				System.arraycopy(pubkey, 1 + ecFieldSize , ecW_Y_byte, 0, ecFieldSize);
				// Curve parameters come from the attributes' encoded curve, which
				// CryptoServerCXI.ECParameter parses into an ECParameterSpec.
				byte[]                        ec_encoded_params = kattr.getCurveEncoded();
				CryptoServerCXI.ECParameter cs_ecparams       = new CryptoServerCXI.ECParameter(ec_encoded_params);
				return (T)c.newInstance(new ECPoint(new BigInteger(1, ecW_X_byte), new BigInteger(1, ecW_Y_byte)),
						cs_ecparams.getSpec());
			}
			else if(keySpec.getName().equals("java.security.spec.ECPrivateKeySpec")) {
				CryptoServerCXI.KeyAttAndComp kattcmp = provider.cs.exportClearKey(cs_key.key, 3);
				CryptoServerCXI.KeyComponents kcmp    = kattcmp.keyComponents;
				CryptoServerCXI.KeyAttributes kattr   = kattcmp.keyAttributes;
				Constructor<T> c = keySpec.getConstructor(BigInteger.class,	ECParameterSpec.class);
				return (T)c.newInstance(new BigInteger(1, kcmp.getItem(CryptoServerCXI.KeyComponents.TYPE_SK)),
						new CryptoServerCXI.ECParameter(kattr.getCurveEncoded()).getSpec());
			}
		} catch(Exception e) {
			Log.log("E: " + e.getMessage());
			InvalidKeySpecException p = new InvalidKeySpecException(e.toString());
			p.initCause(e);
			throw p;
		}
		// Reached when the requested class name matches none of the branches, e.g. a subclass of a
		// listed spec or an X509EncodedKeySpec request.
		throw new InvalidKeySpecException();
	}
}
