/*
 * Client for a cryptographic device reached either through a local driver object (CryptoServerDCI)
 * or a TCP socket; it frames commands, can authenticate them and protects them with secure
 * messaging. A request sent through exec is built by cmds_cmd, wrapped once per queued
 * authentication by auth_cmd, encrypted by sm_cmd and sent by exec_raw. The answer is unwrapped in
 * reverse order by sm_answ, auth_answ and cmds_answ. The prepareAuthentication methods queue
 * entries in auth_tab, and the next exec consumes them using the challenge stored from an earlier
 * answer. getSessionKeyDH runs a Diffie-Hellman exchange that sets sessionKey, macKey, sessionId
 * and sequenceCounter, which sm_cmd and sm_answ share and advance. Helper threads can end the
 * session at JVM shutdown or poll the authentication state to keep it alive.
 */
package BelraTo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one connection, either pci or the fd/in/out socket trio, plus the session and
 * authentication state tied to it. Methods that reach the device check pci first and fall back to
 * the socket.
 */
public class CryptoServer {
	
	private static final String JCSA_NAME = "Java CSAPI for Utimaco CryptoServer";
	private static final double JCSA_VERSION = Autoversion.getVersionDouble();
	
	/**
	 * trace turns on KeepAliveThread status lines and shortens its poll interval to 30 s. traceX
	 * turns on hex dumps of every frame in exec_raw, sm_cmd and sm_answ.
	 */
	private boolean trace = false, traceX = false;
	private PrintStream traceOut;
	/**
	 * Set by auth_answ when an answer carries a challenge, and cleared by open and by auth_cmd
	 * once the challenge has been used. auth_prep requests a new challenge only while this is
	 * false.
	 */
	private boolean validChallenge = false;
	/**
	 * Challenge bytes and their id from the last 0xaa answer. auth_cmd mixes the bytes into each
	 * signature or HMAC and writes challengeId into byte 14 of each authentication block.
	 */
	private byte[] challenge;
	private byte challengeId;
	private boolean fastGetSessionKey = false;
	/**
	 * A non-null sessionKey means secure messaging is active; while it is null, sm_cmd returns
	 * frames unchanged. macKey keys aes_mac and aes_cmac.
	 */
	private SecretKeySpec sessionKey, macKey;
	/**
	 * Written into bytes 4 and 5 of every 0xec frame, low byte first, and sent to the device by
	 * endSession to close the session.
	 */
	private int sessionId;
	private byte sessionMode;
	/**
	 * 16-byte counter that starts from bytes 2..17 of the key-exchange answer. It serves as the
	 * CBC IV in mode 2 and is encrypted into the IV in mode 3, and it is incremented as a
	 * big-endian number after each protected exchange step.
	 */
	private byte[] sequenceCounter;
	private boolean endSessionOnShutdown = false;
	/**
	 * Registered as a JVM shutdown hook only when endSessionOnShutdown is set at key-exchange
	 * time; endSession removes it again.
	 */
	private ShutdownThread shutdownThread;
	protected boolean keepSessionAlive = false;
	private KeepAliveThread keepAliveThread;
	
	private String device;
	/**
	 * When pci is non-null, fd, in and out stay unused, and the reverse holds for the socket path.
	 */
	private CryptoServerDCI pci;
	private Socket fd;
	/**
	 * The constructors replace this default with 21000 ms or the configured Timeout; endSession
	 * restores this value after its shortened 1 s exchange.
	 */
	private int timeout = 3600000;
	private InputStream in;
	private OutputStream out;

	/**
	 * One pending authentication. user is the 8-byte device-side id, filled lazily by auth_prep.
	 * hash_algo 0 means not yet known. Either key or smc supplies RSA signatures. The MECH_ values
	 * equal the AUTH_MECH_ constants that auth_cmd switches on.
	 */
	public class Auth {
		int mechanism;
		boolean repeat = false;
		String username, pin;
		byte[] user, password;
		byte hash_algo;
		CryptoServerRSAKey key = null;
		CryptoServerSmartcard smc = null;
		public static final int MECH_RSASIGN = 0;
		public static final int MECH_CLRPWD = 1;
		public static final int MECH_SHAPWD = 2;
		public static final int MECH_RSASC = 3;
		public static final int MECH_HMAC = 4;
		public static final int MECH_ECDSA = 5;
	}
	/**
	 * Up to MAX_AUTH entries, with auth_ct counting the used slots. Slots below auth_ct can be
	 * null after a smartcard failure and are skipped; auth_cmd compacts the table after each use.
	 */
	private Auth auth_tab[];
	private int auth_ct;

	private static final int AUTH_MECH_RSA_SIGN		= 0;
	private static final int AUTH_MECH_CLR_PWD		= 1;
	private static final int AUTH_MECH_SHA1_PWD		= 2;
	private static final int AUTH_MECH_RSA_SC		= 3;
	private static final int AUTH_MECH_HMAC_PWD		= 4;
	private static final int AUTH_MECH_ECDSA		= 5;

	/**
	 * Upper bound on the challenge length that auth_answ accepts from the device.
	 */
	private static final int AUTH_MAX_CH_LEN		= 16;
	private static final int AUTH_CH_LEN_ALWAYS_8	= 0;
	private static final int AUTH_CS_DECIDES_CH_LEN	= 1;
	
	/**
	 * Error codes this class raises through CryptoServerException.
	 */
	public static final int E_JCSA			= 0xB980;
	public static final int E_JCSA_TERM		= 0xB9800001;
	public static final int E_JCSA_BLK_LEN	= 0xB9800002;
	public static final int E_JCSA_BAD_ANSW	= 0xB9800003;
	public static final int E_JCSA_BAD_TAG	= 0xB9800004;
	public static final int E_JCSA_AUTH_MAX	= 0xB9800005;
	public static final int E_JCSA_PWD_LEN	= 0xB9800006;
	public static final int E_JCSA_TRANS_NAME	= 0xB9800007;
	public static final int E_JCSA_JCE_ALGO	= 0xB9800008;
	public static final int E_JCSA_GET_CH		= 0xB9800009;
	public static final int E_JCSA_JCE_PROV	= 0xB980000A;
	public static final int E_JCSA_JCE_KEY	= 0xB980000B;
	public static final int E_JCSA_JCE_EXC	= 0xB980000C;
	public static final int E_JCSA_SM_FAIL	= 0xB980000D;
	public static final int E_JCSA_SM_MODE	= 0xB980000E;
	public static final int E_JCSA_SK_DEC		= 0xB980000F;
	public static final int E_JCSA_JNI_ERR	= 0xB9800010;
	public static final int E_JCSA_BAD_PARA	= 0xB9800011;
	public static final int E_JCSA_NO_AUTH	= 0xB9800012;
	public static final int E_JCSA_CHARSET	= 0xB9800013;
	public static final int E_JCSA_DATALEN	= 0xB9800014;
	public static final int E_JCSA_KEY_DECRYPT = 0xB9800015;
	public static final int E_JCSA_IO			= 0xB9800016;
	public static final int E_JCSA_NO_DEV		= 0xB9800017;
	public static final int E_JCSA_AUTH_MECH  = 0xB9800018;
	public static final int E_JCSA_CLUSTER    = 0x0B980002;
	public static final int E_JCSA_CLUSTER_OPEN = 0xB9800021;
	public static final int E_JCSA_CLUSTER_LOGON = 0xB9800022;
	public static final int E_JCSA_CLUSTER_EXEC  = 0xB9800023;
	
	/**
	 * Single-byte charset used to encode user names, PINs and passwords, so String.length() equals
	 * the encoded byte count wherever the code mixes the two.
	 */
	protected static final String CHARSET = "ISO-8859-15";
	
	private static final int MAX_AUTH = 10;
	
	/**
	 * Fallback hash_algo indexed by mechanism number 0..5, used when the device does not report
	 * one. For example, mechanism 4 (HMAC) gives 4, and hmacNames[4] is "HmacSHA256".
	 */
	private static final byte[] DEFAULT_HASH = { 1, 0, 1, 0, 4, 4 };
	/**
	 * Both arrays are indexed by the hash code the device reports; index 0 is a placeholder.
	 * getSessionKeyDH uses hashNames[4], SHA-256.
	 */
	private static final String[] hashNames = { "0", "SHA-1", "RIPEMD-160", "SHA-224", "SHA-256", "MD5", "SHA-384", "SHA-512" };
	private static final String[] hmacNames = { "0", "HmacSHA1", "HmacRIPEMD-160", "HmacSHA224", "HmacSHA256", "HmacMD5", "HmacSHA384", "HmacSHA512" };
	
