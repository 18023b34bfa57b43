package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;

/**
 * special parameter spec for CCM mode that take nonce, aad, dataLen and macLen.
 */
public class CryptoServerCCMParameterSpec implements AlgorithmParameterSpec {

    /**
     * The nonce must be 7 to 13 bytes, and the MAC length 4 to 16 and even. Both are checked
     * before any field is set, so a failed check leaves no partly built object.
     */
    private byte[] nonce;
    private byte[] aad;
    private int dataLen;
    private int macLen;

    /**
     * construct parameter spec with all components
     * @param nonce nonce
     * @param aad aad data
     * @param dataLen data length
     * @param macLen mac tag length
     * @throws IllegalArgumentException if macLen is invalid or length of nonce does not match dataLen
     */
    public CryptoServerCCMParameterSpec(byte[] nonce, byte[] aad, int dataLen, int macLen)
            throws IllegalArgumentException {
        Log.log("T: enter...");

        checkMacLen(macLen);
        // A null nonce fails here with NullPointerException. The array is stored by reference, so
        // later changes by the caller show through.
        checkNonceDataLen(nonce.length, dataLen);
        this.nonce = nonce;
        this.aad = aad;
        this.dataLen = dataLen;
        this.macLen = macLen;
    }
    
    
    /**
     * construct parameter spec with all components
     * @param iv context including nonce
     * @param offset nonce offset
     * @param ivLen nonce length
     * @param aad aad data
     * @param dataLen data length
     * @param macLen mac tag length
     * @throws IllegalArgumentException if macLen is invalid or length of nonce does not match dataLen
     */
    public CryptoServerCCMParameterSpec(byte[] iv, int offset, int ivLen, byte[] aad, int dataLen, int macLen)
            throws IllegalArgumentException {
        Log.log("T: enter...");

        checkMacLen(macLen);
        checkNonceDataLen(ivLen, dataLen);
        // Copies ivLen bytes from offset, so the caller's buffer can be reused. An out-of-range
        // offset or length makes arraycopy throw.
        this.nonce = new byte[ivLen];
        System.arraycopy(iv, offset, this.nonce, 0, ivLen);
        this.aad = aad;
        this.dataLen = dataLen;
        this.macLen = macLen;
    }
    
    /**
     * get nonce
     * @return nonce
     */
    public byte[] getNonce() {
        Log.log("T: enter...");
        // Returns the stored array itself, not a copy.
        return nonce;
    }
    
    /**
     * get aad data
     * @return aad
     */
    public byte[] getAad() {
        Log.log("T: enter...");
        return aad;
    }
    
    /**
     * get max data length 
     * @return dataLen
     */
    public int getDataLen() {
        Log.log("T: enter...");
        return dataLen;
    }
    
    /**
     * get mac tag length
     * @return macLen
     */
    public int getMacLen() {
        Log.log("T: enter...");
        return macLen;
    }
    
    private void checkNonceDataLen(int nonceLen, int dataLen) {
        if (nonceLen < 7 || nonceLen > 13) {
            String strErr = "nonce length invalid: " + nonceLen;
            Log.log("E: " + strErr);
            throw new IllegalArgumentException(strErr);
        }
        // The CCM length field takes 15 - nonceLen bytes, so dataLen must be below
        // 2^(8*(15-nonceLen)). For example, nonceLen 13 gives 2 bytes and a limit of 65536, and
        // nonceLen 12 gives 3 bytes and a limit of 16777216. For nonceLen 11 or less the field is
        // at least 4 bytes, which holds any int, and the int shift would overflow, so the check is
        // skipped.
        if (nonceLen > 11 && dataLen >= (1 << (8*(15-nonceLen)))) {
            String strErr = "dataLen too big for nonce: " + dataLen;
            Log.log("E: " + strErr);
            throw new IllegalArgumentException(strErr);
        }
    }
    
    private void checkMacLen(int macLen) throws IllegalArgumentException {
        // Only the even lengths 4, 6, 8, 10, 12, 14 and 16 pass.
        if (macLen < 4 || macLen > 16 || (macLen % 2) != 0) {
            String strErr = "macLen invalid: " + macLen;
            Log.log("E: " + strErr);
            throw new IllegalArgumentException(strErr);
        }
    }
}
