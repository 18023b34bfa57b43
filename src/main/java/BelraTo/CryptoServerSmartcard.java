package BelraTo;

import JaldeRex.PinPad;
import JaldeRex.PinPadException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;

/**
 * Java API Access to CryptoServer Smartcard Readers.
 * A cardreader has to be attached in order to get access to the
 * smartcard inserted. Please note, that this is only useful for smartcards
 * containing an RSA key pair.
 * Please ensure, that there is no other application running without special
 * permission to access the smartcard reader.
 * 
 */
public class CryptoServerSmartcard { 

    private PinPad pinPad;
    private byte[] atr;
    /** Smartcard Error - see exception */
    public static final int E_JCSA_SMC = 0xB98002;      
    /** Smartcard Status Error - see exception */
    public static final int E_JCSA_SMC_STATUS = 0xB9800200;      
    /** Smartcard Padding Error - see exception */
    public static final int E_JCSA_SMC_PADDING = 0xB9800201;      
    /** Smartcard Specification Error - see exception */
    public static final int E_JCSA_SMC_SPEC = 0xB9800202;      
 
    /** Hash algorithms supported for sign() */
    public static final byte HASH_ALGO_NONE = 0x00;
    public static final byte HASH_ALGO_SHA1 = 0x01;
    public static final byte HASH_ALGO_RIPEMD160 = 0x02;
    public static final byte HASH_ALGO_SHA224 = 0x03;
    public static final byte HASH_ALGO_SHA256 = 0x04;
    public static final byte HASH_ALGO_MD5 = 0x05;
    public static final byte HASH_ALGO_SHA384 = 0x06;
    public static final byte HASH_ALGO_SHA512 = 0x07;
  
    private static final String[] hashNames = {
        "0",        
        "SHA",
        "RIPEMD-160",  
        "SHA-224",
        "SHA-256",
        "MD5",
        "SHA-384",
        "SHA-512",
    };
    
    private static final byte[][] hashDigest = {
        { 0x00 },
        { 0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,0x05,0x00,0x04,0x14 },
        { 0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x24,0x03,0x02,0x01,0x05,0x00,0x04,0x14 },
        { 0x30,0x2D,0x30,0x0D,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x04,0x05,0x00,0x04,0x1C },
        { 0x30,0x31,0x30,0x0D,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x01,0x05,0x00,0x04,0x20 },
        { 0x30,0x20,0x30,0x0C,0x06,0x08,0x2A,(byte)0x86,0x48,(byte)0x86,(byte)0xF7,0x0D,0x02,0x05,0x05,0x00,0x04,0x10 },
        { 0x30,0x41,0x30,0x0D,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x02,0x05,0x00,0x04,0x30 },
        { 0x30,0x51,0x30,0x0D,0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x03,0x05,0x00,0x04,0x40 },
    };

    /**
     * Create new object for given port.
     * @param keySpec the name of the smartcard reader.
     *                Only the keyspec name "cs2" is supported, in the
     *                form X:cs2:A:B where A and B are passed to the
     *                PinPad manager to connect to the card reader.
     * @exception IOException  if device driver not installed
     * @exception CryptoServerException  if smartcard reader setup failed.
     */
    public CryptoServerSmartcard(String keySpec)
        throws IOException, CryptoServerException
    {  
        // The spec must split into exactly four colon-separated fields with "cs2" second; the
        // first field is never read. Lowercasing happens first, so "X:CS2:A:B" is accepted and A
        // and B reach the PinPad manager in lower case.
        String[] fields = keySpec.toLowerCase().split(":");
        if (fields.length != 4 || !fields[1].equals("cs2")) {
            throw new CryptoServerException(E_JCSA_SMC_SPEC,"invalid key specifier: "+keySpec);
        }
        // Only fields A and B go to the manager, rebuilt as ":A:B".
        String pinPadSpec = ":" + fields[2] + ":" + fields[3];
        try {
            pinPad = CryptoServerPPManager.getInstance().open(pinPadSpec);
        } catch(PinPadException e) {
            // The PinPad error code is kept so callers see the reader's own code rather than a
            // smartcard code.
            throw new CryptoServerException(e.ErrorCode,"PinPad Error");
        }   
    }

    /**
     * Close smart card device. Do not forget to clean up after your work :-)
     */
    public void close()
    {
        // Clearing the field marks the reader closed, so finalize does not close it a second time;
        // any later call on this object fails on the null reference.
        CryptoServerPPManager.getInstance().close(pinPad); pinPad = null;
    }

    /**
     * Closes the reader only when close() was never called.
     */
    protected void finalize() {
        if (pinPad != null) {
            close();
        }
    }
    
