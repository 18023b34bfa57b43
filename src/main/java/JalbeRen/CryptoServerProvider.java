package JalbeRen;

import BelraTo.CryptoServer;
import BelraTo.CryptoServerCluster;
import BelraTo.CryptoServerConfig;
import BelraTo.CryptoServerException;
import BelraTo.CryptoServerLog;

import NordeVio.CryptoServerCXI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;

/**
 * @brief This is the provider implementation for the HSM.
 */
public final class CryptoServerProvider extends Provider
{
	/** 
	 * @brief Version number
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @brief Provider name
	 */
	private static final String PROVIDERNAME	= "CryptoServer";
	
	/**
	 * @brief Provider date
	 */
	private static final String PROVIDERDATE	= "2017/05/04";

	/**
	 * @brief Provider information
	 */
	private static final String PROVIDERINFO	= "JCA/JCE provider for Examplesoft CryptoServer (" + PROVIDERDATE + ")";
	
	/**
	 * @brief Provider version
	 */
	private static final double PROVIDERVERSION	= Autoversion.getVersionDouble();

	/**
	 * @brief HSM
	 */
	protected CryptoServerCXI cs;
	
	/**
	 * @brief Event handler
	 */
	private EventHandler eventHandler;
	
	/**
	 * @brief Default user
	 */
	protected String defaultUser = "JCE";

	/**
	 * @brief Key group
	 */
	protected String keyGroup = "";

	/**
	 * @brief Key specifier
	 */
	protected int keySpecifier = -1;
	
	/**
	 * @brief External key storage
	 */
	protected boolean keysExternal = false;
	
	/**
	 * @brief Key store path
	 */
	protected String keyStorePath = "";

	/**
	 * @brief Key export
	 */
	protected int export = 0;

	/**
	 * @brief Key usage
	 */
	protected int usage = -1;
	
	/**
	 * @brief Algorithm identifier None
	 */
	protected static final int ALGO_NONE     = 0x00;
	
	/**
	 * @brief Algorithm identifier RSA
	 */
	protected static final int ALGO_RSA      = 0x01;
	
	/**
	 * @brief Algorithm identifier DSA
	 */
	protected static final int ALGO_DSA      = 0x02;

	/**
	 * @brief Algorithm identifier EC
	 */
	protected static final int ALGO_EC       = 0x03;

	/**
	 * @brief Algorithm identifier ECDSA
	 */
	protected static final int ALGO_ECDSA    = 0x04;
	
	/**
	 * @brief Hash algorithm identifier SHA1
	 */
	protected static final int ALGO_SHA1     = 0x0A;
	
	/**
	 * @brief Hash algorithm identifier SHA224
	 */
	protected static final int ALGO_SHA224   = 0x0B;
	
	/**
	 * @brief Hash algorithm identifier SHA256
	 */
	protected static final int ALGO_SHA256   = 0x0C;
	
	/**
	 * @brief Hash algorithm identifier SHA384
	 */
	protected static final int ALGO_SHA384   = 0x0D;
	
	/**
	 * @brief Hash algorithm identifier SHA512
	 */
	protected static final int ALGO_SHA512   = 0x0E;

	/**
	 * @brief Hash algorithm identifier MD5
	 */
	protected static final int ALGO_MD5      = 0x0F;
	
	/**
	 * @brief Hash algorithm identifier SHA3-224
	 */
	protected static final int ALGO_SHA3_224 = 0x10;
	
	/**
	 * @brief Hash algorithm identifier SHA3-256
	 */
	protected static final int ALGO_SHA3_256 = 0x11;
	
	/**
	 * @brief Hash algorithm identifier SHA3-384
	 */
	protected static final int ALGO_SHA3_384 = 0x12;
	
	/**
	 * @brief Hash algorithm identifier SHA3-512
	 */
	protected static final int ALGO_SHA3_512 = 0x13;
	
	/**
	 * @brief Algorithm identifier DES
	 */
	protected static final int ALGO_DES		 = 0x14;
	