	/**
	 * 32 bytes, two AES blocks, that mode-2 key derivation encrypts under the session key to
	 * produce a 32-byte MAC key.
	 */
	private static final byte[] KEY_DERIVE_CV = {
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
		(byte) 0xf0, (byte) 0xe0, (byte) 0xd0, (byte) 0xc0, (byte) 0xb0, (byte) 0xa0, (byte) 0x90, (byte) 0x80,
		0x70, 0x60, 0x50, 0x40, 0x30, 0x20, 0x10, 0x00,
		0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f
	};
	
	/**
	 * Hex moduli that getSessionKeyDH selects by key size; the leading 00 bytes keep BigInteger
	 * parsing positive either way.
	 */
	private static final String DH_MOD_512 = "00A614114F0694A7E107AFD46EABCF0E0DC8F24D716FFFCF9523F2BD86A25F9426D0769C87278F5EF22712F70BFD82FA5BFA184E4DE8586A9EA6F011800084ECB7";
	private static final String DH_MOD_1024 = "973D0710CA77DCB2AE30588D01C5B37959278725BF645CD7853275621ED3D5E2D36688DB1D4CF0FCDAAD5368117BB4CD43E1EF87AB4A1D323EF5F49BEAB7E41107CC1AA913697D9D9DFE85C417DDDC52D319BD1DAFEF6DDBE6F26282CFD29A00AC5205BA88991029C18B7D9F20ECEA7D7A0B865CF175E1101A18422EEE232AC7";
	private static final String DH_MOD_2048 = "00E34A531453AB1F9B67CC67DBD8F654D210E1601E6C2662FD9E64A6B3CF9CA385BB44538D97ECACBFE76E4EA6BF41CC42ED60D47766C8AB442CADC3CD7509EAC04A5DF1BF77F710E97006C118DAA3B7E21032FE433ADC2A3F7F3E80C18494AC884F7D81AB5F890A13141E9E5A57EC30644FDAE17088F024711CE147C8AD7E8CA36A4F6EFAFFC8F6731FB8A52F450024580E3AB86D5EE8A6A612AF2A3FBB906F888332933191936A7C20AC197F8B6E175DB4A6AA8A26DD0C10AF7E9423C347FB2F8DAA7773FBD0E1203E90A023EC329EC0AC36842CFC922F6D20C098A239EB08EF0AB0C1C75ED311118F96D2CC8C475E9F4725E27354E7425DAD4372EDF4C5C4C7";
	
	/**
	 * Provider names for SecureRandom, MessageDigest, Mac and Cipher lookups, chosen once by the
	 * static block below.
	 */
	private static String PROVIDER_RNG = "SUN";
	private static String PROVIDER_HASH = "SUN";
	private static String PROVIDER_MAC = "SunJCE";
	private static String PROVIDER_SYM = "SunJCE";
	
	/**
	 * A provider failure is recorded here rather than thrown from the static initializer, so that
	 * each constructor call can report it as a CryptoServerException.
	 */
	private static CryptoServerException providerException = null;
	
	static {
		// SunJCE is preferred and IBMJCE is the second choice. When neither is registered, every
		// construction fails with E_JCSA_JCE_PROV.
		if (Security.getProvider("SunJCE") != null) {
			PROVIDER_RNG = "SUN";
			PROVIDER_HASH = "SUN";
			PROVIDER_MAC = "SunJCE";
			PROVIDER_SYM = "SunJCE";
		}
		else if (Security.getProvider("IBMJCE") != null) {
			PROVIDER_RNG = "IBMJCE";
			PROVIDER_HASH = "IBMJCE";
			PROVIDER_MAC = "IBMJCE";
			PROVIDER_SYM = "IBMJCE";
		}
		else
			providerException = new CryptoServerException(E_JCSA_JCE_PROV,
				"No appropriate JCE provider (SunJCE/IBMJCE) found");
	}
	
	/**
	 * Copies len bytes starting at off into a new array; System.arraycopy throws when the range
	 * exceeds b.
	 */
	private static byte[] cut(byte[] b, int off, int len) {
		byte[] m = new byte[len];
		System.arraycopy(b, off, m, 0, len);
		return m;
	}
	
	/**
	 * Allocates the authentication table and the keep-alive helper without connecting; callers
	 * must open a device before sending commands.
	 */
	protected CryptoServer() throws CryptoServerException {
		
		if (providerException != null)
			throw providerException;
		
		auth_tab = new Auth[MAX_AUTH];
		auth_ct = 0;
		traceOut = System.out;
		keepAliveThread = new KeepAliveThread(this);
		
	}
	
	public static String getName()
	{
		return JCSA_NAME;
	}
	
	public static double getVersion()
	{
		return JCSA_VERSION;
	}
	
	/**
	 * connectTimeout of 0 or less falls back to 30 s inside open. After connecting, the read
	 * timeout becomes 21 s.
	 */
	public CryptoServer(String device, int connectTimeout) throws IOException,
		NumberFormatException, CryptoServerException {
		
		this();
		open(device, connectTimeout);
		setTimeout(21000);
		
	}
	
	public CryptoServer(String device) throws IOException,
		NumberFormatException, CryptoServerException {
		
		this();
		open(device, 0);
		setTimeout(21000);
		
	}
	
	/**
	 * Uses the first "Device" value. ConnectionTimeout and Timeout default to 0 (meaning 30 s) and
	 * 21000 ms, and the two session flags default to false.
	 */
	public CryptoServer(CryptoServerConfig c) throws IOException,
		NumberFormatException, CryptoServerException {
		
		this();
		open(c.getStringValues("Device", null)[0], c.getInt("ConnectionTimeout", 0));
		setTimeout(c.getInt("Timeout", 21000));
		endSessionOnShutdown = c.getBoolean("EndSessionOnShutdown", false);
		keepSessionAlive = c.getBoolean("KeepSessionAlive", false);
		
	}
	
	/**
	 * "PCI:" or a leading "/" selects the local driver. Otherwise an optional "TCP:" prefix is
	 * stripped and "port@host" sets the port, with 288 as the default. For example,
	 * "TCP:1234@host" connects to host on port 1234.
	 */
	public void open(String device, int connectTimeout) throws IOException,
		NumberFormatException, CryptoServerException {
		
		this.device = device;
		// A challenge from an earlier connection must not be reused on this one.
		validChallenge = false;
		
		if (device.startsWith("PCI:") || device.startsWith("/")) {
			pci = new CryptoServerDCI(device);
			return;
		}
		
		if (device.startsWith("TCP:"))
			device = device.substring(4);
		
		int port = 288;
		if (device.indexOf('@') >= 0) {
			String[] s = device.split("@");
			device = s[1];
			port = Integer.parseInt(s[0]);
		}
		
		if (connectTimeout <= 0)
			connectTimeout = 30 * 1000;
		
		fd = new Socket();
		try {
			InetSocketAddress a = new InetSocketAddress(device, port);
			fd.connect(a, connectTimeout);
		}
		catch (IOException ex) {
			// Closes the unconnected socket before rethrowing, so a failed open leaves no
			// half-built socket behind.
			fd.close();
			throw ex;
		}
		
		in = new BufferedInputStream(fd.getInputStream());
		out = fd.getOutputStream();
		
	}
	
	public void open(String device) throws IOException,
		NumberFormatException, CryptoServerException {
		
		open(device, 0);
		
	}
	
	/**
	 * Ends the session and discards queued authentications, ignoring errors, then releases the
	 * transport. After this the instance holds no connection, and open must run again before any
	 * command.
	 */
	public void close() {
		
		try { endSession(); } catch (Exception e) { }
		endAuthentication();
		
		if (pci != null) {
			pci.close();
			pci = null;
		}
		else
			try
			{
				if (!fd.isClosed()) fd.close();
			}
			catch (Exception ex) {}
			finally
			{
				fd = null;
			}
		
	}
	
	public String getDevice() {
		return device;
	}
	
