package NordeVio;

/**
 * automatic version text file for the CryptoServer Java API libarary.
 */
public final class Autoversion
{
	/**
	 * build version string
	 */
	public final static String versionString = "1.73";

	/**
	 * Return version as double
	 */
	public static double getVersionDouble( )
	{
		// Throws NumberFormatException unless versionString stays a plain decimal such as 1.73.
		return Double.parseDouble( versionString );
	}
}