	/**
	 * @brief Algorithm identifier AES
	 */
	protected static final int ALGO_AES		 = 0x15;

	/**
	 * @brief Default EC curve
	 */
	protected static final String DEFAULT_EC_CURVE	 = "NIST-P256";
	
	/**
	 * @brief Name of hash provider
	 */
    protected static String PROVIDER_HASH = "SUN"; 
	
    /**
     * @brief Name of random generator provider
     */
    protected static String PROVIDER_RNG  = "SUN";

	/**
	 * @brief Unknown error
	 */
	public static final int E_JCE = 0xB984;

	/**
	 * @brief Key store path missing
	 */
	public static final int E_JCE_MISSING_KEYSTOREPATH = 0xB9840002;    // -1182531582
	

	/**
	 * @brief Makes sure necessary JCE providers (SunJCE or IBMJCE) are loaded
	 */
	private void initProvider() throws CryptoServerException
	{
		// Use the hash and random providers of the available JCE (SunJCE or IBMJCE)
		try
		{
			// Are we using Sun Java Cryptography Extension provider?
			if ( Security.getProvider("SunJCE") != null)
			{
				// A present SunJCE selects "SUN" for hashing and randomness, and this check runs
				// first, so SunJCE wins when both providers are installed.
				PROVIDER_RNG  = "SUN";
				PROVIDER_HASH = "SUN";
				return;
			}
			// Are we using IBM Java Cryptography Extension provider?
			else if ( Security.getProvider("IBMJCE") != null)
			{
				// Only reached when SunJCE is absent; the IBM provider then serves both hashing
				// and randomness.
				PROVIDER_RNG  = "IBMJCE";
				PROVIDER_HASH = "IBMJCE";
				return;
			}
		}
		catch ( Exception e )
		{
			// A lookup failure is logged and then reported as the general "no provider" error
			// below, not rethrown as is.
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}

		// Reached when neither provider is registered or the lookup threw, so construction fails
		// before any HSM connection is opened.
		throw new CryptoServerException(CryptoServer.E_JCSA_JCE_PROV, "No appropriate JCE provider (SunJCE/IBMJCE) found");
	}
	

	/**
	 * @brief Prints some information of this provider to the log
	 */
	private void logProviderInfo() throws CryptoServerException
	{
		// Only the configuration-based constructors call this, because Log is initialised from the
		// config file in processConfig.
		Log.log("I: PROVIDERNAME: " + PROVIDERNAME);
		Log.log("I: PROVIDERINFO: " + PROVIDERINFO);
		Log.log("I: PROVIDERDATE: " + PROVIDERDATE);
		Log.log("I: PROVIDERVERSION: " + PROVIDERVERSION);
	}

	
	/**
	 * @brief Event handler for HSM
	 */
	private class EventHandler implements CryptoServerCluster.EventHandler
	{
		CryptoServerLog log = null;

	
		public EventHandler(CryptoServerLog log)
		{
			this.log = log;
		}

	
		/**
		 * @brief Displays state of HSM
		 */
		public void stateChanged(String deviceName, int device_state)
		{
			// Indexed with the state masked to its low two bits, so any value maps to one of these
			// four entries and never goes out of bounds.
			final String new_states[] = new String[]
			{
				"CLOSED",
				"OPEN",
				"ACTIVE",
				"???"
			};

			// The mask 3 keeps only bits 0 and 1, for example state 6 becomes 2 and is shown as
			// "ACTIVE".
			String message = "I: state of " + deviceName + " changed to: " + new_states[device_state & 3];

			// Without an HSM log the message goes to standard output, so it is never silently
			// dropped.
			if ( log != null )
			{
				log.print("stateChanged", message);
			}
			else
			{
				System.out.println(message);
			}
		}

	
		/**
		 * @brief Displays error message of HSM
		 */
		public void errorOccurred(String deviceName, int error, String command, String message)
		{
			// The code is printed in hex with Integer.toHexString, so negative codes show as their
			// unsigned 32-bit form, for example -1 becomes ffffffff.
			String error_msg = "E: error occurred on " + deviceName + " at " + command + "\n" +
			                   "code: 0x" + Integer.toHexString(error) + "\n" +
			                   "message: " + message;

			if ( log != null )
			{
				log.print("errorOccurred", error_msg);
			}
			else
			{
				System.out.println(error_msg);
			}
		}
	}	
	
	
	/**
	 * @brief Create a CryptoServer provider
	 */
	public CryptoServerProvider() throws IOException, NumberFormatException, CryptoServerException
	{
		// The name, version and info must be passed to super first; initProvider then fails the
		// constructor when no hash and random provider exists.
		super(PROVIDERNAME, PROVIDERVERSION, PROVIDERINFO);
		initProvider();
		
		// The environment variable takes precedence; without it the file "CryptoServer.cfg" in the
		// user's home directory is used.
		String cfgFile = System.getenv("CRYPTOSERVER_JCE_CONFIG");
		
		if ( cfgFile == null )
		{
			cfgFile = System.getProperty("user.home") + "/CryptoServer.cfg";
		}
		
		// A missing file throws FileNotFoundException from the constructor before any service is
		// registered. The file is closed once the config is read.
		try (FileInputStream in = new FileInputStream(cfgFile))
		{
			processConfig(in);
		}

		logProviderInfo();

		// Services are registered last, so a provider that failed configuration never exposes any
		// algorithms.
		registerServices();
	}


