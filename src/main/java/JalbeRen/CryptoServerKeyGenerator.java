package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class implements the service <i>KeyGenerator</i> for the Provider <i>JalbeRen</i>: DES,
 * DESede (key algo 20) and AES (21) keys generated on the CryptoServer.
 */
public class CryptoServerKeyGenerator extends KeyGeneratorSpi
{
	private final CryptoServerProvider provider;
	private final String algorithm;
	/**
	 * Bit length sent to the device; only AES lets engineInit change it.
	 */
	private int size;

	CryptoServerKeyGenerator(Provider provider, String algorithm, int keyAlgo) throws NoSuchAlgorithmException
	{
		this.provider = (CryptoServerProvider) provider;
		this.algorithm = algorithm;
		// sizes as the device counts them: DES 7 bits per key byte
		if (algorithm.equals("DES"))
			size = 56;
		else if (algorithm.equals("DESede"))
			size = 168;
		else if (algorithm.equals("AES"))
			size = 256;
		else
			throw new NoSuchAlgorithmException(algorithm);
	}

	/**
	 * Keys are generated on the device, so the SecureRandom is not used.
	 */
	protected void engineInit(SecureRandom random)
	{
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("no parameters");
	}

	protected void engineInit(int keysize, SecureRandom random)
	{
		// DES and DESede keys have one size each
		if (algorithm.equals("AES"))
			size = keysize;
	}

	protected SecretKey engineGenerateKey()
	{
		CryptoServerCXI.KeyAttributes attr = new CryptoServerCXI.KeyAttributes();
		// The algo attribute tells AES (2) from DES and DESede (1); the size then tells DES (56)
		// from DESede (168).
		attr.setAlgo(algorithm.equals("AES") ? 2 : 1);
		attr.setSize(size);
		attr.setExport(provider.export);
		attr.setUsage(provider.usage);
		attr.setGenerationDate(new Date());
		try {
			return new CryptoServerSecretKey(provider, algorithm, provider.cs.generateKey(2, attr));
		}
		catch (Exception e) {
			// engineGenerateKey declares no checked exceptions, so device and I/O errors are
			// wrapped in a ProviderException.
			throw new ProviderException(e.toString(), e);
		}
	}
}
