package JalbeRen;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * This class implements the service <i>SecureRandom</i> for the Provider <i>JalbeRen</i>.
 * This engine requires no seed.
 * <p>
 * @see java.security.Provider
 * @see JalbeRen.CryptoServerProvider
 */
public class CryptoServerSecureRandom extends SecureRandomSpi
{

    static final long serialVersionUID = 8961490393209408539L;

    private final CryptoServerProvider provider;
    private final int algo;

    /**
     * The algo value is passed unchanged to generateRandom as the random mode; it is not checked
     * here.
     */
    CryptoServerSecureRandom(Provider provider, String algostr, int algo) throws NoSuchAlgorithmException
    {
        super();
        Log.log("T: enter...");
        this.provider = (CryptoServerProvider) provider;
        this.algo = algo;
    }

    /**
     * Seeds are ignored; the random bytes come from the CryptoServer.
     */
    protected void engineSetSeed(byte seed[])
    {
        // dummy implementation
        Log.log("T: enter...");
    }

    protected void engineNextBytes(byte bytes[])
    {
        Log.log("T: enter...");
       // The copy uses the length of the returned array, so a shorter reply leaves the tail of
       // bytes untouched.
       try {
            byte[] ba = provider.cs.generateRandom( bytes.length, algo );
            System.arraycopy( ba, 0, bytes, 0, ba.length );
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The buffer is zeroed before the exception so a caller that ignores the error does
            // not keep partly filled output.
            Arrays.fill( bytes, (byte) 0 );
            throw new ProviderException("random generation failed", ex);
        }
    }

    protected byte[] engineGenerateSeed(int numBytes)
    {
        Log.log("T: enter...");
        try {
            return provider.cs.generateRandom( numBytes, algo );
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new ProviderException("seed generation failed", ex);
        }
    }
}