	/**
	 * @brief Create a CryptoServer provider
	 * @param server
	 * @param slot
	 */
	public CryptoServerProvider(String server, int slot) throws IOException, NumberFormatException, CryptoServerException
	{
		super(PROVIDERNAME, PROVIDERVERSION, PROVIDERINFO);
		initProvider();

		// This constructor reads no config file, so the key settings keep their field defaults and
		// Log is not initialised here.
		cs = new CryptoServerCXI(server, slot);
		// The session on the HSM is ended when the connection shuts down.
		cs.setEndSessionOnShutdown(true);

		registerServices();
	}

	
	/**
	 * @brief Create a CryptoServer provider
	 * @param servers
	 * @param slot
	 */
	public CryptoServerProvider(String[] servers, int slot) throws IOException, NumberFormatException, CryptoServerException
	{
		super(PROVIDERNAME, PROVIDERVERSION, PROVIDERINFO);
		initProvider();

		cs = new CryptoServerCXI(servers, slot);
		cs.setEndSessionOnShutdown(true);

		// Only the multi-server constructor and processConfig install the event handler; the
		// single-server constructor gets no state or error reporting.
		eventHandler = new EventHandler(CryptoServerCXI.CxiLog);
		cs.setEventHandler(eventHandler);

		registerServices();
	}

	
	/**
	 * @brief Create a CryptoServer provider
	 * @param fileIn
	 */
	public CryptoServerProvider(InputStream fileIn) throws IOException, NumberFormatException, CryptoServerException
	{
		super(PROVIDERNAME, PROVIDERVERSION, PROVIDERINFO);
		initProvider();
		
		// The caller owns the stream; it is handed to the config parser, and this class does not
		// close it.
		processConfig(fileIn);

		logProviderInfo();
		
		registerServices();
	}
	
	
	/**
	 * @brief Create a CryptoServer provider
	 * @param fname file name
	 */
	public CryptoServerProvider(String fname) throws IOException, NumberFormatException, CryptoServerException
	{
		super(PROVIDERNAME, PROVIDERVERSION, PROVIDERINFO);
		initProvider();
		
		// The FileInputStream opened here is closed once the config is read.
		try (FileInputStream in = new FileInputStream(fname))
		{
			processConfig(in);
		}

		logProviderInfo();
		
		registerServices();
	}

	
	/**
	 * @brief Reads configuration
	 */
	private void processConfig(InputStream fileIn) throws IOException, NumberFormatException, CryptoServerException
	{
		CryptoServerConfig config = new CryptoServerConfig(fileIn);

		// Log must be initialised before the HSM object is built, so connection messages use the
		// configured log.
		Log.init(config);

		cs = new CryptoServerCXI(config);

		cs.setEventHandler(new EventHandler(CryptoServerCXI.CxiLog));
		defaultUser = config.getString("DefaultUser", "JCE");
		keyGroup = config.getString("KeyGroup", "");
		keySpecifier = config.getInt("KeySpecifier", -1);
		keysExternal = config.getBoolean("StoreKeysExternal", false);
		// Each missing entry falls back to the same default the field starts with, so an absent
		// setting leaves the value unchanged.
		keyStorePath = config.getString("KeyStorePath", "");

		// External key storage needs a directory; an empty KeyStorePath fails loading with
		// E_JCE_MISSING_KEYSTOREPATH instead of failing later on first key access.
		if ( keysExternal && "".equals(keyStorePath) )
		{
			throw new CryptoServerException(E_JCE_MISSING_KEYSTOREPATH, "Property 'KeyStorePath' is not set in configfile.");
		}
	}
	
	
	/**
	 * @brief Set property of provider
	 */
	public Object setProperty(String key, String value)
	{
		// Known keys are applied to the HSM connection or to the key settings, and every key,
		// known or not, is also stored as an ordinary provider property.
		try
		{
			// When cs is null, as in a Provider created without an HSM connection, these HSM keys
			// throw NullPointerException.
			if ( key.equals("Timeout") )
			{
				cs.setTimeout(Integer.parseInt(value));
			}
			else if ( key.equals("EndSessionOnShutdown") )
			{
				// Any nonzero integer enables the setting and 0 disables it; non-numeric text
				// throws NumberFormatException, which is not caught here.
				cs.setEndSessionOnShutdown(Integer.parseInt(value) != 0);
			}
			else if ( key.equals("KeepSessionAlive") )
			{
				boolean keepAlive = Integer.parseInt(value) != 0;
				cs.setKeepSessionAlive(keepAlive);
			}
			else if ( key.equals("DefaultUser") )
			{
				// An empty name is rejected with CryptoServerException, which is logged below, and
				// the property is still stored.
				setDefaultUserName(value);
			}
			else if ( key.equals("KeyGroup") )
			{
				// A null value resets the key group to its default, the empty string.
				if ( value == null )
					value = "";
				keyGroup = value;
			}
			else if ( key.equals("KeySpecifier") )
			{
				// A null value resets the specifier to its default of -1.
				if ( value == null )
					value = "-1";
				keySpecifier = Integer.parseInt(value);
			}
			else if ( key.equals("Export") )
			{
				// The value "2" is stored as 1; any other value is parsed as given, and a null
				// value throws NullPointerException.
				if ( value.equals("2") )
					export = 1;
				else
					export = Integer.parseInt(value);
			}
			else if ( key.equals("Usage") )
			{
				usage = Integer.parseInt(value);
			}
		}
		catch (IOException e)
		{
			// HSM failures are only logged, so a failed setting is still recorded by
			// super.setProperty even though it did not take effect.
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}
		catch (CryptoServerException e)
		{
			Log.log("E: " + e.getMessage() );
			e.printStackTrace();
		}

		return super.setProperty(key, value);
	}

	
	/**
	 * @brief Get instance of provider
	 */
	public CryptoServerCXI getCryptoServer()
	{
		return cs;
	}


