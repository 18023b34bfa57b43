package JalbeRen;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * class with some handy stuff
 */
public class ToolBox {

	/**
	 * strlcpy replacement (copy n chars of s).<br>
	 * Copy no more than n chars from string s to a Java String.<br>
	 * @param s string to copy, must not be null!
	 * @param n maximum number of bytes to copy into str.
	 * @return string containing copied bytes.
	 */
	public static String strlcpy(String s, int n) {
		// Negative n makes substring throw StringIndexOutOfBoundsException; a null s throws
		// NullPointerException.
		int k = s.length();
		if (n < k)
			return s.substring(0, n);
		else
			return s.substring(0, k);
	}

	/**
	 * strlen replacement.<br>
	 * Get length of a Java String.<br>
	 * @param s String to count, may be null.
	 * @return Number of chars in String or zero if <code>s</code> is null.
	 */
	public static int strlen(String s) {
		// Null is treated like the empty string, so callers can measure optional fields without a
		// check.
		if (s == null)
			return 0;
		else
			return s.length();
	}

	/**
	 * Replace first occurrence of <code>%s</code> in format.
	 * @param format format string.
	 * @param s string that replaces the <code>%s</code> in format string.
	 * @return formatted string.
	 */
	public static String format(String format, String s) {
		if (format == null)
			return null;
		// A null argument shows as "?" so the caller still gets a message instead of an exception.
		if (s == null)
			s = "?";
		// quoteReplacement stops '$' and '\' in s from being read as group references; "%s" itself
		// has no regex metacharacters.
		return format.replaceFirst("%s",Matcher.quoteReplacement(s));
	}

	/**
	 * Replace first occurrence of each <code>%s</code> in format.
	 * @param format format string.
	 * @param s strings that replace the <code>%s</code> in format string.
	 * @return formatted string.
	 */
	public static String format(String format, String[] s) {
		int i;
		if (format == null)
			return null;
		// Replacement is sequential: a value that itself contains "%s" is matched by the next
		// element. Extra elements are ignored, and unmatched "%s" markers stay in the text. Null
		// entries in the caller's array are overwritten with "?".
		for (i=0; i<s.length; i++) {
			if (s[i] == null)
				s[i] = "?";
			format = format.replaceFirst("%s",Matcher.quoteReplacement(s[i]));
		}
		return format;
	}

	/**
	 * Convert byte array to string of hexadecimal numbers.<br>
	 * Thus, the resulting string is exactly twice as long as
	 * the input byte array.
	 * @param b byte array to convert.
	 * @return hex string.
	 */
	public static String toHexString(byte[] b) {
		return new String(binToHex(b, 0, b.length));
	}

	/**
	 * Convert byte array to string of hexadecimal numbers.<br>
	 * Thus, the resulting string is exactly twice as long as
	 * the number of copied input bytes.
	 * @param b byte array to convert.
	 * @param l length of data to convert.
	 * @param o offset in <code>b</code> where to start conversion.
	 * @return hex string.
	 */
	public static String toHexString(byte[] b, int o, int l) {
		return new String(binToHex(b, o, l));
	}

	/**
	 * Convert integer to string of hexadecimal numbers.<br>
	 * Thus, the resulting string is eight chars long.
	 * @param i integer to convert.
	 * @return hex string.
	 */
	public static String toHexString(int i) {
		int sh;
		String s = new String();
		// Nibbles are taken from the top down with leading zeros kept, e.g. 0x1A3 gives
		// "000001A3"; negative values work because of the mask.
		for (sh=28; sh>=0; sh-=4) {
			s += "0123456789ABCDEF".charAt((i >> sh) & 0x0f);
		}
		return s;
	}