	/**
	 * Applies to whichever transport is active and records the value that endSession restores
	 * after its short 1 s exchange.
	 */
	public void setTimeout(int timeout) throws IOException,
		CryptoServerException {
		if (pci != null)
			pci.setTimeout(timeout);
		else
			fd.setSoTimeout(timeout);
		this.timeout = timeout;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * With tc true, traceX alternates between calls: the first call sets it true and a second call
	 * with true sets it false. With tc false, both flags are cleared.
	 */
	public void setTrace(PrintStream trace_stream, boolean tc) {
		
		traceOut = trace_stream;
		trace = tc;
		
		if (trace == true && trace == traceX)
			traceX = trace == true ? false : true;
		else
			traceX = trace;
		
	}
	
	/**
	 * Drops the session keys first, because the secure-messaging session does not survive a
	 * restart. The RESTART text is sent as a plain frame with command 0 and subcommand 0x7f,
	 * without authentication or encryption.
	 */
	public void restart() throws IOException, CryptoServerException {
		
		boolean sockTimeoutChanged = false;
		int orgTimeout;
		
		sessionKey = macKey = null;
		
		if (pci != null) {
			pci.restart();
			return;
		}
		
		// Raises the read timeout to at least 30 s for the duration of the restart and restores it
		// in finally. For example, 21000 becomes 30000 and then 21000 again.
		if ((orgTimeout = fd.getSoTimeout()) < 30000) {
			fd.setSoTimeout(30000);
			sockTimeoutChanged = true;
		}
		
		try {
			cmds_answ( exec_raw( cmds_cmd( 0, 0x7f, "RESTART".getBytes() ) ) );
		}
		finally {
			if (sockTimeoutChanged)
				fd.setSoTimeout(orgTimeout);
		}
		
	}
	
	/**
	 * Same plain command-0/0x7f frame as restart, without the timeout adjustment; the session keys
	 * are dropped as well.
	 */
	public void reset() throws IOException, CryptoServerException {
		
		sessionKey = macKey = null;
		
		if (pci != null) {
			pci.reset();
			return;
		}
		
		cmds_answ( exec_raw( cmds_cmd( 0, 0x7f, "RESET".getBytes() ) ) );
		
	}
	
	/**
	 * Sends the plain WAITCMDSREADY frame, or delegates to the driver, and returns once the device
	 * answers.
	 */
	public void waitReady() throws IOException, CryptoServerException {
		
		if (pci != null) {
			pci.waitReady();
			return;
		}
		
		cmds_answ( exec_raw( cmds_cmd( 0, 0x7f, "WAITCMDSREADY".getBytes() ) ) );
		
	}
	
	/**
	 * The lock keeps the authentication and secure-messaging steps of one request and its answer
	 * together, because the challenge and sequenceCounter advance with each frame. cmds_answ only
	 * parses the result, so it runs outside the lock.
	 */
	public byte[] exec(int command, int subcommand, byte[] request) throws IOException,
		CryptoServerException {
		
		byte[] a = null, b = null, c = null;
		
		synchronized (this) {
			a = auth_cmd(cmds_cmd(command, subcommand, request), false);
			b = sm_answ(exec_raw(sm_cmd(a)));
			c = auth_answ(b);
		}
		
		return cmds_answ(c);
		
	}// exec()
	
	/**
	 * On the socket path, writes the request and reads framed answers whose bytes 1..3 give the
	 * total length including the 4-byte header. Answers tagged 0xe0 are read and dropped until
	 * another tag arrives.
	 */
	private byte[] exec_raw(byte[] request) throws IOException, CryptoServerException {
		
		if (traceX)
			CryptoServerUtil.xtrace(traceOut, "cmd", request);
		
		if (pci != null) {
			byte answ[] = pci.exec(request);
			if (traceX)
				CryptoServerUtil.xtrace(traceOut, "answ", answ);
			return answ;
		}
		
		out.write(request);
		
		byte[] answ1 = new byte[4], answ2;
		
		// Answer blocks tagged 0xe0 are skipped
		do {
			int r = 4, rc = 0;
			boolean opend = false;
			answ2 = answ1;
			
			while (rc < r) {
				int l = in.read(answ2, rc, r - rc);
				// A read returning 0 or less means the stream ended, reported as E_JCSA_TERM. A
				// socket read timeout surfaces as an IOException from read instead.
				if (l <= 0)
					throw new CryptoServerException(E_JCSA_TERM);
				rc += l;
				// Runs once, when the header is complete: the buffer grows to the declared length
				// and the loop keeps reading into it. For example, header 9a 00 00 0c gives r =
				// 12, so 8 more bytes are read.
				if (opend == false && rc >= 4) {
					r = CryptoServerUtil.load_int3(answ2, 1);
					// A declared length below 4 cannot even hold the header.
					if (r < 4)
						throw new CryptoServerException(E_JCSA_BLK_LEN);
					(answ2 = new byte[r])[0] = answ1[0];
					answ2[1] = answ1[1];
					answ2[2] = answ1[2];
					answ2[3] = answ1[3];
					opend = true;
				}
			} // while (rc < r)
			if (traceX)
				CryptoServerUtil.xtrace(traceOut, "answ", answ2);
		} while ( ( answ2[0] & 0xff ) == 0xe0 ) ;
		
		return answ2;
		
	}// exec_raw()
	
	/**
	 * Command frame layout: tag 0x9c, 3-byte total length, 2-byte command, 1-byte subcommand, a
	 * zero byte, then data. For example, the 7 bytes of "RESTART" give a 15-byte frame.
	 */
	private byte[] cmds_cmd(int command, int subcommand, byte[] data) {
		
		byte[] a = new byte[8 + (data == null ? 0 : data.length)];
		a[0] = (byte) 0x9c; // Tag
		CryptoServerUtil.store_int3(a.length, a, 1);
		CryptoServerUtil.store_int2(command, a, 4);
		a[6] = (byte) subcommand;
		a[7] = 0;
		if (data != null) System.arraycopy(data, 0, a, 8, data.length);
		return a;
		
	}// cmds_cmd()
	
	/**
	 * Tag 0x9e is an error frame: bytes 4..7 hold the device error code and any further bytes a
	 * message. When its declared length is inconsistent, E_JCSA_BAD_ANSW is thrown instead. Tag
	 * 0x9a is success and yields the bytes after the 4-byte header.
	 */
	private byte[] cmds_answ(byte[] data) throws CryptoServerException {
		
		int r;
		byte[] answ;
		
		// An empty input yields an empty result rather than being checked for a tag.
		if (data.length == 0) return new byte[0];
		
		r = CryptoServerUtil.load_int3(data, 1);
		if ( ( data[0] & 0xff ) == 0x9e) {
			int ec = E_JCSA_BAD_ANSW;
			byte msg[] = null;
			if (r <= data.length && r >= 8) {
				ec = CryptoServerUtil.load_int4(data, 4);
				if (r > 8)
					msg = cut(data, 8, r - 8);
			}
			throw new CryptoServerException(ec, msg);
		}
		if ( ( data[0] & 0xff ) != 0x9a)
			throw new CryptoServerException(E_JCSA_BAD_TAG);
		if (r > data.length)
			throw new CryptoServerException(E_JCSA_BAD_ANSW);
		answ = new byte[r - 4];
		System.arraycopy(data, 4, answ, 0, r - 4);
		return answ;
		
	}// cmds_answ()
	
	/**
	 * Wraps cmd in an 0xac frame whose byte 4 = 2 asks the device for a fresh challenge; bytes 6
	 * and 7 stay zero. With a null cmd, the result is a bare 8-byte challenge request.
	 */
	private byte[] auth_ch_cmd(byte[] cmd) {
		
		int i = 8;
		byte[] a;
		
		if (cmd != null) i += cmd.length;
		a = new byte[i];
		a[0] = (byte) 0xac;
		CryptoServerUtil.store_int3(a.length, a, 1);
		a[4] = (byte) 2;
		a[5] = (byte) 1;
		if (cmd != null) System.arraycopy(cmd, 0, a, 8, cmd.length);
		return a;
		
	}// auth_ch_cmd()
	
	/**
	 * Makes sure an entry has an 8-byte user id, a hash algorithm and, when ch is set, a
	 * challenge, sending as few round trips as possible. The name-mapping request and the hash
	 * query are both command 0x83/15 with different leading bytes, and either can carry a
	 * challenge request in the same frame.
	 */
	private void auth_prep(Auth a, boolean ch, boolean queryHash) throws
		IOException, CryptoServerException {
		
		byte[] b = null, c = null;
		
		// A hash code that is already set needs no query.
		if (a.hash_algo != 0) queryHash = false;
		
		// Names of up to 8 encoded bytes become the id directly, zero-padded. Longer names are
		// sent for mapping with a leading zero byte.
		if (a.user == null) {
			byte[] x = a.username.getBytes(CHARSET);
			if (x.length <= 8) {
				a.user = new byte[8];
				System.arraycopy(x, 0, a.user, 0, x.length);
			}
			else {
				b = new byte[1 + x.length];
				System.arraycopy(x, 0, b, 1, x.length);
			}
		}
		
		// Query hash
		if (b == null && queryHash) {
			b = new byte[9];
			b[0] = (byte) 0x48;
			System.arraycopy(a.user, 0, b, 1, 8);
		}
		
		// Map user or query hash
		if (b != null) b = cmds_cmd(0x83, 15, b);
		
		// Request a challenge
		if (ch && validChallenge == false) b = auth_ch_cmd(b);
		
		if (b == null) return;
		
		// auth_answ strips and stores any challenge from the answer before cmds_answ checks the
		// status tag.
		c = cmds_answ( auth_answ( sm_answ( exec_raw( sm_cmd( b ) ) ) ) );
		
		if (a.user == null) {
			// c = user
			if (c.length != 8) throw new CryptoServerException(E_JCSA_TRANS_NAME);
			a.user = c;
		}
		else {
			// c = hashalgo
			if (queryHash == false || c.length != 1) c = null;
			if (c != null)
				a.hash_algo = c[0];
			else
				a.hash_algo = DEFAULT_HASH[a.mechanism];
			queryHash = false;
		}
		
		// Query hash
		if (queryHash == true) {
			b = new byte[9];
			b[0] = (byte) 0x48;
			System.arraycopy(a.user, 0, b, 1, 8);
			
			b = cmds_cmd(0x83, 15, b);
			c = cmds_answ( sm_answ( exec_raw( sm_cmd( b ) ) ) );
			if (c.length != 1) c = null;
			if (c != null)
				a.hash_algo = c[0];
			else
				a.hash_algo = DEFAULT_HASH[a.mechanism];
		}
		
		// A challenge must have been received
		if (ch && validChallenge == false) {
			throw new CryptoServerException(E_JCSA_GET_CH);
		}// if (ch && validChallenge == false)
		
	}// auth_prep()
	
	/**
	 * Wraps cmd once per queued entry, each new layer around the previous result. A layer has tag
	 * 0xac, 3-byte length, byte 4 = 1, the user id at 5, an SM flag at 13, the challenge id at 14,
	 * a 2-byte proof length at 15, the proof at 17, zero padding to a 4-byte boundary, then the
	 * inner command.
	 */
	private byte[] auth_cmd(byte[] cmd, boolean sm) throws IOException, CryptoServerException {
		
		// With nothing queued, the command goes out unwrapped and without a challenge request.
		if (auth_ct == 0) return cmd;
		
		byte[] b = null;
		
		if (cmd == null) cmd = new byte[0];
		
		try {
			
			for (int i = 0; i < auth_ct; i++)
				if (auth_tab[i] == null)
					continue;
				else
				{
					Auth a = auth_tab[i];
					byte sig[];
					
					switch (a.mechanism) {
						
						case AUTH_MECH_RSA_SIGN:
							auth_prep(a, true, true);
							
							if (a.smc != null) {
								try
								{
									a.smc.logon(a.username, a.pin);
									sig = a.smc.sign(a.hash_algo, cmd, challenge);
								} catch (CryptoServerException cse) {
									// A smartcard that fails is closed and its slot cleared, so
									// the compaction below skips it.
									auth_end(auth_tab[i]);
									auth_tab[i] = null;
									throw cse;
								}
							} else
								sig = a.key.sign(a.hash_algo, cmd, challenge);
							
							// Pads the header and proof to a multiple of 4. For example, a
							// 256-byte signature gives 273, so lenPad = 3 and the inner command
							// starts at offset 276.
							int sigLen = sig.length;
							int len = 17 + sigLen;
							int lenPad = 4 - (len % 4);
							if (lenPad == 4) lenPad = 0;
							len += lenPad;
							b = new byte[len + cmd.length];
							CryptoServerUtil.store_int2(sigLen, b, 15);
							System.arraycopy(sig, 0, b, 17, sigLen);
							System.arraycopy(cmd, 0, b, 17 + sigLen + lenPad, cmd.length);
							break;
							
						case AUTH_MECH_RSA_SC:
							auth_prep(a, false, false);
							if (a.pin == null) {
								// Without a PIN, the block is a bare 20-byte header with proof
								// length 0, and the command follows at offset 20.
								b = new byte[20 + cmd.length];
								System.arraycopy(cmd, 0, b, 20, cmd.length);
							} else {
								// The PIN text is the proof. For example, a 6-character PIN gives
								// 23, padded by 1 to 24.
								len = 17 + a.pin.length();
								lenPad = 4 - (len % 4);
								if (lenPad == 4) lenPad = 0;
								len += lenPad;
								b = new byte[len + cmd.length];
								CryptoServerUtil.store_int2(a.pin.length(), b, 15);
								System.arraycopy(a.pin.getBytes("ISO-8859-15"), 0, b, 17, a.pin.length());
								System.arraycopy(cmd, 0, b, 17 + lenPad + a.pin.length(), cmd.length);
							}
							break;
							
						case AUTH_MECH_HMAC_PWD:
							auth_prep(a, true, true);
							// The HMAC covers the inner command followed by the challenge, keyed
							// with the password bytes. The 3 extra bytes put the command at 20 +
							// sigLen; for HmacSHA256 that is 52, already a multiple of 4.
							Mac mac = Mac.getInstance(hmacNames[a.hash_algo], PROVIDER_MAC);
							sigLen = mac.getMacLength();
							lenPad = 0;
							len = 17 + sigLen + lenPad;
							b = new byte[len + cmd.length + 3];
							CryptoServerUtil.store_int2(sigLen, b, 15);
							SecretKeySpec passwdKey = new SecretKeySpec(a.password, "Hmac");
							mac.init(passwdKey);
							mac.update(cmd);
							mac.update(challenge);
							byte[] hmac = mac.doFinal();
							System.arraycopy(hmac, 0, b, 17, sigLen);
							System.arraycopy(cmd, 0, b, 20 + sigLen, cmd.length);
							break;
							
						default:
							throw new CryptoServerException(E_JCSA_AUTH_MECH);
					}
					
					// The header fields are written into the leading bytes of the new block, which
					// stay zero until this point.
					cmd = b;
					cmd[0] = (byte) 0xac; // Start tag
					CryptoServerUtil.store_int3(cmd.length, cmd, 1);
					cmd[4] = 1;
					System.arraycopy(a.user, 0, cmd, 5, 8); // 8 byte user id
					// exec passes sm = false, so byte 13 stays 0 on that path.
					if (sm) cmd[13] = 1;
					cmd[14] = challengeId;
				} // if (auth_tab[i] != null)
				
		}// try
		
		catch (java.security.NoSuchAlgorithmException e) {
			throw new CryptoServerException(E_JCSA_JCE_ALGO);
		}
		
		catch (java.security.NoSuchProviderException e) {
			throw new CryptoServerException(E_JCSA_JCE_PROV);
		}
		
		catch (java.security.InvalidKeyException e) {
			throw new CryptoServerException(E_JCSA_JCE_KEY);
		}
		
		// Mechs prepared
		validChallenge = false;
		
		int k = 0;
		
		// Ends entries not marked repeat and moves kept ones to the front. For example, [A kept,
		// B, C kept] becomes [A, C] with auth_ct = 2, and B's smartcard is closed.
		for (int i = 0; i < auth_ct; i++) {
			if (auth_tab[i] != null)
				if (auth_tab[i].repeat == true) {
					if (k != i) {
						auth_tab[k] = auth_tab[i];
						auth_tab[i] = null;
					}
					k++;
				}
				else {
					auth_end(auth_tab[i]);
					auth_tab[i] = null;
				}
		}// for (int i = 0, k = 0; i < auth_ct; i++)
		
		auth_ct = k;
		
		// The outer challenge request makes the answer to this command bring the challenge for the
		// next one.
		return auth_ch_cmd(cmd);
		
	}// auth_cmd()
	
	/**
	 * Input that is null, shorter than 4 bytes or not tagged 0xaa passes through unchanged.
	 * Otherwise byte 4 must be 2, byte 5 is the challenge id and byte 6 the challenge length (0
	 * means 8, at most 16). The challenge starts at 8 and the remainder is returned. For example,
	 * byte 6 = 0 puts the challenge at 8..15 and the inner frame at 16.
	 */
	private byte[] auth_answ(byte[] data) throws CryptoServerException {
		
		int r;
		
		if (data == null || data.length < 4) return data;
		
		if ( ( data[0] & 0xff ) != 0xaa) return data;
		
		r = CryptoServerUtil.load_int3(data, 1);
		if (r > data.length || r < 8 || data[4] != 2)
			throw new CryptoServerException(E_JCSA_BAD_ANSW);
		
		challengeId = data[5];
		
		int chLen = data[6];
		if (chLen == 0) chLen = 8;
		if (r < chLen + 8 || chLen > AUTH_MAX_CH_LEN)
			throw new CryptoServerException(E_JCSA_BAD_ANSW);
		
		challenge = new byte[chLen];
		System.arraycopy(data, 8, challenge, 0, chLen);
		validChallenge = true;
		
		byte[] bytes = new byte[r - (8 + chLen)];
		System.arraycopy(data, 8 + chLen, bytes, 0, r - (8 + chLen));
		return bytes;
		
	}// auth_answ()
	
	/**
	 * Only smartcard-backed entries hold something that needs closing.
	 */
	private void auth_end(Auth a) {
		if (a != null)
			if (a.smc != null) {
				a.smc.close();
				a.smc = null;
			}
	}// auth_end()
	
	/**
	 * Writes an 8-byte user id into b at off. Short names are zero-padded locally, and longer ones
	 * are mapped by the device, keeping only the first 8 bytes of its reply.
	 */
	private void mapUser(String name, byte[] b, int off) throws IOException, CryptoServerException {
		
		byte[] a, cs;
		
		a = name.getBytes(CHARSET);
		
		if (a.length <= 8) {
			Arrays.fill(b, off, off + 8, (byte) 0);
			System.arraycopy(a, 0, b, off, a.length);
			return;
		}
		
		cs = new byte[1 + a.length];
		System.arraycopy(a, 0, cs, 1, a.length);
		
		cs = cmds_answ( sm_answ( exec_raw( sm_cmd( cmds_cmd( 0x83, 15, cs ) ) ) ) );
		
		if (cs.length < 8)
			throw new CryptoServerException(E_JCSA_TRANS_NAME);
		
		System.arraycopy(cs, 0, b, off, 8);
		
	}// mapUser()
	
	/**
	 * Sends selector 0x70 followed by the name, zero-padded to at least 8 bytes (for example
	 * "ADMIN" gives 9 request bytes), and reads the mechanism number from byte 4 of a reply of at
	 * least 6 bytes.
	 */
	private int getUserMech(String user) throws IOException, CryptoServerException {
		
		byte[] a, b;
		
		a = user.getBytes(CHARSET);
		
		int l = user.length();
		if (l < 8) l = 8;
		
		b = new byte[1 + l];
		Arrays.fill(b, (byte) 0);
		b[0] = (byte) 0x70;
		System.arraycopy(a, 0, b, 1, a.length);
		
		a = cmds_answ( sm_answ( exec_raw( sm_cmd( cmds_cmd( 0x83, 15, b ) ) ) ) );
		
		if (a.length < 6)
			throw new CryptoServerException(E_JCSA_BAD_ANSW);
		
		return a[4];
		
	}// getUserMech()
	
	// CMAC (RFC 4493)
	
	private void leftShiftBitsOfAesBlock(byte[] aes_block) throws java.security.GeneralSecurityException {
		
		for (byte n = 0; n < 15; n++ ) {
			aes_block[n] <<= 1;
			aes_block[n] |= (aes_block[n + 1] & 0xff) >>> 7;  
		}
		aes_block[15] <<= 1;
		
	}// leftShiftBitsOfAesBlock
	
	/**
	 * RFC 4493 CMAC under macKey. The subkey K1 is AES(0) shifted left, XORed with 0x87 when its
	 * top bit was set. A complete final block is XORed with K1. A partial one gets 0x80 and zeros,
	 * then is XORed with K2, which is K1 shifted the same way again. The last CBC block is the
	 * tag.
	 */
	private byte[] aes_cmac(byte[] data) throws java.security.GeneralSecurityException {
		
		/* dl: number of data bytes (input data length) */
		/* i: counter */
		
		int dl, fullBlocks, i;
		byte[] block, iv, subkey;
		
		block = new byte[16];
		iv = new byte[16];
		
		Cipher c = Cipher.getInstance("AES/ECB/NOPADDING", PROVIDER_SYM);
		c.init(Cipher.ENCRYPT_MODE, macKey);
		
		// Step 1
		
		subkey = c.doFinal(iv);
		
		if ((subkey[0] & 0x80) != 0) {
			leftShiftBitsOfAesBlock(subkey);
			subkey[15] ^= (byte) 0x87;
		}
		else {
			leftShiftBitsOfAesBlock(subkey);
		}
		
		// Step 2
		
		c = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
		c.init(Cipher.ENCRYPT_MODE, macKey, new IvParameterSpec(iv));
		
		dl = data.length;
		
		// Data that ends on a block boundary: every block except the last goes through CBC, and
		// the last one is XORed with K1.
		if (dl % 16 == 0) {
			
			if ( dl > 0 )
			  c.update(data, 0, dl - 16);
			
			System.arraycopy(data, data.length - 16, block, 0, 16);
			
			for (i = 0; i < 16; i++)
				block[i] = (byte) (subkey[i] ^ block[i]);
			
			return c.doFinal(block);
			
		}
		
		// Length rounded down to whole blocks. For example, 20 bytes give 16, and the last 4 bytes
		// plus 0x80 and 11 zeros form the final block.
		fullBlocks = dl - (dl % 16);
		
		c.update(data, 0, fullBlocks);
		
		System.arraycopy(data, fullBlocks, block, 0, dl - fullBlocks);
		block[dl - fullBlocks] = (byte) 0x80;
		
		if ((subkey[0] & 0x80) != 0) {
			leftShiftBitsOfAesBlock(subkey);
			subkey[15] ^= (byte) 0x87; // Rb = 10000111
		}
		else {
			leftShiftBitsOfAesBlock(subkey);
		}
		
		for (i = 0; i < 16; i++)
			block[i] = (byte) (subkey[i] ^ block[i]);
		
		return c.doFinal(block);
		
	}// aes_cmac()
	
	/**
	 * Plain CBC-MAC under macKey with the caller's IV, zero-padding any partial final block
	 * without a marker. For example, 5 bytes become one block of 5 data bytes and 11 zeros, and
	 * empty data becomes one all-zero block.
	 */
	private byte[] aes_mac(byte[] data, byte[] iv) throws java.security.GeneralSecurityException {
		
		Cipher c = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
		c.init(Cipher.ENCRYPT_MODE, macKey, new IvParameterSpec(iv));
		
		int fullBlocks = data.length - (data.length % 16);
		
		if (data.length % 16 == 0 && fullBlocks > 0) {
			c.update(data, 0, fullBlocks - 16);
			return c.doFinal(data, fullBlocks - 16, 16);
		}
		
		c.update(data, 0, fullBlocks);
		byte[] last = new byte[16];
		if ((data.length % 16) != 0)
			System.arraycopy(data, fullBlocks, last, 0, data.length % 16);
		return c.doFinal(last);
		
	}// aes_mac()
	
	// END CMAC
	
	private byte[] sm_cmd(byte[] clear) throws CryptoServerException {
		
		byte[] a = null;
		int cryptLen = 0;
		int len = 0;
		int padLen = 0;
		int fillLen = 0;
		
		if (sessionKey == null) return clear;
		if (traceX)
			CryptoServerUtil.xtrace(traceOut, "clear cmd", clear);
		
		try {
			
			// Calc length
			switch (sessionMode) {
				case 2: // SM_AES
					// header:8 fill:16-pad mac:16 pad data
					padLen = 16 - (clear.length % 16);
					if (padLen == 16) padLen = 0;
					fillLen = 16 - padLen;
					cryptLen = 16 + padLen + clear.length;
					len = 8 + fillLen + cryptLen;
					break;
				case 3: // SM_STG_AES
					// header:8 data+pad mac:16
					padLen = 16 - (clear.length % 16);
					// For example, 20 clear bytes give padLen 12, so 32 encrypted bytes plus a
					// 16-byte CMAC, 56 bytes in all.
					len = 8 + padLen + 16 + clear.length;
					break;
				default:
					throw new CryptoServerException(E_JCSA_SM_MODE);
			}
			a = new byte[len];
			
			a[0] = (byte) 0xec;
			CryptoServerUtil.store_int3(len, a, 1);
			a[4] = (byte) sessionId;
			a[5] = (byte) (sessionId >>> 8);
			a[6] = (byte) sessionMode;
			a[7] = 0;
			
			switch (sessionMode) {
					
				case 2: // SM_AES
					
					// Build MAC
					
					byte[] mac = aes_mac(clear, sequenceCounter);
					
					// Build cleartext
					
					byte[] aesclear = new byte[padLen + 16 + clear.length];
					System.arraycopy(mac, 0, aesclear, 0, 16);
					System.arraycopy(clear, 0, aesclear, 16 + padLen, clear.length);
					
					// Encrypt data
					
					Cipher t = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
					// The zero fill bytes between the header and the ciphertext stay unencrypted.
					t.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(sequenceCounter));
					t.doFinal(aesclear, 0, aesclear.length, a, 8 + fillLen);
					
					break;
					
				case 3: // SM_STG_AES
					
					padLen = 16 - (clear.length % 16);
					aesclear = new byte[clear.length + padLen];
					System.arraycopy(clear, 0, aesclear, 0, clear.length);
					// The 0x80 marker ends the data; sm_answ strips trailing zeros back to this
					// marker on answers.
					aesclear[clear.length] = (byte) 0x80;
					
					Cipher c = Cipher.getInstance("AES/ECB/NOPADDING", PROVIDER_SYM);
					c.init(Cipher.ENCRYPT_MODE, sessionKey);
					// The IV is the counter encrypted in ECB mode, so every frame in the session
					// uses a different IV.
					byte[] iv = c.doFinal(sequenceCounter, 0, sequenceCounter.length);
					
					c = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
					c.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
					c.doFinal(aesclear, 0, aesclear.length, a, 8);
					
					byte[] header = new byte[8 + aesclear.length];
					System.arraycopy(a, 0, header, 0, header.length);
					byte[] headerMac = aes_cmac(header);
					
					System.arraycopy(headerMac, 0, a, 8 + aesclear.length, headerMac.length);
					
					// Big-endian increment with carry, for example ..00 ff becomes ..01 00. In
					// mode 3 the counter advances once for the command here and again in sm_answ.
					for (int i = 15; i >= 0; i--)
						if (++sequenceCounter[i] == 0) continue;
						else break;
					
					break;
					
				default:
					throw new CryptoServerException(E_JCSA_SM_MODE);
			}
			
			return a;
			
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CryptoServerException(E_JCSA_JCE_ALGO);
		} catch (java.security.NoSuchProviderException e) {
			throw new CryptoServerException(E_JCSA_JCE_PROV);
		} catch (java.security.GeneralSecurityException e) {
			throw new CryptoServerException(E_JCSA_JCE_EXC);
		}
		
	} // sm_cmd()
	