	/**
	 * @brief Passwort Login on HSM without exception catching\n
	 * see \ref NordeVio.CryptoServerCXI.logonPassword(String, byte[])
	 */
	public void loginPassword(String name, byte[] password) throws IOException, CryptoServerException
	{
		cs.logonPassword(name, password);
	}


	/**
	 * @brief Passwort Login on HSM without exception catching\n
	 * see \ref NordeVio.CryptoServerCXI.logonPassword(String, String)
	 */
	public void loginPassword(String name, String password) throws IOException, CryptoServerException
	{
		cs.logonPassword(name, password);
	}
	
	
	/**
	 * @brief Changes the password of the default user on the HSM without exception catching
	 */
	public void changePassword(String oldPassword, String newPassword) throws IOException, CryptoServerException, UnsupportedEncodingException
	{
		// The name is encoded as ISO-8859-15, one byte per character, so the length check below
		// counts characters.
		byte[] name = defaultUser.getBytes("ISO-8859-15");
		byte[] namePassword;

		// Names of up to 8 bytes are zero-padded to a fixed 8-byte field, for example "JCE"
		// becomes 3 name bytes and 5 zero bytes.
		if ( name.length <= 8 )
		{
			namePassword = new byte[8];
			System.arraycopy(name, 0, namePassword, 0, name.length);
		}
		else
		{
			// Longer names are sent with a leading 0x00 byte, and the HSM returns the name field
			// that is used in place of the padded form.
			byte[] nameCmd = new byte[1+name.length];
			nameCmd[0] = 0x00;
			System.arraycopy(name, 0, nameCmd, 1, name.length);
			
			namePassword = cs.exec(0x83, 0x0F, nameCmd);
		}
		
		byte[] newPassBytes = newPassword.getBytes("ISO-8859-15");

		// The command body is the name field followed directly by the new password bytes, for
		// example 8 + 6 = 14 bytes for a 6-character password.
		byte[] newPassCmd = new byte[namePassword.length+newPassBytes.length];
		System.arraycopy(namePassword, 0, newPassCmd, 0, namePassword.length);
		System.arraycopy(newPassBytes, 0, newPassCmd, namePassword.length, newPassBytes.length);
		
		// The old password is not sent in this command.
		cs.exec(0x83, 0x06, newPassCmd);
	}
	
	
	/**
	 * @brief Login on HSM with Signature without exception catching\n
	 * see \ref NordeVio.CryptoServerCXI.logonSign(String, String, String)
	 */
	public void loginSign(String name, String filename, String password) throws IOException, CryptoServerException
	{
		cs.logonSign(name, filename, password);
	}
	
	
	/**
	 * @brief Log off from the HSM without exception catching\n
	 * see \ref NordeVio.CryptoServerCXI.logoff()
	 */
	public void logoff() throws IOException, CryptoServerException
	{
		cs.logoff();
	}

	
	/**
	 * @brief Set default user for logon
	 */
	public void setDefaultUserName(String name) throws IOException, CryptoServerException
	{
		// Only the empty string is rejected; a null name throws NullPointerException here.
		if ( name.length() == 0 )
			throw new CryptoServerException(0xB9810008);
	
		this.defaultUser = name;
	}

	
	/**
	 * @brief Get dumy certificate representing empty certificate
	 */
	public DumyCertificate getDumyCertificate()
	{
		return new DumyCertificate();
	}