    /**
     * Reset smart card device.
     * 
     * The smart card reader is initialized and a reset of the card is done.
     * @exception CryptoServerException if initialization or reset failed.
     */
    public void reset(String dst)
        throws IOException, CryptoServerException
    {
        try {
            // The ATR kept here is what logon later checks to decide whether the card is already
            // bound.
            atr = pinPad.reset(dst);
            byte[] select_mf = { (byte)0x00,(byte)0xA4,(byte)0x00,(byte)0x0C };
            PinPad.Response resp = pinPad.apdu(select_mf);
            // 0x9000 is the only success status accepted for every APDU in this class; anything
            // else aborts the step.
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                                "APDU [select mf] failed with status: "
                                +Integer.toHexString(resp.status));
            }
            // The second select must follow the MF select; sign, crypt and getPublicKey send their
            // APDUs on the assumption that this directory is current.
            byte[] select_adm = { 
                (byte)0x00,(byte)0xA4,(byte)0x04,(byte)0x0C,
                (byte)0x0C,(byte)0xD2,(byte)0x76,(byte)0x00,  // DF CS_ADM3
                (byte)0x00,(byte)0x76,(byte)0x43,(byte)0x53,
                (byte)0x5F,(byte)0x41,(byte)0x44,(byte)0x4D,
                (byte)0x33
            };
            resp = pinPad.apdu(select_adm);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                                "APDU [select CS_ADM3] failed with status: "
                                +Integer.toHexString(resp.status));
            }
        } catch(PinPadException e) {
            throw new CryptoServerException(e.ErrorCode,"PinPad error");
        } finally {
            try {
                // Runs on success and failure alike to clear the reader display; an error while
                // clearing is ignored so it cannot hide the first exception.
                pinPad.output("");
            } catch(PinPadException bummer) {};
        }
    }
    
    /**
     * Logon to smart card...
     * 
     * A pin number is required in order to gain access to the smartcard.
     * The smart card has to be inserted before in the smart card reader.
     * @param  dst     the id name of the user which should be bound to 
     *                 the smartcard.
     * @param pin  the pin of the smart card user to be bound to us.
     * @exception CryptoServerException if smart card or pin is wrong.
     */
    public void logon(String dst, String pin)
        throws IOException, CryptoServerException
    {
        // A different user name ends the current binding; an unchanged name keeps it.
        if (pinPad.getUser() != null && !pinPad.getUser().equals(dst)) {
            /* bind to new user */
            logoff();
        }
        // A non-null ATR means the card is already reset and verified, so a repeated logon does
        // nothing, even with another PIN; a failed PIN verification leaves it null.
        if (atr != null) return;
        try {
            // Without a PIN the user is first asked to insert the card, then enters the PIN on the
            // pad.
            if (pin == null) {
                if (dst == null) {
                    pinPad.input("Insert Smartcard\npress OK/CANCEL",0,30);
                } else {
                    pinPad.input("Insert card of\n"+dst,0,30);
                }
            }
            reset(dst);
            // VERIFY with an empty data field; pin_verify fills in the PIN bytes.
            byte[] APDU = { (byte)0x00,(byte)0x20,(byte)0x00,(byte)0x81,(byte)0x00 };
            int status;
            if (pin != null) {
                // The PIN is sent in ISO-8859-15. The 5 and 10 are passed through to pin_verify as
                // given.
                status = pinPad.pin_verify(APDU,5,pin.getBytes("ISO-8859-15"),10);
            } else {
                status = pinPad.pin_verify(APDU,5,null,10);
            }
            // When verification fails the ATR set by reset is cleared, so a later logon for the
            // same user resets the card and verifies again.
            if (status != 0x09000) {
                atr = null;
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [pin_verify] failed with status: "+Integer.toHexString(status));
            }
        } catch(PinPadException e) {
            atr = null;
            throw new CryptoServerException(e.ErrorCode,"PinPad error");
        }
    }

    /**
     * Logoff from smart card...
     * 
     * The bind between user (pin) and smart card is cancelled.
     * This means you can demount (unplug) the smart card now.
     */
    public void logoff()
    {
        pinPad.poweroff(); atr = null;
    }

    /**
     * Get ATR of smart card...
     * 
     * @return the smartcards card ATR string.
     */
    public byte[] getATR()
    {
        return atr;
    }

    /**
     * Sign some data with the smart card's private key.
     * 
     * @param hAlgo e.g. HASH_ALGO_SHA256
     * @param hash  the data to be hashed and signed
     * @param addData the additonal data (header) to be included in the hash.
     * @return the signature as big endian byte array.
     * @exception CryptoServerException if signing failed.
     * @exception NullPointerException if hash is null.
     */
    public byte[] sign(byte hAlgo,byte[] hash,byte[] addData)
        throws CryptoServerException
    {
        try {
            // hAlgo indexes both tables directly. HASH_ALGO_NONE maps to the name "0", which
            // MessageDigest does not know, so it ends in NoSuchAlgorithmException. Any value
            // outside 0..7 throws ArrayIndexOutOfBoundsException instead.
            MessageDigest md = MessageDigest.getInstance(hashNames[hAlgo]);
            md.update(hash);
            if(addData != null) {
                md.update(addData);
            }
            // The digest covers hash followed by addData.
            hash = md.digest();
            // DER DigestInfo prefix for the chosen algorithm; the digest is appended after it.
            // Each prefix ends in a length byte equal to the digest size, e.g. SHA-256 ends in
            // 0x20 = 32.
            byte[] digest = hashDigest[hAlgo];
            byte[] mse_rsa_dec = {
                (byte)0x00,(byte)0x22,(byte)0x41,(byte)0xB6,(byte)0x03,
                (byte)0x84,(byte)0x01,(byte)0x80
            };
            // This MSE is sent again on every call, so the key setting does not depend on any
            // earlier command.
            PinPad.Response resp = pinPad.apdu(mse_rsa_dec);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [mse_rsa_dec] failed with status: "+Integer.toHexString(resp.status));
            }
            byte[] header = { (byte)0x00,(byte)0x2A,(byte)0x9E,(byte)0x9A };
            // 4 header bytes, 1 Lc byte, 1 trailing Le byte. For SHA-256: 19 + 32 = 51 data bytes,
            // so 57 bytes in all.
            byte[] apdu = new byte[6+digest.length+hash.length];
            int off = 0;
            System.arraycopy(header,0,apdu,off,header.length); off += header.length;
            // Lc fits in one byte; the longest case, SHA-512, is 19 + 64 = 83.
            apdu[off++] = (byte)(digest.length+hash.length);
            System.arraycopy(digest,0,apdu,off,digest.length); off += digest.length;
            System.arraycopy(hash,0,apdu,off,hash.length); off += hash.length;
            // Le 0x00 asks for the whole signature.
            apdu[off++] = (byte)0x00;
            resp = pinPad.apdu(apdu);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [sign] failed with status: "+Integer.toHexString(resp.status));
            }
            return resp.answer;
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoServerException(CryptoServer.E_JCSA_JCE_ALGO,"no such hash algorithm: "+hAlgo);
        } catch(PinPadException e) {
            throw new CryptoServerException(e.ErrorCode,"PinPad error");
        }
    }

    /**
     * Decrypt some data with the smart card's private RSA key.
     * 
     * @param  data  the data to be decrypted.
     * @return the decrypted data as big endian byte array.
     * @exception CryptoServerException if decryption failed.
     * @exception NullPointerException if data is null.
     */
    public byte[] crypt(byte[] data)
        throws CryptoServerException
    {
        try {
            byte[] mse_rsa_dec = {
                (byte)0x00,(byte)0x22,(byte)0x41,(byte)0xB6,(byte)0x03,
                (byte)0x84,(byte)0x01,(byte)0x80
            };
            PinPad.Response resp = pinPad.apdu(mse_rsa_dec);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [mse_rsa_dec] failed with status: "+Integer.toHexString(resp.status));
            }
            byte[] header = { (byte)0x00,(byte)0x2A,(byte)0x80,(byte)0x86 };
            byte[] apdu;
            // Data over 255 bytes needs extended length: a 0x00 marker, a 2-byte Lc and a 2-byte
            // Le, so 9 bytes of overhead instead of 6. For example, 256 data bytes give a
            // 265-byte APDU.
            if (data.length > 255) {
                apdu = new byte[data.length+9];
            } else {
                apdu = new byte[data.length+6];
            }
            int off = 0;
            System.arraycopy(header,0,apdu,off,header.length); off += header.length;
            if (data.length > 255) {
                apdu[off++] = (byte)0x00;
                CryptoServerUtil.store_int2(data.length,apdu,off); off += 2;
                System.arraycopy(data,0,apdu,off,data.length); off += data.length;
                CryptoServerUtil.store_int2(0,apdu,off); off += 2;
            } else {
                apdu[off++] = (byte)data.length;
                System.arraycopy(data,0,apdu,off,data.length); off += data.length;
                apdu[off++] = (byte)0x00;
            }
            resp = pinPad.apdu(apdu);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [decipher] failed with status: "+Integer.toHexString(resp.status));
            }
            // The card returns the raw RSA block; the PKCS#1 type 2 padding is stripped here.
            return unpad(resp.answer);
        } catch(BadPaddingException e) {
            throw new CryptoServerException(E_JCSA_SMC_PADDING,"bad padding");
        } catch(PinPadException e) {
            throw new CryptoServerException(e.ErrorCode,"PinPad error");
        }
    }

    private static byte[] concat(byte[] src1, int off1, byte[] src2, int off2)
    {
        // A null array counts as empty, so read_record can start from null.
        int n1 = (src1 != null) ? src1.length-off1 : 0;
        int n2 = (src2 != null) ? src2.length-off2 : 0;
        byte[] dst = new byte[n1+n2];
        if (src1 != null) System.arraycopy(src1,off1,dst,0,n1);
        if (src2 != null) System.arraycopy(src2,off2,dst,n1,n2);
        return dst;
    }  
    
    byte[] trim(byte[] data)
    {
        int off;
        // Removes leading zero bytes; an array of all zeros becomes empty.
        for (off = 0; off < data.length && data[off] == 0; off++);
        byte[] dst = new byte[data.length-off];
        System.arraycopy(data,off,dst,0,dst.length);
        return dst;
    }  

    private byte[] read_record(int no, int len)
        throws PinPadException,CryptoServerException
    {
        int off  = 0;
        byte[] dst = null;
        // The apdu array is reused for every chunk: byte 2 is the record number, bytes 7-8 the
        // read offset, byte 9 the requested length.
        byte[] apdu = { (byte)0x00,(byte)0xB3,(byte)0x00,(byte)0x44,
                  (byte)0x04,(byte)0x54,(byte)0x02,(byte)0x00,
                  (byte)0x00,(byte)0x00 };
        apdu[2] = (byte)no;
        while (len > 0) {
            CryptoServerUtil.store_int2(off,apdu,7);
            // Asks for at most 0x83 bytes per round; below 128 it asks for len + 3. The extra 3
            // bytes appear to cover the tag and length bytes that come back with the data.
            if (len >= 128) {
                apdu[9] = (byte)0x83;
            } else {
                apdu[9] = (byte)(len+3);
            }
            PinPad.Response resp = pinPad.apdu(apdu);
            // 0x6282 (end reached) is accepted as well as 0x9000.
            if (resp.status != 0x06282 && resp.status != 0x09000)
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                "APDU [read_record] failed with status: "+Integer.toHexString(resp.status));
            // The high bit of answer[1] marks a long length form: the length is in answer[2] and
            // the data starts at 3. Otherwise answer[1] is the length and the data starts at 2.
            // The loop stops only once the reported lengths add up to len; a reply with length 0
            // makes it repeat forever.
            if ((resp.answer[1] & 0x80) != 0) {
                off += resp.answer[2] & 0x0FF; len -= resp.answer[2] & 0x0FF;
                dst = concat(dst,0,resp.answer,3);
            } else {
                off += resp.answer[1] & 0x0FF; len -= resp.answer[1] & 0x0FF;
                dst = concat(dst,0,resp.answer,2);
            }
        }
        // Leading zeros are trimmed, so a 256-byte read returns the modulus or exponent at its
        // actual length.
        return trim(dst);
    }
    
    
    /**
     * Get public part of smart card key.
     * The modulus is returned in index 0 and the exponent is returned in index 1.
     * @return 2D array of bytes. Each index contains an element of the public key.
     * @exception CryptoServerException if reading the key failed.
     */
    public byte[][] getPublicKey()
        throws CryptoServerException
    {
        try {
            byte[] select_record = { (byte)0x00,(byte)0xA4,(byte)0x09,(byte)0x0C,
                (byte)0x02,(byte)0x04,(byte)0xB3 };
            PinPad.Response resp = pinPad.apdu(select_record);
            if (resp.status != 0x09000) {
                throw new CryptoServerException(E_JCSA_SMC_STATUS,
                    "APDU [select record] failed with status: "+Integer.toHexString(resp.status));
            }
            // Record 1 holds the modulus and record 2 the exponent; each read asks for up to 256
            // bytes.
            byte[] mod = read_record(1,256);
            byte[] exp = read_record(2,256);
            return new byte[][] { mod,exp };
        } catch(PinPadException e) {
            throw new CryptoServerException(e.ErrorCode,"PinPad error");
        }
    }
    
    private byte[] unpad(byte[] data)
        throws BadPaddingException
    {
        int off = 0, len = data.length;
        /* skip leading zeros */
        while (len > 3 && data[off] == 0) {
            off++; len--;
        }
        /* verify block type is 02 */
        if (len < 2 || data[off] != 2) {
            throw new BadPaddingException("invalid padding");
        }
        /* skip padding bytes up to the zero separator */
        off++; len--;
        // Steps over the nonzero padding bytes until the first 0x00.
        while (len > 0) {
            if (data[off] == 0) break;
            off++; len--;
        }
        // No zero separator was found, so the block is rejected.
        if (len == 0) {
            throw new BadPaddingException("invalid padding");
        }
        /* skip zero separator */
        off++; len--;
        // Everything after the separator is returned; it may be empty.
        byte[] dst = new byte[len];
        System.arraycopy(data,off,dst,0,len);
        return dst;
    }
    
}
