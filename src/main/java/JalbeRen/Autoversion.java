package JalbeRen;

/**
 * automatic version text file for the CryptoServer Java API libarary.
 */
public final class Autoversion
{
  /**
   * build version string
   */
  public final static String versionString = "1.67";  
/**
 * Return version as double
 */
public static double getVersionDouble( )
{
		return  Double.parseDouble(versionString);
}    
}