	/**
	 * Return string representation of a date given in seconds since Jan 1, 1970 UTC.<br>
	 * The string will contain the date and time of day in the default locale and time zone.
	 * @param t time in seconds since Jan 1, 1970 UTC.
	 * @return date string.
	 */
	public static String toDateString(long t) {
		Date d;
		// Seconds are scaled to the milliseconds Date expects; values beyond about 9.2e15 seconds
		// overflow the long product.
		d = new Date(t*1000);
		return DateFormat.getDateTimeInstance().format(d);
	}

	/**
	 * Copy bytes from one byte array to a different byte array.<br>
	 * If fewer bytes are available than requested, the rest is filled with zeros.<br>
	 * @param from byte array to copy from.
	 * @param from_offset offset in <code>from</code>.
	 * @param from_bytes number of bytes that are available in <code>from</code>.
	 * @param to byte array to copy to.
	 * @param to_offset offset in <code>to</code>.
	 * @param to_bytes number of bytes to copy from <code>from</code> to <code>to</code>.
	 */
	public static void arraycopy(byte[] from, int from_offset, int from_bytes, byte[] to, int to_offset, int to_bytes) {
		// When from holds fewer bytes than requested, only those are copied and the tail up to
		// to_bytes is zeroed. E.g. from_bytes=3, to_bytes=5 copies 3 and zeroes 2.
		if (from_bytes >= to_bytes)
			System.arraycopy(from, from_offset, to, to_offset, to_bytes);
		else {
			System.arraycopy(from, from_offset, to, to_offset, from_bytes);
			Arrays.fill(to, to_offset+from_bytes, to_offset+to_bytes, (byte)0);
		}
	}

	/**
	 * Compare two byte arrays from a certain offset.<br>
	 * @param a1 array to compare.
	 * @param offs offset in <code>a1</code> where to start compare.
	 * @param a2 array to compare.
	 * @param len number of bytes to compare.
	 * @return 0 if the arrays are equal, -1 if they are not equal.
	 */
	public static int arraycmp(byte[] a1, int offs, byte[] a2, int len) {
		int i;
		// Bounds are checked first, so short arrays report "not equal" instead of throwing. A
		// negative offs or len is not caught here.
		if ((a2.length < len) || (a1.length < (offs+len)))
			return -1;
		for (i=0; i<len; i++) {
			// Returns on the first mismatch, so the time taken depends on where the arrays differ.
			if (a1[offs+i] != a2[i])
				return -1;
		}
		return 0;
	}

	/**
	 * Convert binary to hex string.
	 * @param b byte array to convert.
	 * @param o offset of data to convert in <code>b</code>.
	 * @param l length of data to convert in <code>b</code>.
	 * @return hex string as byte array.
	 */
	public static byte[] binToHex(byte[] b, int o, int l) {
		int i;
		byte[] hex = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		byte[] s = new byte[2*l];
		for (i=0; i<l; i++) {
			// The mask after the shift drops the sign bits that arithmetic shift spreads into
			// negative bytes; e.g. (byte)0xA5 gives 'A','5'.
			s[2*i] = hex[(b[o+i] >> 4) & 0x0F];
			s[2*i+1] = hex[b[o+i] & 0x0F];
		}
		return s;
	}

	/**
	 * Convert hex to binary string.
	 * @param s hex string as byte array.
	 * @param o offset of data to convert in <code>s</code>.
	 * @param l length of data to convert in <code>s</code>.
	 * @return binary string.
	 */
	public static byte[] hexToBin(byte[] s, int o, int l) {
		int i;
		// An odd length drops the last hex digit.
		int l2 = l/2;
		byte[] b = new byte[l2];
		for (i=0; i<l2; i++) {
			int b1 = s[o+2*i];
			int b0 = s[o+2*i+1];
			// Case is decided only by comparing with 'a' and 'A'; characters that are not hex
			// digits give wrong nibbles with no error.
			if (b1 >= 'a')
				b1 = b1-'a'+10;
			else if (b1 >= 'A')
				b1 = b1-'A'+10;
			else
				b1 = b1-'0';
			if (b0 >= 'a')
				b0 = b0-'a'+10;
			else if (b0 >= 'A')
				b0 = b0-'A'+10;
			else
				b0 = b0-'0';
			b[i] = (byte)((b1 << 4)+b0);
		}
		return b;
	}