	/**
	 * @brief Get dumy certificate representing certificate holding a public key
	 */
	public DumyCertificate getDumyCertificate(PublicKey key)
	{
		return new DumyCertificate(key);
	}


	/**
	 * @brief Get dumy certificate chain
	 */
	public DumyCertificate[] getDumyCertificateChain()
	{
		// The chain always holds exactly one empty certificate.
		DumyCertificate[] chain = new DumyCertificate[1];
		
		chain[0] = new DumyCertificate();
		
		return chain;
	}

	
	/**
	 * Runs at garbage collection, which may be late or never, so callers that need the session
	 * ended should call logoff themselves.
	 */
	protected void finalize()
	{
		try
		{
			if ( cs != null )
			{
				// Logoff comes before close because it needs the open connection; any failure is
				// only logged, and close runs also when logoff throws.
				try {
					cs.logoff();
				} finally {
					cs.close();
				}
			}
		}
		catch ( Exception e )
		{
			Log.log("T: " + e.getMessage() );
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Register all services of the HSM
	 */
	@SuppressWarnings("deprecation")
	private void registerServices()
	{
		// Each registration maps a JCA algorithm name to a signature type and a hash identifier
		// passed to the signature implementation.
		putService(new CryptoServerSignatureService        (this, "SHA1withRSA",      ALGO_RSA, ALGO_SHA1));
		putService(new CryptoServerSignatureService        (this, "SHA224withRSA",    ALGO_RSA, ALGO_SHA224));
		putService(new CryptoServerSignatureService        (this, "SHA256withRSA",    ALGO_RSA, ALGO_SHA256));
		putService(new CryptoServerSignatureService        (this, "SHA384withRSA",    ALGO_RSA, ALGO_SHA384));
		putService(new CryptoServerSignatureService        (this, "SHA512withRSA",    ALGO_RSA, ALGO_SHA512));
		putService(new CryptoServerSignatureService        (this, "SHA3-224withRSA",  ALGO_RSA, ALGO_SHA3_224));
		putService(new CryptoServerSignatureService        (this, "SHA3-256withRSA",  ALGO_RSA, ALGO_SHA3_256));
		putService(new CryptoServerSignatureService        (this, "SHA3-384withRSA",  ALGO_RSA, ALGO_SHA3_384));
		putService(new CryptoServerSignatureService        (this, "SHA3-512withRSA",  ALGO_RSA, ALGO_SHA3_512));
		putService(new CryptoServerSignatureService        (this, "MD5withRSA",       ALGO_RSA, ALGO_MD5));

		putService(new CryptoServerSignatureService        (this, "SHA1withECDSA",    ALGO_ECDSA, ALGO_SHA1));
		putService(new CryptoServerSignatureService        (this, "SHA224withECDSA",  ALGO_ECDSA, ALGO_SHA224));
		putService(new CryptoServerSignatureService        (this, "SHA256withECDSA",  ALGO_ECDSA, ALGO_SHA256));
		putService(new CryptoServerSignatureService        (this, "SHA384withECDSA",  ALGO_ECDSA, ALGO_SHA384));
		putService(new CryptoServerSignatureService        (this, "SHA512withECDSA",  ALGO_ECDSA, ALGO_SHA512));
		putService(new CryptoServerSignatureService        (this, "SHA3-224withECDSA",  ALGO_ECDSA, ALGO_SHA3_224));
		putService(new CryptoServerSignatureService        (this, "SHA3-256withECDSA",  ALGO_ECDSA, ALGO_SHA3_256));
		putService(new CryptoServerSignatureService        (this, "SHA3-384withECDSA",  ALGO_ECDSA, ALGO_SHA3_384));
		putService(new CryptoServerSignatureService        (this, "SHA3-512withECDSA",  ALGO_ECDSA, ALGO_SHA3_512));
		putService(new CryptoServerSignatureService        (this, "MD5withECDSA",     ALGO_ECDSA, ALGO_MD5));
		// ALGO_NONE as the hash means the caller supplies data that is not hashed by this service.
		putService(new CryptoServerSignatureService        (this, "NONEwithECDSA",    ALGO_ECDSA, ALGO_NONE));

		putService(new CryptoServerSignatureService        (this, "SHA1withDSA",      ALGO_DSA, ALGO_SHA1));
		putService(new CryptoServerSignatureService        (this, "NONEwithDSA",      ALGO_DSA, ALGO_NONE));

 		putService(new CryptoServerKeyPairGeneratorService (this, "RSA",              ALGO_RSA));
		putService(new CryptoServerKeyPairGeneratorService (this, "EC",               ALGO_EC));
		putService(new CryptoServerKeyPairGeneratorService (this, "DSA",              ALGO_DSA));

 		putService(new CryptoServerKeyFactoryService       (this, "RSA",              ALGO_RSA));
 		putService(new CryptoServerKeyFactoryService       (this, "DSA",              ALGO_DSA));
 		putService(new CryptoServerKeyFactoryService       (this, "EC",               ALGO_EC));

 		putService(new CryptoServerSecretKeyFactoryService (this, "AES",              ALGO_AES));
		putService(new CryptoServerSecretKeyFactoryService (this, "DES",              ALGO_DES));
		// DESede shares the DES identifier, so the DES and DESede services are told apart only by
		// their algorithm name.
		putService(new CryptoServerSecretKeyFactoryService (this, "DESede",           ALGO_DES));

 		putService(new CryptoServerKeyStoreService         (this));

		// This SHA1PRNG entry receives the ALGO_RSA identifier.
		putService(new CryptoServerSecureRandomService     (this, "SHA1PRNG",         ALGO_RSA));
		putService(new CryptoServerSecureRandomService     (this, "CryptoServer",     ALGO_NONE));

 		putService(new CryptoServerKeyGeneratorService     (this, "DES",              ALGO_DES));
 		putService(new CryptoServerKeyGeneratorService     (this, "DESede",           ALGO_DES));
 		putService(new CryptoServerKeyGeneratorService     (this, "AES",              ALGO_AES));

 		putService(new CryptoServerCipherService           (this, "DES",              ALGO_DES));
 		putService(new CryptoServerCipherService           (this, "DESede",           ALGO_DES));
 		putService(new CryptoServerCipherService           (this, "AES",              ALGO_AES));
 		putService(new CryptoServerCipherService           (this, "RSA",              ALGO_RSA));

 		putService(new CryptoServerMacService              (this, "DES",              ALGO_DES));
 		putService(new CryptoServerMacService              (this, "DESwithPKCS5Padding",   ALGO_DES));
 		putService(new CryptoServerMacService              (this, "AES",              ALGO_AES));
 		putService(new CryptoServerMacService              (this, "AESwithPKCS5Padding",   ALGO_AES));
 		// HMAC services pass ALGO_NONE and are told apart only by algorithm name.
 		putService(new CryptoServerMacService              (this, "HmacMD5",          ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA1",         ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA224",       ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA256",       ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA384",       ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA512",       ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA3-224",     ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA3-256",     ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA3-384",     ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacSHA3-512",     ALGO_NONE));
 		putService(new CryptoServerMacService              (this, "HmacRMD160",       ALGO_NONE));
 
 		putService(new CryptoServerMessageDigestService    (this, "MD5"));

		putService(new CryptoServerMessageDigestService    (this, "SHA-1"));
		putService(new CryptoServerMessageDigestService    (this, "SHA-224"));
		putService(new CryptoServerMessageDigestService    (this, "SHA-256"));
		putService(new CryptoServerMessageDigestService    (this, "SHA-384"));
		putService(new CryptoServerMessageDigestService    (this, "SHA-512"));
		putService(new CryptoServerMessageDigestService    (this, "SHA3-224"));
		putService(new CryptoServerMessageDigestService    (this, "SHA3-256"));
		putService(new CryptoServerMessageDigestService    (this, "SHA3-384"));
		putService(new CryptoServerMessageDigestService    (this, "SHA3-512"));

		putService(new CryptoServerMessageDigestService    (this, "RMD-160"));
	}

	
	/**
	 * @brief Service for signature of message
	 */
	private static class CryptoServerSignatureService extends Service
	{
		private int sigAlgo;
		private int hashAlgo;

		
		CryptoServerSignatureService(Provider provider, String algo, int sigAlgo, int hashAlgo)
		{
			// All signature algorithms share one class name and no aliases or attributes;
			// newInstance builds the object directly instead of loading that class by name.
			super(provider, "Signature", algo, "CryptoServerSignature", null, null);
			
			this.sigAlgo = sigAlgo;
			this.hashAlgo = hashAlgo;
		}

	
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			// Every call returns a new object, so instances do not share state.
			return new CryptoServerSignature(getProvider(), getAlgorithm(), sigAlgo, hashAlgo);
		}
	}
	
	
	/**
	 * @brief Service for generation of key pairs (public and private key)
	 */
	private static class CryptoServerKeyPairGeneratorService extends Service
	{
		private int sigAlgo;
		
		CryptoServerKeyPairGeneratorService(Provider provider, String algo, int sigAlgo)
		{
			super(provider, "KeyPairGenerator", algo, "CryptoServerKeyPairGenerator", null, null);

			this.sigAlgo = sigAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerKeyPairGenerator(getProvider(), getAlgorithm(), sigAlgo);
		}
	}
	

	/**
	 * @brief Service for generation of secret keys
	 */
	private static class CryptoServerKeyGeneratorService extends Service
	{
		private int keyAlgo;
		
		CryptoServerKeyGeneratorService(Provider provider, String algo, int keyAlgo)
		{
			super(provider, "KeyGenerator", algo, "CryptoServerKeyGenerator", null, null);

			this.keyAlgo = keyAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerKeyGenerator(getProvider(), getAlgorithm(), keyAlgo);
		}
	}

	
	/**
	 * @brief Service for encryption and decryption of messages
	 */
	private static class CryptoServerCipherService extends Service
	{
		private int keyAlgo;
		
		CryptoServerCipherService(Provider provider, String algo, int keyAlgo)
		{
			super(provider, "Cipher", algo, "CryptoServerCipher", null, null);
			
			this.keyAlgo = keyAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerCipher(getProvider(), getAlgorithm(), keyAlgo);
		}
	}
	

	/**
	 * @brief Service for message authentication codes
	 */
	private static class CryptoServerMacService extends Service
	{
		private int keyAlgo;
		
		CryptoServerMacService(Provider provider, String algo, int keyAlgo)
		{
			super(provider, "Mac", algo, "CryptoServerMac", null, null);
			
			this.keyAlgo = keyAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerMac(getProvider(), getAlgorithm(), keyAlgo);
		}
	}
	
	
	/**
	 * @brief Service for generation of a message digest
	 */
	private static class CryptoServerMessageDigestService extends Service
	{
		CryptoServerMessageDigestService(Provider provider, String algo)
		{
			super(provider, "MessageDigest", algo, "CryptoServerMessageDigest", null, null);
		}
	
	
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerMessageDigest(getProvider(), getAlgorithm());
		}
	}
	
	
	/**
	 * @brief Service for storing keys in key store and reading keys from key store to get it from HSM to host
	 */
	private static class CryptoServerKeyStoreService extends Service
	{		
		CryptoServerKeyStoreService(Provider provider)
		{
			// Registered once under the type name "CryptoServer", so callers must ask
			// KeyStore.getInstance for "CryptoServer".
			super(provider, "KeyStore", "CryptoServer", "CryptoServerKeyStore", null, null);
		}
	
	
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerKeyStore(getProvider());
		}
	}
	
	
	/**
	 * @brief Service for generating random data
	 */
	private static class CryptoServerSecureRandomService extends Service
	{
		private int algo;
		
		CryptoServerSecureRandomService(Provider provider, String algorithm, int algo)
		{
			super(provider, "SecureRandom", algorithm, "CryptoServerSecureRandom", null, null);
			
			this.algo = algo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerSecureRandom(getProvider(), getAlgorithm(), algo);
		}
	}
	
	
	/**
	 * @brief Service for generating public a private key from key data
	 */
	private static class CryptoServerKeyFactoryService extends Service
	{
		private int keyAlgo;
		
		CryptoServerKeyFactoryService(Provider provider, String algorithm, int keyAlgo)
		{
			super(provider, "KeyFactory", algorithm, "CryptoServerKeyFactory", null, null);
			
			this.keyAlgo = keyAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerKeyFactory(getProvider(), getAlgorithm(), keyAlgo);
		}
	}
	

	/**
	 * @brief Service for generating symmetric key from key data
	 */
	private static class CryptoServerSecretKeyFactoryService extends Service
	{
		private int keyAlgo;
		
		CryptoServerSecretKeyFactoryService(Provider provider, String algorithm, int keyAlgo)
		{
			super(provider, "SecretKeyFactory", algorithm, "CryptoServerSecretKeyFactory", null, null);
			
			this.keyAlgo = keyAlgo;
		}

		
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
		{
			return new CryptoServerSecretKeyFactory(getProvider(), getAlgorithm(), keyAlgo);
		}
	}	
}
