package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * EC key generation parameters: a curve name or explicit domain parameters; a negative exportFlag
 * keeps the provider's Export setting.
 */
public class CryptoServerECKeyGenParameterSpec implements AlgorithmParameterSpec
{
	public String name;
	public ECParameterSpec ecParameter;
	/**
	 * Starts at -1, so an unset flag keeps the provider's Export setting.
	 */
	public int exportFlag = -1;
}