	/**
	 * Sleep, ignoring interruptions.
	 * @param millis time in milliseconds to wait.
	 */
	static public void sleep( int millis ) {
		try {
			// The interrupt is swallowed and the thread's interrupt flag is not restored, so the
			// sleep may end early without notice.
			Thread.sleep( millis );
		}
		catch ( InterruptedException e ) {
			// do nothing
		}
	}

	/**
	 * Return the minimum of integer a and b.
	 * @param a first integer to test.
	 * @param b second integer to test.
	 * @return lesser of integers a and b.
	 */
	public static int min( int a, int b ) {
		if (a < b)
			return a;
		else
			return b;
	}

	/**
	 * Return the maximum of integer <code>a</code> and <code>b</code>.
	 * @param a first integer to test.
	 * @param b second integer to test.
	 * @return larger of integers <code>a</code> and <code>b</code>.
	 */
	public static int max( int a, int b ) {
		if (a > b)
			return a;
		else
			return b;
	}

	/**
	 * Returns a long (64 bits) that was converted from four bytes of the array.<br>
	 * The most significant byte is first.
	 * @param b byte array to convert.
	 * @param offset starting offset in byte array.
	 * @return long converted from four bytes.
	 */
	public static long load_long4(byte[] b, int offset) {
		// Each byte is masked to 0..255 before the shift, so the result is unsigned in
		// 0..4294967295.
		return ( (long)(b[offset]&0x00ff) << 24) +
				( (long)(b[1+offset]&0x00ff) << 16) +
				( (long)(b[2+offset]&0x00ff) << 8) +
				(long)(b[3+offset]&0x00ff);
	}

	/**
	 * @param i integer to convert into byte array.
	 * @return array with four bytes from integer.
	 */
	public static byte[] store_int4(int i) {
		byte[] b = new byte[4];
		b[0] = (byte)(i>>24);
		b[1] = (byte)(i>>16);
		b[2] = (byte)(i>>8);
		b[3] = (byte)i;
		return b;
	}

	/**
	 * Converts an integer (32 bits) into four bytes.<br>
	 * The most significant byte is first.
	 * @param i integer to convert.
	 * @param b store location for four bytes.
	 */
	public static void store_int4(int i, byte[] b) {
		b[0] = (byte)(i>>24);
		b[1] = (byte)(i>>16);
		b[2] = (byte)(i>>8);
		b[3] = (byte)i;
	}

	/**
	 * Converts an integer (32 bits) into four bytes.<br>
	 * The most significant byte is first.
	 * @param i integer to convert.
	 * @param b store location for four bytes.
	 * @param offset starting offset in byte array.
	 */
	public static void store_int4(int i, byte[] b, int offset) {
		b[offset+0] = (byte)(i>>24);
		b[offset+1] = (byte)(i>>16);
		b[offset+2] = (byte)(i>>8);
		b[offset+3] = (byte)i;
	}

	/**
	 * @param b array bytes to convert
	 * @return integer (32 bits) that was converted from four bytes.
	 */
	public static int load_int4(byte[] b) {
		// The top byte shifted by 24 may set the sign bit, so bytes FF FF FF FF give -1.
		return ( (int)(b[0]&0x00ff) << 24) +
				( (int)(b[1]&0x00ff) << 16) +
				( (int)(b[2]&0x00ff) << 8) +
				(int)(b[3]&0x00ff);
	}

