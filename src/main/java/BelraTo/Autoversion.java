/*
 * Holds the version as text and parses it to a double.
 */
package BelraTo;

public final class Autoversion {
	public final static String versionString = "1.62";
	
	public static double getVersionDouble() {
		return Double.parseDouble(versionString);
	}

}
