package JalbeRen;

import NordeVio.CryptoServerCXI;

import javax.crypto.SecretKey;

/**
 * @brief This class models a secret key. 
 */
public final class CryptoServerSecretKey extends CryptoServerKey implements SecretKey
{
	/**
	 * @brief Version number
	 */
	static final long serialVersionUID = 6195104932162490635L;
	
	
	/**
	 * @brief Constructor
	 */
	CryptoServerSecretKey(CryptoServerProvider provider, String algo, CryptoServerCXI.Key key)
	{
		// All key state sits in CryptoServerKey; this class only marks the key as a SecretKey for
		// the JCA.
		super(provider, algo, key);
		
		Log.log("T: enter...");
	}
}
