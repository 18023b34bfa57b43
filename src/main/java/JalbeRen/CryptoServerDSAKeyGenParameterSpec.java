package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * DSA key generation parameters: given domain parameters, or the sizes of new ones (0 means 1024
 * and 160 bits); a negative exportFlag keeps the provider's Export setting.
 */
public class CryptoServerDSAKeyGenParameterSpec implements AlgorithmParameterSpec
{
	public DSAParameterSpec dsaParameter;
	public int keysize;
	public int qsize;
	/**
	 * Stays -1 unless set, so a spec built without it keeps the provider's Export setting.
	 */
	public int exportFlag = -1;
}
