package JalbeRen;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * RSA key generation parameters with the key's export attribute; a negative exportFlag keeps the
 * provider's Export setting.
 */
public class CryptoServerRSAKeyGenParameterSpec extends RSAKeyGenParameterSpec
{
	/**
	 * Set only through the constructor; unlike the DSA and EC specs it has no -1 default.
	 */
	public int exportFlag;

	public CryptoServerRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent, int exportFlag)
	{
		super(keysize, publicExponent);
		this.exportFlag = exportFlag;
	}
}
