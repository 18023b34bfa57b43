/*
 * Produces and checks signatures on the provider's device for RSA, DSA and EC keys, either with a
 * hash or over unhashed input. The constructor fixes the key algorithm and builds a mechanism
 * value from padding, format and hash parts. It also creates either a local MessageDigest or, for
 * the no-hash case, a byte buffer that collects the raw input. An init call records the key and a
 * mode, and update calls feed the digest or the buffer. Sign or verify then takes that content,
 * resets it, and sends it to the device with the ORed mechanism and any parameter bytes, which
 * engineSetParameter can switch to PSS in between.
 */
package JalbeRen;

import BelraTo.CryptoServerUtil;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * This class implements the service <i>Signature</i> for the Provider <i>JalbeRen</i>.
 * <p>
 * @see java.security.Provider
 * @see JalbeRen.CryptoServerProvider
 */
public class CryptoServerSignature extends SignatureSpi
{

    private final CryptoServerProvider provider;
    /**
     * Expected key algorithm name; the init calls reject any key whose getAlgorithm differs.
     */
    private final String keyAlgo;
    /**
     * Provider hash constant; ALGO_NONE means input is collected in buffer instead of md, and the
     * constructor creates only the one that is needed.
     */
    private final int hashAlgo;

    private CryptoServerPrivateKey skey;
    private CryptoServerPublicKey pkey;
    /**
     * Set only by the init calls and starting at 0, which matches neither mode, so sign or verify
     * throws until the matching init has run.
     */
    private int mode;
    private ByteArrayOutputStream buffer;
    private MessageDigest md;
    
    /**
     * Padding, format and hash parts are kept apart and ORed into one mechanism value at sign and
     * verify time.
     */
    private int mech_pad;
    private int mech_format;
    private int mech_hash;
    /**
     * Extra mechanism parameters for the device; null unless PSS parameters have been set.
     */
    private byte[] mech_param;
    
    private final int MODE_SIGN = 1;
    private final int MODE_VERIFY = 2;

