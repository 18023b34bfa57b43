package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.security.PrivateKey;

/**
 * marks a CryptoServerCXI.Key as a JCA PrivateKey; adds no state of its own.
 */
public final class CryptoServerPrivateKey extends CryptoServerKey implements PrivateKey {

	static final long serialVersionUID = 2415789244554455602L;

	CryptoServerPrivateKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.Key key) {
		
		super(provider, algorithm, key);
		Log.log("T: enter...");
	}
}
