/*
 * Imports raw DES, triple-DES and AES key bytes into the device behind the provider's cs handle,
 * and exports them back as standard key specs. The constructor fixes the algorithm once and
 * rejects anything but DES and AES. engineGenerateSecret then uses that algorithm to pick the
 * accepted spec classes and the key size. Key attributes are read from the provider's export and
 * usage fields at call time, and every failure on either path surfaces as an
 * InvalidKeySpecException whose cause is the original exception.
 */
package JalbeRen;

import NordeVio.CryptoServerCXI;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the service <i>SecretKeyFactory</i> for the Provider <i>JalbeRen</i>.
 * <p>
 * @see java.security.Provider
 * @see JalbeRen.CryptoServerSecretKey
 * @see JalbeRen.CryptoServerProvider
 */
public class CryptoServerSecretKeyFactory extends SecretKeyFactorySpi
{

    /**
     * Shared provider: its cs handle does every import and export, and its export and usage fields
     * shape each new key.
     */
    private final CryptoServerProvider provider;
    /**
     * Provider algorithm constant, checked once in the constructor; it selects the branch in
     * engineGenerateSecret.
     */
    private final int algo;

    CryptoServerSecretKeyFactory(Provider provider, String algostr, int algo) throws NoSuchAlgorithmException
    {
        Log.log("T: enter...");
        // The cast throws ClassCastException for any other Provider type, before the algorithm is
        // checked.
        this.provider = (CryptoServerProvider) provider;
        this.algo = algo;
        // 20: DES, 21: AES
        switch(algo) {
            case CryptoServerProvider.ALGO_DES:
            case CryptoServerProvider.ALGO_AES:
                break;
            default:
                throw new NoSuchAlgorithmException();
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException
    {
        Log.log("T: enter...");
        CryptoServerCXI.Key key;
        CryptoServerCXI.KeyAttributes attr = new CryptoServerCXI.KeyAttributes();

        try {
            // Each key is stamped with the current time, and export and usage are read from the
            // provider on every call rather than cached.
            attr.setGenerationDate(new Date());
            attr.setExport(provider.export);
            attr.setUsage(provider.usage);
            switch(algo) {
                case CryptoServerProvider.ALGO_DES:
                    attr.setAlgo(1);
                    if( keyspec instanceof SecretKeySpec ) {
                        SecretKeySpec sks = (SecretKeySpec) keyspec;
                        // Size is the byte count times 7, so an 8-byte key gives 56 and a 24-byte
                        // key gives 168; the key bytes go to the device unchanged.
                        attr.setSize(sks.getEncoded().length * 7);
                        key = provider.cs.importClearKey( 3, 65536, attr, new CryptoServerCXI.KeyComponents( sks.getEncoded() ) );
                        return new CryptoServerSecretKey(provider, "DES", key);
                    } else if( keyspec instanceof DESKeySpec ) {
                        // DESKeySpec.getKey returns only the first 8 bytes the spec was built
                        // with, so this branch always sizes to 56.
                        DESKeySpec dks = (DESKeySpec) keyspec;
                        attr.setSize(dks.getKey().length * 7);
                        key = provider.cs.importClearKey( 3, 65536, attr, new CryptoServerCXI.KeyComponents( dks.getKey() ) );
                        return new CryptoServerSecretKey(provider, "DES", key);
                    } else if( keyspec instanceof DESedeKeySpec ) {
                        DESedeKeySpec dks = (DESedeKeySpec) keyspec;
                        attr.setSize(dks.getKey().length * 7);
                        key = provider.cs.importClearKey( 3, 65536, attr, new CryptoServerCXI.KeyComponents( dks.getKey() ) );
                        // Triple-DES keys are also labelled "DES", so getAlgorithm does not tell
                        // them apart from single DES.
                        return new CryptoServerSecretKey(provider, "DES", key);
                    }
			
                    // Reached when the spec is none of the three DES classes; the catch below
                    // rewraps it.
                    throw new InvalidKeySpecException("Invalid key class");
                case CryptoServerProvider.ALGO_AES:
                    attr.setAlgo(2);
                    if( keyspec instanceof SecretKeySpec ) {
                        SecretKeySpec sks = (SecretKeySpec) keyspec;
                        // AES size counts 8 bits per byte: a 16-byte key gives 128, and a 32-byte
                        // key gives 256.
                        attr.setSize(8 * sks.getEncoded().length);
                        key = provider.cs.importClearKey( 3, 65536, attr, new CryptoServerCXI.KeyComponents( sks.getEncoded() ) );
                        return new CryptoServerSecretKey(provider, "AES", key);
                    }
			
                    throw new InvalidKeySpecException("Invalid key class");
                default:
                    throw new InvalidKeySpecException();
            }
        }
        catch (Exception ex) {
            // This catch also receives the InvalidKeySpecExceptions thrown above, so callers
            // always get a new exception whose cause is the inner one.
            Log.log("E: " + ex.getMessage());
            InvalidKeySpecException ex2 = new InvalidKeySpecException(ex.toString());
            ex2.initCause(ex);
            throw ex2;
        }
    }

    protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException
    {
        Log.log("T: enter...");
        // Keys from other providers are never translated; every call throws.
        throw new InvalidKeyException();
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class cls) throws InvalidKeySpecException
    {
        Log.log("T: enter...");
        // Only this provider's keys carry a device handle that can be exported.
        if( !(key instanceof CryptoServerSecretKey) ) {
            throw new InvalidKeySpecException("Invalid key object");
        }

        try {
            CryptoServerSecretKey csk = (CryptoServerSecretKey) key;

            // The class is matched by its exact name, so subclasses of these spec classes fall
            // through to the exception at the end.
            if( cls.getName().equals( "javax.crypto.spec.SecretKeySpec" ) ) {
                CryptoServerCXI.KeyAttAndComp aac = provider.cs.exportClearKey( csk.key, 8 );
                return new SecretKeySpec( aac.keyComponents.getList(), csk.getAlgorithm() );
            } else if( cls.getName().equals( "javax.crypto.spec.DESKeySpec" ) ) {
                CryptoServerCXI.KeyAttAndComp aac = provider.cs.exportClearKey( csk.key, 8 );
                // DESKeySpec keeps the first 8 exported bytes; if fewer come back, its constructor
                // fails and the catch wraps that failure.
                return new DESKeySpec( aac.keyComponents.getList() );
            } else if( cls.getName().equals( "javax.crypto.spec.DESedeKeySpec" ) ) {
                byte[] ba = provider.cs.exportClearKey( csk.key, 8 ).keyComponents.getList();
                // Any length other than 16 or 24 leaves the switch and ends at the exception after
                // the catch.
                switch (ba.length) {
                    // For example, a 16-byte key K1‖K2 becomes the 24 bytes K1‖K2‖K1.
                    case 16:
                        // two-key triple DES: append the first key as third key
                        byte[] newba = new byte[24];
                        System.arraycopy( ba, 0, newba, 0, 16 );
                        System.arraycopy( ba, 0, newba, 16, 8 );
                        return new DESedeKeySpec( newba );
                    case 24:
                        return new DESedeKeySpec( ba );
                }
            }
        }
        catch (Exception ex) {
            Log.log("E: " + ex.getMessage());
            InvalidKeySpecException ex2 = new InvalidKeySpecException(ex.toString());
            ex2.initCause(ex);
            throw ex2;
        }
        // Reached for an unsupported spec class or an unsupported triple-DES key length.
        throw new InvalidKeySpecException();
    }
}
