/*
 * Holds a CryptoServerCXI.Key handle together with its provider and algorithm name; the format is
 * always "CryptoServerKey" and getEncoded returns null, so no encoded form is offered.
 */
package JalbeRen;

import NordeVio.CryptoServerCXI;

public class CryptoServerKey
{
	final String                     algorithm;
	final String                     format    = "CryptoServerKey";
	final CryptoServerProvider       provider;
	/**
	 * Handle the key factory passes to the provider's exportClearKey when it rebuilds a spec.
	 */
	final CryptoServerCXI.Key      key;

	CryptoServerKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.Key key)
	{
		Log.log("T: enter...");
		this.provider  = provider;
		this.algorithm = algorithm;
		this.key       = key;
	}

	public String getAlgorithm()
	{
		Log.log("T: enter...");
		return algorithm;
	}

	public String getFormat()
	{
		Log.log("T: enter...");
		return format;
	}

	public byte[] getEncoded()
	{
		Log.log("T: enter...");
		return null;
	}
}
