/*
 * Carries a numeric CryptoServer error code, and optionally the raw answer bytes, with a message
 * built from a table of descriptions keyed by hex patterns. The table is filled once statically,
 * ignoring load errors. addErrorTable layers another file over it, keeping the previous table as
 * defaults.
 */
package BelraTo;

import java.io.IOException;
import java.util.Properties;

public class CryptoServerException extends Exception {
    // error data
    public int ErrorCode;
    public byte[] ErrorAnswer;

    private static Properties errorTable;

    static {
        CryptoServerUtil cs = new CryptoServerUtil();
        errorTable = new Properties();
        try {
            cs.getErrorList(errorTable, null);
        } catch (IOException e) {
        }
    }

    public CryptoServerException(int error, String info) {
        super(getErrorMessage(error,info));
        ErrorCode = error;
    }

    public CryptoServerException(int error) {
        super(getErrorMessage(error, null));
        ErrorCode = error;
    }

    protected CryptoServerException(int error, byte[] answer) {
        super(getErrorMessage(error, null));
        ErrorCode = error;
        ErrorAnswer = answer;
    }

    public static void addErrorTable(String filename) throws IOException {
        CryptoServerUtil cs = new CryptoServerUtil(); 
        // Passing the current table to the Properties constructor makes it the default, so keys
        // missing from the new file still resolve.
        Properties errList = new Properties(errorTable);
        cs.getErrorList(errList, filename );
        errorTable = errList;
    }

    public static String getErrorMessage(int err, String info) {
        String msg;
        // Eight characters are read from this string to build lookup keys of the form ABCxxxxx.
        String hex = CryptoServerUtil.toHexString(err, 8, '0').toUpperCase();
        int i, last = 8;
        char[] val, code = new char[8];

        if (info != null)
            msg = info + "\nCryptoServer Error " + hex;
        else
            msg = "CryptoServer Error " + hex;

        val = hex.toCharArray();
        code[0] = val[0];
        code[1] = val[1];
        code[2] = val[2];
        for (i = 3; i < 8; i++) {
            code[i] = 'x';
        }

        // Each pass reveals one more hex digit and looks up the resulting pattern. Each match
        // appends its description and moves last to that digit. Example: for B0830021 the keys
        // B083xxxx, B0830xxx and so on are tried in turn.
        for (i = 3; i < 8; i++) {
            code[i] = val[i];

            String descr = errorTable.getProperty(new String(code));
            if (descr != null) {
                msg += "\n\t" + descr;
                last = i;
            }
        }

        // When the most specific match stops before the final digit, the unmatched low digits are
        // shown in decimal. Example: when last is 5, err & 0xfff keeps the last three hex digits.
        if (last < 7) {
            msg += "\n\terrno = " + (err & (0x0fffffff >>> (last * 4)));
        }

        return msg;
    }
}