	/**
	 * Frames not tagged 0xea pass through, including plain answers to unwrapped commands. Bytes
	 * beyond the declared length are cut off. The counter is incremented only after an answer has
	 * been verified and decrypted.
	 */
	private byte[] sm_answ(byte[] crypt) throws CryptoServerException {
		
		byte[] a = null;
		int len;
		
		if (crypt.length == 0 || crypt[0] != (byte) 0xea) // Check 0xea
			return crypt;
		
		if (sessionKey == null)
			throw new CryptoServerException(E_JCSA_SM_FAIL, "No session key");
		
		len = CryptoServerUtil.load_int3(crypt, 1);
		
		if (len > crypt.length)
			throw new CryptoServerException(E_JCSA_BAD_ANSW);
		else if (len < crypt.length)
			crypt = cut(crypt, 0, len);
		
		try {
			
			switch (sessionMode) {
				
				case 2: // SM_AES
					if (crypt.length < 32)
						throw new CryptoServerException(E_JCSA_SM_FAIL, "Invalid data length (AES): " + crypt.length);
					// For example, a 60-byte frame gives (60 - 8) % 16 = 4, so padLen 12 and
					// fillLen 4. The 48 decrypted bytes split into a 16-byte MAC, 12 pad bytes and
					// 20 data bytes.
					int padLen = 16 - ((crypt.length - 8) % 16);
					if (padLen == 16) padLen = 0;
					int fillLen = 16 - padLen;
					Cipher c = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
					c.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(sequenceCounter));
					byte[] b = c.doFinal(crypt, 8 + fillLen, crypt.length - 8 - fillLen);
					a = new byte[b.length - 16 - padLen];
					System.arraycopy(b, 16 + padLen, a, 0, a.length);
					byte[] mac = aes_mac(a, sequenceCounter);
					byte[] answMac = cut(b, 0, 16);
					// The MAC is recomputed over the recovered data with the same counter IV and
					// must match byte for byte.
					if (!Arrays.equals(answMac, mac))
						throw new CryptoServerException(E_JCSA_SM_FAIL, "Mac compare failed (AES)");
					break;
					
				case 3: // SM_STG_AES
					// header:8 data mac:16
					if (crypt.length < 32)
						throw new CryptoServerException(E_JCSA_SM_FAIL, "Invalid data length (AES): " + crypt.length);
					
					// In mode 3 the CMAC is checked before anything is decrypted.
					byte[] header = new byte[crypt.length - 16];
					System.arraycopy(crypt, 0, header, 0, crypt.length - 16);
					
					mac = aes_cmac(header);
					
					answMac = cut(crypt, crypt.length - 16, 16);
					
					if (!Arrays.equals(answMac, mac))
						throw new CryptoServerException(E_JCSA_SM_FAIL, "Mac compare failed (CMAC)");
					
					Cipher t = Cipher.getInstance("AES/ECB/NOPADDING", PROVIDER_SYM);
					t.init(Cipher.ENCRYPT_MODE, sessionKey);
					byte[] iv = t.doFinal(sequenceCounter);
					
					t = Cipher.getInstance("AES/CBC/NOPADDING", PROVIDER_SYM);
					t.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
					b = t.doFinal(cut(header, 8, header.length - 8));
					
					// Scans back over zero bytes to the 0x80 marker, then turns k into the count
					// of bytes from the marker to the end. For example, ...41 80 00 00 drops 3
					// bytes.
					int k = b.length - 1;
					
					while (b[k] == 0) k--; // Remove paddings
					k = b.length - k;
					
					a = cut(b, 0, b.length - k);
					
					break;
					
				default:
					throw new CryptoServerException(E_JCSA_SM_MODE);
			}
			
			for (int i = 15; i >= 0; i--)
				if (++sequenceCounter[i] == 0)
					continue;
				else
					break;
			
			if (traceX)
				CryptoServerUtil.xtrace(traceOut, "clear answ", a);
			
			return a;
			
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CryptoServerException(E_JCSA_JCE_ALGO);
		} catch (java.security.NoSuchProviderException e) {
			throw new CryptoServerException(E_JCSA_JCE_PROV);
		} catch (java.security.GeneralSecurityException e) {
			throw new CryptoServerException(E_JCSA_JCE_EXC);
		}
		
	} // sm_answ()
	
	/**
	 * Sends plain command 0x83/10 with no data and picks the highest listed mode, preferring 3,
	 * then 2, then 1. That one error code from the device also selects mode 1. getSessionKeyDH
	 * derives keys only for modes 2 and 3, so any other mode ends in E_JCSA_SM_MODE there.
	 */
	private byte querySMMode() throws IOException,
		CryptoServerException {
		
		try {
			byte[] crypt = cmds_answ( exec_raw( cmds_cmd( 0x83, 10, null ) ) );
			for (int i = 0; i < crypt.length; i++)
				if (crypt[i] == 0x03)
					return 0x03; // SM_STG_AES
			for (int i = 0; i < crypt.length; i++)
				if (crypt[i] == 0x02)
					return 0x02; // SM_AES
			for (int i = 0; i < crypt.length; i++)
				if (crypt[i] == 0x01)
					return 0x01; // SM_CARLOS
		} catch (CryptoServerException cse) {
			if (cse.ErrorCode == 0xB0830008)
				return 0x01; // SM_CARLOS
			throw cse;
		}
		throw new CryptoServerException(E_JCSA_SM_MODE);
		
	} // querySMMode()
	
	/**
	 * Asks the device which mechanism the user has and accepts only HMAC. The queued entry then
	 * authenticates the 2048-bit key-exchange command itself.
	 */
	public void logonPassword(String userId, byte[] password) throws IOException, CryptoServerException {
		
		int m = getUserMech(userId);
		
		switch (m) {
			case AUTH_MECH_HMAC_PWD:
				prepareAuthenticationHMAC(userId, password);
				getSessionKeyDH(2048);
				break;
			default:
				throw new CryptoServerException(E_JCSA_AUTH_MECH, "Invalid password authentication method: " + m);
		}
		
	}
	
	public void logonPassword(String userId, String password) throws IOException, CryptoServerException {
		
		logonPassword(userId, password.getBytes(CHARSET));
		
	}
	
	/**
	 * RSA-sign users authenticate with a key file or, for a name starting with ":", a smartcard;
	 * RSA-SC users authenticate with a PIN only. The following key exchange carries the queued
	 * authentication and clears the queue.
	 */
	public void logonSign(String userId, String keyFileName, String keyFilePin) throws IOException, CryptoServerException {
		
		int m = getUserMech(userId);
		
		switch (m) {
			
			case AUTH_MECH_RSA_SIGN:
				prepareAuthenticationRSASign(userId,keyFileName,keyFilePin);
				break;
				
			case AUTH_MECH_RSA_SC:
				prepareAuthenticationRSASC(userId,keyFilePin);
				break;
				
			default:
				throw new CryptoServerException(E_JCSA_AUTH_MECH, "Invalid authentication method: " + m);
				
		}// switch m
		getSessionKeyDH(2048);
		
	}// logonSign()
	
	/**
	 * Logging off means ending the secure-messaging session; queued authentications are left
	 * untouched.
	 */
	public void logoff() throws IOException, CryptoServerException {
		
		endSession();
		
	}/*logoff()*/
	
	public int getAuthState() throws IOException, CryptoServerException {
		
		// The first 4 bytes of the answer to 0x83/7, sent through exec and so authenticated and
		// encrypted. KeepAliveThread stops on 0.
		return CryptoServerUtil.load_int4( exec( 0x83, 7, null ), 0 );
		
	}/* getAuthState() */
	
	/**
	 * The password array is stored as given. The user id and hash algorithm are resolved later by
	 * auth_prep on the next exec.
	 */
	public void prepareAuthenticationHMAC(String user, byte[] pw) throws CryptoServerException {
		
		if (auth_ct >= MAX_AUTH)
			throw new CryptoServerException(E_JCSA_AUTH_MAX);
		else if (pw.length == 0)
			throw new CryptoServerException(E_JCSA_PWD_LEN);
		
		Auth a = new Auth();
		a.mechanism = Auth.MECH_HMAC;
		a.username = user;
		a.password = pw;
		
		auth_tab[auth_ct++] = a;
		
	}/* prepareAuthenticationHMAC() */
	
	/**
	 * Same as the byte-array form, with the password encoded in CHARSET.
	 */
	public void prepareAuthenticationHMAC(String user, String pw) throws CryptoServerException {
		
		if (auth_ct >= MAX_AUTH)
			throw new CryptoServerException(E_JCSA_AUTH_MAX);
		else if (pw.length() == 0)
			throw new CryptoServerException(E_JCSA_PWD_LEN);
		
		Auth a = new Auth();
		a.mechanism = Auth.MECH_HMAC;
		a.username = user;
		
		try {
			a.password = pw.getBytes(CHARSET);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new CryptoServerException(E_JCSA_CHARSET);
		}
		
		auth_tab[auth_ct++] = a;
		
	}
	
	/**
	 * A key file name starting with ":" selects a smartcard that logs on with the PIN at signing
	 * time. Any other name loads the RSA key file here, using the PIN.
	 */
	public void prepareAuthenticationRSASign(String user, String keyFileName, String keyFilePin) throws IOException, CryptoServerException {
		
		if (auth_ct >= MAX_AUTH)
			throw new CryptoServerException(E_JCSA_AUTH_MAX);
		
		Auth a = new Auth();
		a.mechanism = Auth.MECH_RSASIGN;
		a.username = user;
		
		if (keyFileName.startsWith(":")) {
			a.pin = keyFilePin;
			a.smc = new CryptoServerSmartcard(keyFileName);
			a.key = null;
		}
		else {
			a.key = new CryptoServerRSAKey(keyFileName, keyFilePin);
			a.smc = null;
		}
		
		auth_tab[auth_ct++] = a;
		
	}/*prepareAuthenticationRSASign()*/
	
	/**
	 * The PIN is later sent as the proof field of the authentication block; a null PIN sends an
	 * empty proof.
	 */
	public void prepareAuthenticationRSASC(String user, String pin) throws IOException, CryptoServerException {
		
		if (auth_ct >= MAX_AUTH)
			throw new CryptoServerException(E_JCSA_AUTH_MAX);
		
		Auth a = new Auth();
		a.mechanism = Auth.MECH_RSASC;
		a.username = user;
		a.pin = pin;
		
		auth_tab[auth_ct++] = a;
		
	} // prepareAuthenticationRSASC()
	
	/**
	 * Affects only the most recently queued entry. A kept entry survives auth_cmd's cleanup and
	 * authenticates every later command until endAuthentication or a key exchange.
	 */
	public void setKeepAuthentication(boolean keep) {
		
		if (auth_ct > 0)
			auth_tab[auth_ct - 1].repeat = keep;
		
	}// setKeepAuthentication()
	
	/**
	 * Clears all MAX_AUTH slots, closing any smartcards, whatever auth_ct was.
	 */
	public void endAuthentication() {
		
		auth_ct = 0;
		
		for (int i = 0; i < MAX_AUTH; i++) {
			auth_end(auth_tab[i]);
			auth_tab[i] = null;
		}
		
	}// endAuthentication()
	
	/**
	 * Diffie-Hellman with generator 5, a fixed modulus and a 256-bit random exponent. The request
	 * carries a fast/normal flag, the chosen mode, the key size's high byte and g^x mod p. The
	 * answer holds the session id, the initial counter and the device's public value, from which
	 * the shared secret and both AES keys are derived.
	 */
	public void getSessionKeyDH(int bits) throws IOException, CryptoServerException {
		
		BigInteger module;
		BigInteger exponent;
		BigInteger base = BigInteger.valueOf(5);
		
		switch (bits) {
			case 512:
				module = new BigInteger(DH_MOD_512, 16);
				break;
			case 1024:
				module = new BigInteger(DH_MOD_1024, 16);
				break;
			case 2048:
				module = new BigInteger(DH_MOD_2048, 16);
				break;
			default:
				throw new CryptoServerException(E_JCSA_BAD_PARA);
		}
		
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", PROVIDER_RNG);
			exponent = new BigInteger(256, sr);
			byte[] bExponent = base.modPow(exponent, module).toByteArray();
			
			byte smMode = querySMMode();
			byte[] a = new byte[1 + 2 + bExponent.length];
			// The third byte is the key size divided by 256: 2048 gives 8, 1024 gives 4 and 512
			// gives 2.
			a[0] = fastGetSessionKey ? (byte)0x83 : (byte)0x03;
			a[1] = smMode;
			a[2] = (byte)(bits >>> 8); // bits MSB
			System.arraycopy(bExponent, 0, a, a.length - bExponent.length, bExponent.length);
			
			// Sent through exec, so it carries any queued authentications and, when a session
			// already exists, the current secure messaging.
			byte b[] = exec( 0x83, 10, a );
			
			// The answer holds the 2-byte session id, the 16-byte counter and at least 32 bytes of
			// the device's public value.
			if (b.length < 50)
				throw new CryptoServerException(E_JCSA_BAD_ANSW);
			
			// Leading zero byte keeps the value positive
			byte Y_b[] = new byte[1 + b.length - 18];
			System.arraycopy(b, 18, Y_b, 1, Y_b.length - 1);
			// Y_b now holds the shared secret, Y to the power of the private exponent, modulo p.
			Y_b = new BigInteger(Y_b).modPow(exponent, module).toByteArray();
			int id = CryptoServerUtil.load_int2(b, 0);
			
			SecretKeySpec skey, mkey;
			
			try {
				switch (smMode) {
					case 2: // SM_AES
						// hashNames[4] is SHA-256, so the 32-byte digest of the unsigned secret
						// becomes the AES session key. toByteArray adds a zero sign byte when the
						// top bit is set.
						MessageDigest hash = MessageDigest.getInstance(hashNames[4], PROVIDER_HASH);
						if (Y_b[0] == 0) // MSB of Y_b is 0x00, remove it!
							hash.update(Y_b, 1, Y_b.length - 1);
						else
							hash.update(Y_b);
						skey = new SecretKeySpec(hash.digest(), "AES");
						final Cipher aes_cipher = Cipher.getInstance("AES/ECB/NOPADDING", PROVIDER_SYM);
						aes_cipher.init(Cipher.ENCRYPT_MODE, skey);
						// Encrypting the two KEY_DERIVE_CV blocks in ECB mode yields a 32-byte MAC
						// key.
						mkey = new SecretKeySpec(aes_cipher.doFinal(KEY_DERIVE_CV), "AES");
						break;
					case 3: // SM_STG_AES
						// 1. H2 <- SHA256("HMAC" || id)
						byte[] key = new byte[] {
							(byte) 'H',
							(byte) 'M',
							(byte) 'A',
							(byte) 'C',
							(byte) ((id >>> 8) & 0xff),
							(byte) (id & 0xff)
						};
						hash = MessageDigest.getInstance(hashNames[4], PROVIDER_HASH);
						// The session id enters every derivation step as two big-endian bytes.
						key = hash.digest(key);
						
						// 2. KS <- HMAC-SHA256(H2, Y_b)
						SecretKeySpec h2Key = new SecretKeySpec(key, "HMACSHA256");
						Mac mac = Mac.getInstance("HMACSHA256", PROVIDER_MAC);
						mac.init(h2Key);
						if (Y_b[0] == 0)
							Y_b = cut(Y_b, 1, Y_b.length - 1);
						SecretKeySpec ksKey = new SecretKeySpec(mac.doFinal(Y_b), "HMACSHA256");
						
						// 3. SK <- HMAC-SHA256(KS, "CBC-Enc" || id)
						byte[] encLabel = new byte[] {
							(byte) 'C',
							(byte) 'B',
							(byte) 'C',
							(byte) '-',
							(byte) 'E',
							(byte) 'n',
							(byte) 'c',
							(byte) ((id >>> 8) & 0xff),
							(byte) (id & 0xff)
						};
						mac.init(ksKey);
						key = mac.doFinal(encLabel);
						// 32-byte HMAC-SHA256 outputs become AES-256 keys here and for the MAC key
						// below.
						skey = new SecretKeySpec(key, 0, key.length, "AES");
						
						// 4. MAC-KEY <- HMAC-SHA256(KS, "CMAC-Auth" || id)
						byte[] authLabel = new byte[] {
							(byte) 'C',
							(byte) 'M',
							(byte) 'A',
							(byte) 'C',
							(byte) '-',
							(byte) 'A',
							(byte) 'u',
							(byte) 't',
							(byte) 'h',
							(byte) ((id >>> 8) & 0xff),
							(byte) (id & 0xff)
						};
						mac.init(ksKey);
						key = mac.doFinal(authLabel);
						mkey = new SecretKeySpec(key, 0, key.length, "AES");
						break;
						
					default:
						throw new CryptoServerException(E_JCSA_SM_MODE);
				}
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new CryptoServerException(E_JCSA_JCE_ALGO);
			} catch (java.security.NoSuchProviderException e) {
				throw new CryptoServerException(E_JCSA_JCE_PROV);
			} catch (java.security.InvalidKeyException e) {
				throw new CryptoServerException(E_JCSA_JCE_KEY);
			} catch (java.security.GeneralSecurityException e) {
				throw new CryptoServerException(E_JCSA_JCE_EXC);
			}
			
			// Replace session key
			endSession();
			sessionId = id;
			if (sequenceCounter == null) sequenceCounter = new byte[16];
			// The counter array is reused when present and refilled from answer bytes 2..17.
			System.arraycopy(b, 2, sequenceCounter, 0, 16);
			sessionKey = skey;
			macKey = mkey;
			sessionMode = smMode;
			
			// A new hook is registered for each session; endSession, called just above, has
			// already removed the previous one.
			if (endSessionOnShutdown) {
				shutdownThread = new ShutdownThread(this);
				
				Runtime.getRuntime().addShutdownHook(shutdownThread);
			}
			
			if (keepSessionAlive) keepAliveThread.start();
			
			// Finally
			endAuthentication();
			
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CryptoServerException(E_JCSA_JCE_ALGO);
		} catch (java.security.NoSuchProviderException e) {
			throw new CryptoServerException(E_JCSA_JCE_PROV);
		} // catch
		
	}// getSessionKeyDH()
	
	/**
	 * Starts polling at once only if a session exists; otherwise getSessionKeyDH starts it.
	 * Turning it off interrupts the sleep and clears the thread reference so the loop exits.
	 */
	public void setKeepSessionAlive(boolean keepAlive) {
		
		keepSessionAlive = keepAlive;
		if (keepSessionAlive) {
			if (sessionKey != null) keepAliveThread.start();
		}
		else {
			keepAliveThread.interrupt();
			keepAliveThread.stop();
		}
		
	}
	
	public void setFastSessionKeyGeneration(boolean fastSessionKeyGeneration) {
		
		// Selects 0x83 instead of 0x03 as the first byte of the key-exchange request.
		this.fastGetSessionKey = fastSessionKeyGeneration;
		
	}
	
	public void setEndSessionOnShutdown(boolean endOnShutdown) {
		
		endSessionOnShutdown = endOnShutdown;
		
	}
	
	/**
	 * Stops the keep-alive thread. When a session exists, sends plain command 0x83/11 with the
	 * 2-byte session id under a 1 s timeout and then restores the stored timeout. The keys and
	 * shutdown hook are dropped even if that command fails.
	 */
	public void endSession() throws IOException, CryptoServerException {
		
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
			keepAliveThread.stop();
		}
		
		try {
			if (sessionKey != null) {
				if (pci != null)
					pci.setTimeout(1000);
				else
					fd.setSoTimeout(1000);
				
				byte[] sID = new byte[2];
				CryptoServerUtil.store_int2(sessionId, sID, 0);
				try {
					cmds_answ( exec_raw( cmds_cmd( 0x83, 11, sID ) ) );
				} finally {
					if (pci != null) {
						pci.setTimeout(timeout);
					} else
						fd.setSoTimeout(timeout);
				}
			}
		} finally {
			sessionKey = macKey = null;
			
			try
			{
				// removeShutdownHook throws IllegalStateException once the JVM is already shutting
				// down, which is the case when ShutdownThread itself calls endSession.
				if (shutdownThread != null) {
					Runtime.getRuntime().removeShutdownHook(shutdownThread);
					shutdownThread = null;
				}
			}
			catch (IllegalStateException ex) { }
			
		}
		
	}// endSession()
	
	// ------------------------------------------------------------------------
	
	public void logonSC(String user, String pin) throws IOException, CryptoServerException {
		
		// A null key file name leaves only the PIN, which is what the RSA-SC path of logonSign
		// uses.
		logonSign(user, null, pin);
		
	}/*logonSC()*/
	
	public void keepAuthentication() {
		
		setKeepAuthentication(true);
		
	}/*keepAuthentication()*/
	
	public void keepSessionAlive() {
		
		// Same as setKeepSessionAlive(true).
		keepSessionAlive = true;
		if (sessionKey != null) keepAliveThread.start();
		
	}
	
	public void setTrace(PrintStream trace_stream) {
		
		setTrace(trace_stream, true);
		
	}
	
	public void setTrace(boolean tc) {
		
		setTrace(System.out, tc);
		
	}
	
	/**
	 * Run by the JVM at shutdown. It shortens the timeout to 1 s and ends the session, ignoring
	 * any error because the process is exiting.
	 */
	private static class ShutdownThread extends Thread {
		
		private CryptoServer cs;
		
		ShutdownThread(CryptoServer cs) {
			
			this.cs = cs;
			
		}
		
		public void run() {
			
			try
			{
				cs.setTimeout(1000);
				cs.endSession();
			}
			catch (Exception ex) {}
			
		}
		
	} // class ShutdownThread
	
	/**
	 *	Issues getAuthState() every 30 seconds (trace on) or 300 seconds to keep
	 *	the session active. The loop ends when the auth state is 0, when the
	 *	request fails, when the thread is interrupted or after stop().
	 */
	private static class KeepAliveThread implements Runnable {
		
		/**
		 * Non-null while a polling thread should run. stop clears it, and run checks it on each
		 * pass.
		 */
		private Thread thread = null;
		private CryptoServer cs;
		
		// ---- ctor ----
		
		KeepAliveThread(CryptoServer cs) {
			this.cs = cs;
		}
		
		// ---- public methods ----
		
		public synchronized void start() {
			
			// Creates at most one polling thread at a time; a call while one runs does nothing.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
			
		}
		
		public synchronized void stop() {
			if (thread != null)
				thread = null;
		}
		
		public synchronized void interrupt() {
			if (thread != null)
				thread.interrupt();
		}
		
		// ---- run() ----
		
		public void run() {
			
			if (cs.trace)
				cs.traceOut.println("I: KeepAliveThread started");
			
			// The loop repeats only through the continue on a nonzero auth state. An error, a zero
			// state or an interrupt falls through to the break.
			while (thread != null) {
				
				// Sleep 30/300 secs...
				
				try {
					if (cs.trace)
						Thread.sleep(30 * 1000);
					else
						Thread.sleep(5 * 60 * 1000);
					
					// ... and do getAuthState()
					
					try {
						int state = CryptoServerUtil.load_int4( cs.exec( 0x83, 7, null ), 0 );
						if (cs.trace)
							cs.traceOut.println("I: KeepAliveThread: AuthState = " + Integer.toHexString(state));
						
						if (state != 0)
							continue;
						
					}
					catch (Exception ex) {
						if (cs.trace)
							cs.traceOut.println("E: KeepAliveThread failed: " + ex.getMessage());
					}
					
				}
				catch (InterruptedException iex) {
					if (cs.trace)
						cs.traceOut.println("I: KeepAliveThread was interrupted");
				}
				
				break;
				
			} // while (thread)
			
			if (cs.trace)
				cs.traceOut.println("I: KeepAliveThread stopped");
			
			// Clearing the reference lets a later start create a fresh thread.
			thread = null;
			
		}
		
	} // class KeepAliveThread
	
	// ------------------------------------------------------------------------
	
} /*CryptoServer */