	/**
	 * Converts four bytes of an array to an integer.<br>
	 * The most significant byte is first.
	 * @param b start byte to convert
	 * @param offset at byte array
	 * @return integer (32 bits) that was converted from four bytes.
	 */
	public static int load_int4(byte[] b, int offset) {
		return ( (int)(b[offset+0]&0x00ff) << 24) +
				( (int)(b[offset+1]&0x00ff) << 16) +
				( (int)(b[offset+2]&0x00ff) << 8) +
				(int)(b[offset+3]&0x00ff);
	}

	/**
	 * @param b array bytes to convert
	 * @return integer (16 bits) that was converted from two bytes.
	 */
	public static int load_int2(byte[] b) {
		// The result is unsigned, 0..65535.
		return ((int)(b[0]&0x00ff) << 8) + (int)(b[1]&0x00ff);
	}

	/**
	 * Converts two bytes of an array to an integer.<br>
	 * The most significant byte is first.
	 * @param b start byte to convert
	 * @param offset at byte array
	 * @return integer that was converted from two bytes.
	 */
	public static int load_int2(byte[] b, int offset) {
		return ( (int)(b[0+offset]&0x00ff) << 8) + (int)(b[1+offset]&0x00ff);
	}

	/**
	 * Converts an integer into two bytes of an array.<br>
	 * The most significant byte is first.
	 * @param i integer to convert.
	 * @param b store location for two bytes.
	 * @param offset starting offset in byte array.
	 */
	public static void store_int2(int i, byte[] b, int offset) {
		// Only the low 16 bits of i are stored; higher bits are lost.
		b[offset+0] = (byte)(i>>8);
		b[offset+1] = (byte)i;
	}

	/**
	 * Concatenate two byte arrays.
	 * @param x1 first byte array.
	 * @param x2 second byte array.
	 * @return concatenated byte array.
	 */
	public static byte[] concat(byte[] x1, byte[] x2) {
		byte[] z = new byte[x1.length+x2.length];

		System.arraycopy(x1,0,z,0,x1.length);
		System.arraycopy(x2,0,z,x1.length,x2.length);

		return z;
	}

	/**
	 * Copy part of a byte array into a new array.
	 * @param original the original byte array.
	 * @param offset starting offset in byte array.
	 * @param bytes number of bytes to copy.
	 * @return the new array.
	 */
	public static byte[] copyOf(byte[] original, int offset, int bytes) {

		byte b[] = new byte[bytes];
		System.arraycopy(original, offset, b, 0, bytes);
		return(b);
	}

	/**
	 * Remove all leading zeros from byte array.<br>
	 * @param b byte array where leading zeros should be removed.
	 * @return pointer to a new array, the old one is untouched.
	 */
	public static byte[] ltrim(byte[] b) {
		int offset=0, newLen = b.length;

		// search offset where no leading zeros are
		while(newLen>0 && b[offset]==0x00) {
			offset++; newLen--;
		}

		// copy bytes from offset as new byte array.
		byte[] n = new byte[newLen];
		System.arraycopy(b, offset, n, 0, n.length);

		return(n);
	}

	/**
	 * Return token from a string.<br>
	 * Find the string <code>startTok</code> in <code>str</code> and return everything after it up to the string <code>endTok</code>.
	 * @param str string search.
	 * @param startTok start token.
	 * @param endTok end token; the end of <code>str</code> is used if it is not found.
	 * @return token string or null if <code>startTok</code> was not found in <code>str</code>
	 */
	static String getToken(String str, String startTok, String endTok) {
		int k, start, stop;

		// find start token in string
		start = str.indexOf(startTok);
		// A start token at the very end of str is treated like a missing one and yields null,
		// never an empty string.
		if (start<0 || start+startTok.length()>=str.length()) // not found or nothing behind start token
			return(null);
		start += startTok.length(); // take everything behind start token
		// The end token is searched only after the start token, so an earlier occurrence is
		// ignored.
		k = str.indexOf(endTok, start); // find stop token
		if (k < 0)
			stop = str.length();  // take end of string if endTok was not found
		else
			stop = k;
		return(str.substring(start,stop));
	}
}
