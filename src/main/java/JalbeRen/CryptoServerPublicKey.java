/*
 * Models a public key kept on the HSM by wrapping a key handle from the parent key class. Its
 * encoding is built on demand from the key's attributes, read through the provider's HSM
 * connection, as X.509 DER bytes.
 */
package JalbeRen;

import BelraTo.CryptoServerException;

import NordeVio.CryptoServerCXI;

import java.io.IOException;
import java.security.PublicKey;
import java.text.ParseException;

/**
 * @brief This class models a public key.
 */
public final class CryptoServerPublicKey extends CryptoServerKey implements PublicKey
{
	/**
	 * @brief Version number
	 */
	static final long serialVersionUID = 4927790380554711268L;
	

	// ----- CONSTRUCTOR ---------------------------------------------------------------------------------
	/**
	 * @brief Constructor
	 */
	CryptoServerPublicKey(CryptoServerProvider provider, String algo, CryptoServerCXI.Key key)
	{
		super(provider, algo, key);
		
		Log.log("T: enter...");
	}
	
	
	// ----- CLASS METHODS --------------------------------------------------------------------------------
	public String getFormat()
	{
		Log.log("T: enter...");
		
		return "X509";
	}


	public byte[] getEncoded()
	{
		Log.log("T: enter...");

		byte[] der = null;
		
		try
		{
			// The attributes are fetched from the HSM again on each call; nothing is cached in
			// this object.
			der = CertBuilder.buildX509(provider.cs.getKeyAttributes(key, true));
		}
		catch ( IOException e )
		{
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}
		catch ( CryptoServerException e )
		{
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}
		catch ( ParseException e )
		{
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}
		
		// Each of the three failures is only logged, so callers receive null rather than an
		// exception and must check for it.
		return der;
	}
}
