/*
 * Builds CryptoServer error messages for PinPad failures: a static table loaded from the
 * errlist.txt resource maps hex key patterns to text, and both constructors pass their code
 * through getErrorMessage. addErrorTable layers another resource over the current table.
 */
package JaldeRex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Exception to the PinPad API.
 */
public class PinPadException extends Exception {

	public int ErrorCode;
	private static Properties errorTable;

	static {
		ErrorList errl = new ErrorList();
		errorTable = new Properties();
		try {
			errl.get( errorTable, null );
		} catch (IOException e) {
			/* ignore */
		}
	}

	public PinPadException(int error_code) {
		super(getErrorMessage(error_code, null));
		ErrorCode = error_code;
	}

	public PinPadException(int error_code, String detail) {
		super(getErrorMessage(error_code, detail));
		ErrorCode = error_code;
	}

	public static void addErrorTable(String errlistFile) throws IOException {
		ErrorList errl = new ErrorList();
		// The old table becomes the defaults, so new entries shadow old ones and other keys still
		// resolve.
		Properties errTab = new Properties(errorTable);
		errl.get(errTab, errlistFile);
		errorTable = errTab;
	}

	public static String getErrorMessage(int error_code, String detail) {
		String hex = toHexString(error_code, 8, '0').toUpperCase();
		int last = 8;
		String msg;
		if(detail != null) {
			msg = detail + "\nCryptoServer Error " + hex;
		} else
			msg = "CryptoServer Error " + hex;
		char a[] = hex.toCharArray();
		char key[] = new char[8];
		key[0] = a[0]; key[1] = a[1]; key[2] = a[2];
		for(int i=3; i<8; i++) key[i] = 'x';
		// Keys widen one digit at a time, e.g. B98xxxxx, B983xxxx up to B9830001; each match adds
		// a line and records its depth in last.
		for(int i=3; i<8; i++) {
			key[i] = a[i];
			String s = errorTable.getProperty( new String( key ) );
			if(s!=null) {
				msg = msg.concat("\n\t" + s);
				last = i;
			}
		}
		if(last<7){
			// >>> binds tighter than &, so last=3 keeps error_code & 0x0000FFFF.
			msg = msg.concat("\n\terrno = "+(error_code & 0x0fffffff>>>last*4));
		}
		return ( msg );
	}

	static String toHexString(int error_code, int len, char def) {
		char a[] = new char[len];
		Arrays.fill(a, def);
		int i = len - 1;
		for(; i >= 0; i--) {
			// forDigit yields lowercase, hence toUpperCase in the caller; 0xb983 gives 0000b983,
			// untouched positions keeping def.
			a[i] = Character.forDigit( error_code&0xf, 16);
			error_code = error_code>>>4;
			if(error_code == 0)
				break;
		}
		return new String(a);
	}

	static class ErrorList {

		private static final String ERR_FILE = "/errlist.txt";

		void get(Properties props, String file) throws IOException {
			// A missing resource is skipped, leaving props unchanged.
			InputStream resStream = getClass().getResourceAsStream( file==null? ERR_FILE : file );
			if(resStream!=null) {
				props.load(resStream);
				resStream.close();
			}
		}
	}
}