    CryptoServerSignature(Provider p, String algorithm, int a_key, int a_hash) throws NoSuchAlgorithmException
    {
        // a_key values: 1 = RSA, 2 = DSA, 4 = EC
        Log.log("T: enter...");
        this.provider = (CryptoServerProvider)p;
        mech_pad = 0;
        mech_format = 0;
        mech_hash = 0;
        mech_param = null;
        
        switch( a_key ) {
            case CryptoServerProvider.ALGO_RSA:
                keyAlgo = "RSA";
                // RSA gets a padding part and no format part, while DSA and EC get the format part
                // and no padding; the values go to the device as they are.
                mech_pad = 16384;
                mech_format = 0;
                break;
            case CryptoServerProvider.ALGO_DSA:
                keyAlgo = "DSA";
                mech_pad = 0;
                mech_format = 1024;
                break;
            case CryptoServerProvider.ALGO_ECDSA:
                keyAlgo = "EC";
                mech_pad = 0;
                mech_format = 1024;
                break;
            default:
                throw new NoSuchAlgorithmException();
        }

        // a_hash values: 0 = plain text (no hashing), otherwise a hash algorithm id
        
        hashAlgo = a_hash;
        // Without a hash the input is passed on as given, so the RSA padding part is cleared too
        // and the device receives the buffered bytes directly.
        if( a_hash == CryptoServerProvider.ALGO_NONE ){
            buffer = new ByteArrayOutputStream();
            mech_hash = 0;
            mech_pad = 0;
        }
        else {
            
            // Hash constants outside getHashName's table throw NoSuchAlgorithmException here,
            // before any digest lookup.
            String algo = getHashName( a_hash );

            // The device hash part comes from the same name: SHA-256 gives 64, MD5 gives 80.
            mech_hash = selectHashAlgoCXI( algo );
            try {
                // SHA-224 and the SHA-3 hashes are computed by this provider itself; the other
                // hashes come from the provider named by PROVIDER_HASH.
                switch( a_hash ) {
                    case CryptoServerProvider.ALGO_SHA224:
                    case CryptoServerProvider.ALGO_SHA3_224:
                    case CryptoServerProvider.ALGO_SHA3_256:
                    case CryptoServerProvider.ALGO_SHA3_384:
                    case CryptoServerProvider.ALGO_SHA3_512:
                        md = MessageDigest.getInstance( algo, this.provider );
                        break;
                    default:
                        md = MessageDigest.getInstance( algo, CryptoServerProvider.PROVIDER_HASH);
                        break;
                    }
            }
            catch (Exception ex) {
                Log.log("E: " + ex.getMessage());
                // Any lookup failure becomes a NoSuchAlgorithmException, so the service is never
                // created with md left null.
                throw new NoSuchAlgorithmException("Algorithm " + algo + " of Provider " + CryptoServerProvider.PROVIDER_HASH + " not found");		
            }
        }     
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException
    {
        Log.log("T: enter...");
        if(!(key instanceof CryptoServerPrivateKey))
            throw new InvalidKeyException();
        skey = (CryptoServerPrivateKey)key;
        // The key must come from this same provider instance (a reference comparison) and match
        // the key algorithm; an EC key on an RSA engine, for example, is rejected.
        if((skey.provider != provider) || !keyAlgo.equals(skey.getAlgorithm()))
            throw new InvalidKeyException();
        // A later initVerify overwrites the mode, and neither init clears data already fed into md
        // or buffer.
        mode = MODE_SIGN;
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException
    {
        Log.log("T: enter...");
        if(!(key instanceof CryptoServerPublicKey))
            throw new InvalidKeyException();
        pkey = (CryptoServerPublicKey)key;
        if((pkey.provider != provider) || !keyAlgo.equals(pkey.getAlgorithm()))
            throw new InvalidKeyException();
        mode = MODE_VERIFY;
    }

    protected void engineUpdate(byte[] data, int offset, int len)
    {
        Log.log("T: enter...");
       // buffer exists only when hashAlgo is ALGO_NONE, so this test must agree with the
       // constructor's choice.
       if( hashAlgo == CryptoServerProvider.ALGO_NONE ){
            buffer.write(data, offset, len);
        }
        else {
            md.update(data, offset, len);
        }
    }

    protected void engineUpdate(byte d)
    {
        Log.log("T: enter...");
        if( hashAlgo == CryptoServerProvider.ALGO_NONE ){
            buffer.write(d);
        }
        else {
            md.update(d);
        }
    }

    protected byte[] engineSign() throws SignatureException
    {
        Log.log("T: enter...");
        if(mode != MODE_SIGN)
            throw new SignatureException();
        byte[] hash;
        if( hashAlgo == CryptoServerProvider.ALGO_NONE ){
            // Reading empties the buffer, so the next signature starts from no data.
            hash = buffer.toByteArray();
            buffer.reset();
        }
        else {
            hash = md.digest();
            md.reset();
        }
        try {
            // For example, RSA with SHA-256 and no PSS sends 16384 | 0 | 64 with null parameters.
            return provider.cs.sign( 0, skey.key, mech_pad | mech_format | mech_hash, mech_param, hash, null );
        }
        catch (Exception ex) {
            Log.log("E: " + ex.getMessage());
            SignatureException ex2 = new SignatureException(ex.toString());
            ex2.initCause(ex);
            throw ex2;
        }
    }

    protected int engineSign( byte[] outbuf, int offset, int len) throws SignatureException
    {
        Log.log("T: enter...");
        // The signature is made and the input consumed before the size check, so a too-small
        // buffer still ends this signing round.
        byte signature[] = engineSign();
        // Only len is compared; an offset that pushes the copy past the end of outbuf makes
        // arraycopy throw instead.
        if(signature.length > len) {
            throw new SignatureException("Buffer too small");
        }
        else {
            System.arraycopy( signature, 0, outbuf, offset, signature.length );
            return signature.length;
        }
    }

        
    protected boolean engineVerify(byte[] sig) throws SignatureException
    {
        Log.log("T: enter...");
        if(mode != MODE_VERIFY)
            throw new SignatureException();
        byte[] hash;
        if( hashAlgo == CryptoServerProvider.ALGO_NONE ){
            hash = buffer.toByteArray();
            buffer.reset();
        }
        else {
            hash = md.digest();
            md.reset();
        }
        try {
            // The device returns the verification result as a boolean; device errors become a
            // SignatureException rather than false.
            return provider.cs.verify( 0, pkey.key, mech_pad | mech_format | mech_hash, mech_param, hash, sig, null );
        }
        catch (Exception ex) {
            Log.log("E: " + ex.getMessage());
            SignatureException ex2 = new SignatureException(ex.toString());
            ex2.initCause(ex);
            throw ex2;
        }
    }

    protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException
    {
        Log.log("T: enter...");
        // Copies just the slice so that the single-array verify sees exactly length bytes.
        byte[] buf = new byte[length];
        System.arraycopy(sigBytes, offset, buf, 0, length);
        return engineVerify(buf);
    }

    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        Log.log("T: enter...");
        if (params != null)  {

            // null restores the defaults in the else branch; any spec other than PSS is rejected.
            if (!(params instanceof PSSParameterSpec))   {
                throw new InvalidAlgorithmParameterException("invalid AlgorithmParameterSpec");
            }

            PSSParameterSpec pss = (PSSParameterSpec)params;

            String hashAlgoName = pss.getDigestAlgorithm();
            int hashAlgoMech = 0;
            int hashAlgoMechMGF = 0;

            try {
                // Both hash names must be in selectHashAlgoCXI's table, which here also admits
                // "RMD-160" although no constructor hash maps to it.
                hashAlgoMech = selectHashAlgoCXI( hashAlgoName );
            }catch( Exception ex ) {
                Log.log("E: " + ex.getMessage());
                throw new InvalidAlgorithmParameterException("unsupported digest algorithm: "+hashAlgoName );
            }

        
            AlgorithmParameterSpec mgfparams = pss.getMGFParameters();

            // Only MGF1 together with an MGF1ParameterSpec is accepted.
            if( !(pss.getMGFAlgorithm().equals("MGF1") && (mgfparams instanceof MGF1ParameterSpec))  )   {
                throw new InvalidAlgorithmParameterException("invalid MGF algorithm");
            }

            if( pss.getTrailerField() != 1 )   {
                throw new InvalidAlgorithmParameterException("invalid trailer field value [has to be == 1]");
            }

            String hashAlgoNameMGF = ((MGF1ParameterSpec)mgfparams).getDigestAlgorithm();

            try {
                hashAlgoMechMGF = selectHashAlgoCXI( hashAlgoNameMGF );
            }catch( Exception ex ) {
                Log.log("E: " + ex.getMessage());
                throw new InvalidAlgorithmParameterException("unsupported mgf1 digest algorithm: "+hashAlgoNameMGF );
            }
            
            // PSS padding; parameters: hash mech, MGF1 hash mech, salt length
            mech_pad = 24576;
            // For example, SHA-256 for both hashes with salt 32 stores the ints 64, 64 and 32 at
            // offsets 0, 4 and 8; this applies whatever the key algorithm, and the constructor's
            // mech_hash still goes into the ORed mechanism.
            mech_param = new byte[12];
            CryptoServerUtil.store_int4( hashAlgoMech, mech_param, 0 );
            CryptoServerUtil.store_int4( hashAlgoMechMGF, mech_param, 4 );
            CryptoServerUtil.store_int4( pss.getSaltLength(), mech_param, 8 );
        }
        else {
            // Passing null clears mech_param and sets mech_pad back to the constructor's padding.
            mech_param = null;
            // RSA with a hash gets 16384 and every other case gets 0, matching what the
            // constructor set.
            mech_pad = keyAlgo.equals("RSA") && hashAlgo != CryptoServerProvider.ALGO_NONE ? 16384 : 0;
        }
    }

    /**
     * String-based parameters are accepted and ignored, and engineGetParameter always returns
     * null.
     */
    @Deprecated
    protected void engineSetParameter( String param, Object value )
    {
        Log.log("T: enter...");
    }

    @Deprecated
    protected Object engineGetParameter( String param )
    {
        Log.log("T: enter...");
        return null;
    }

    /**
     * Maps provider hash constants to JCA digest names for the md lookup; constants outside these
     * ten cases throw.
     */
    private static String getHashName( int hashAlgo ) throws NoSuchAlgorithmException {
        String ret;
        switch( hashAlgo ) {
            case CryptoServerProvider.ALGO_SHA1:
                ret = "SHA-1";
                break;
            case CryptoServerProvider.ALGO_SHA224:
                ret = "SHA-224";
                break;
            case CryptoServerProvider.ALGO_SHA256:
                ret = "SHA-256";
                break;
            case CryptoServerProvider.ALGO_SHA384:
                ret = "SHA-384";
                break;
            case CryptoServerProvider.ALGO_SHA512:
                ret = "SHA-512";
                break;
            case CryptoServerProvider.ALGO_SHA3_224:
                ret = "SHA3-224";
                break;
            case CryptoServerProvider.ALGO_SHA3_256:
                ret = "SHA3-256";
                break;
            case CryptoServerProvider.ALGO_SHA3_384:
                ret = "SHA3-384";
                break;
            case CryptoServerProvider.ALGO_SHA3_512:
                ret = "SHA3-512";
                break;
            case CryptoServerProvider.ALGO_MD5:
                ret = "MD5";
                break;
            default:
                throw new NoSuchAlgorithmException();
        }
        return ret;
    }

    /**
     * Maps a digest name to the device hash part; names must match exactly, so "SHA256" or
     * "sha-256" throw.
     */
    private static int selectHashAlgoCXI( String algoName ) throws NoSuchAlgorithmException{
        int ret;
        switch(algoName) {
            case("SHA-1"):
                ret = 16;
                break;
            case("SHA-224"):
                ret = 48;
                break;
            case("SHA-256"):
                ret = 64;
                break;
            case("SHA-384"):
                ret = 96;
                break;
            case("SHA-512"):
                ret = 112;
                break;
            case("SHA3-224"):
                ret = 128;
                break;
            case("SHA3-256"):
                ret = 144;
                break;
            case("SHA3-384"):
                ret = 160;
                break;
            case("SHA3-512"):
                ret = 176;
                break;
            case("RMD-160"):
                ret = 32;
                break;
            case("MD5"):
                ret = 80;
                break;
            default:
            throw new NoSuchAlgorithmException();
        }
        return ret;
    }
        
}
