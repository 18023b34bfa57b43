package JaldeRex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * PinPad API. Interface for connecting PinPad devices to CryptoServer.
 */
public class PinPad {

	/**
	 * Error codes for this API have E_JPPA in the upper 16 bits; see the two codes below.
	 */
	public static final int E_JPPA = 0x0000b983; // JPPA errors
	public static final int E_JPPA_JNI_ERR = 0xb9830000;
	public static final int E_JPPA_SPEC = 0xb9830001;

	private static final String JPPA_NAME = "Java PinPad API";
	private static final double JPPA_VERSION = 1.07;
	public static final String CHARSET = "ISO-8859-15";
	/**
	 * Holds a failure from the static native load so that every constructor call can rethrow it
	 * instead of failing when the class is loaded.
	 */
	private static IOException exception = null;

	public static final int PP_INVISIBLE = 1;
	public static final int PP_NOT_EMPTY = 2;
	public static final int PP_HEX = 4;

	static {
		Library libJPPAPI = new Library();
		try {
			libJPPAPI.load( "jppapi" );
		} catch (IOException e) {
			exception = e;
		} catch (UnsatisfiedLinkError e) {
			exception = new IOException(e);
		}
	}

	private String device;
	private int handle;
	/**
	 * The native methods are expected to set this field; it is preset to E_JPPA_JNI_ERR before
	 * each call so that a call which never sets it counts as a failure.
	 */
	private int errorCode;
	private String user;

	public class Response {
		public byte[] answer;
		public int status;
	}

	private native int nopen(byte[] spec);
	private native void nclose(int handle);
	private native void noutput(int handle, byte[] text);
	private native byte[] ninput(int handle, byte[] text, int min, int max, int flags);
	private native byte[] nreset(int handle);
	private native void npoweroff(int handle);
	private native int npin_verify(int handle, byte[] pin, int pinLen, byte[] refNum, int refKey);
	private native Response napdu(int handle, byte[] apdu);

	/**
	 * API version.
	 * @return returns a number identifying the version of the PinPad API
	 */
	public static double getVersion() {
		return(JPPA_VERSION);
	}

	/**
	 * Constructor for PinPad
	 * @param spec device specification of the form <code>:<i>type</i>:<i>device_number</i></code>.
	 * If the type is "auto" or empty, a compatible device is searched by trying all device types
	 * known.
	 * @throws PinPadException if the device could not be opened.
	 * @throws IOException when the native library could not be loaded.
	 * @see #close()
	 */
	public PinPad( String spec ) throws IOException, PinPadException {
		if (exception != null) // native library could not be loaded?
			throw exception;
		// Because spec starts with ':', split yields an empty first part; ":auto:0" gives ["",
		// "auto", "0"].
		String[] parts = spec.split( ":");
		if (parts.length != 3)
			throw new PinPadException( E_JPPA_SPEC, "invalid device specifier: " + spec);
		String type = parts[1];
		String dev = parts[2];
		errorCode = E_JPPA_JNI_ERR;
		// Device types are tried in a fixed order and the first one that opens wins; device keeps
		// the spec that succeeded.
		if (type.equalsIgnoreCase( "auto" ) || type.equals( "" )) {
			// try all device types until an open() was successful
			device = ":cjo:" + dev;
			handle = nopen( device.getBytes( CHARSET ) );
			if (errorCode == 0)
				return;
			device = ":cyb:" + dev;
			handle = nopen( device.getBytes( CHARSET ) );
			if (errorCode == 0)
				return;
			device = ":cp8:" + dev;
			handle = nopen( device.getBytes( CHARSET ) );
			if (errorCode == 0)
				return;
			throw new PinPadException( E_JPPA_SPEC, "no device found at " + dev );
		}
		device = ":" + type + ":" + dev;
		handle = nopen( device.getBytes( CHARSET ) );
		if (errorCode != 0)
			throw new PinPadException( errorCode, "open device failed: " + device );
	}

	/**
	 * Close device. Don't use this object anymore.
	 * @see #finalize()
	 */
	public void close() {
		// A handle of -1 marks a closed device, so close is idempotent and finalize can call it
		// again safely.
		if (handle >= 0)
			nclose( handle );
		handle = -1;
	}

	/*
	 * override the finalize method from java.lang.Object, so that it closes the device of this PinPad object
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 * @see #close()
	 */
	@Override
	protected void finalize() {
		close();
	}

	public String getDevice() {
		return(device);
	}

	/**
	 * Write text (change the display of the device).
	 * @param text string to display.
	 * @see #input(String prompt, int min, int max)
	 * @see #input(String prompt, int min, int max, int flags)
	 * @throws IOException if CHARSET is not supported
	 * @throws PinPadException if data could not be displayed.
	 */
	public void output(String text) throws IOException, PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		noutput( handle, text.getBytes( CHARSET));
		if (errorCode != 0)
			throw new PinPadException(errorCode);
	}

	/**
	 * Input data.<br>
	 * Read string of given length at least min and at most max characters.
	 * @param prompt displayed when input shall be given.
	 * @param min minimum inputs before enter shall work.
	 * @param max maximum inputs.
	 * @return string entered.
	 * @throws IOException if CHARSET is not supported
	 * @throws PinPadException if data could not be queried.
	 * @see #output(String text)
	 */
	public String input(String prompt, int min, int max) throws IOException, PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		byte[] text = ninput( handle, prompt.getBytes( CHARSET ), min, max, -1 );
		if (errorCode != 0)
			throw new PinPadException(errorCode);
		return new String( text, CHARSET );
	}

	/**
	 * Input data.<br>
	 * Read string of given length at least min and at most max characters.
	 * 
	 * @param prompt displayed when input shall be given.
	 * @param min minimum inputs before enter shall work.
	 * @param max maximum inputs.
	 * @param flags number consisting of OR'd values of
	 * <ul>
	 * <li> PinPad.PP_INVISIBLE the input shall be displayed as asterisks (e.g. password).
	 * <li> PinPad.PP_NOT_EMPTY input shall not be empty.
	 * <li> PinPad.PP_HEX only hex values shall be accepted.
	 * </ul>
	 * @return string entered.
	 * @throws IOException if CHARSET is not supported
	 * @throws PinPadException if data could not be queried.
	 * @see #output(String text)
	 */
	public String input(String prompt, int min, int max, int flags) throws IOException, PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		byte[] text = ninput( handle, prompt.getBytes( CHARSET ), min, max, flags );
		if (errorCode != 0)
			throw new PinPadException(errorCode);
		return new String( text, CHARSET );
	}

	/**
	 * Reset PinPad and remember the user asking for it.
	 * @param user user asking to switch on the pinpad.
	 * @return data returned by the PinPad device.
	 * @throws PinPadException if the PinPad could not be resetted.
	 * @see #poweroff()
	 */
	public byte[] reset( String user ) throws PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		byte[] serial = nreset( handle );
		if (errorCode != 0)
			throw new PinPadException(errorCode);
		this.user = user;
		return serial;
	}

	/**
	 * Power off PinPad and forget the user.
	 * @see #reset(String user)
	 */
	public void poweroff() {
		// No error check is done here; the user is forgotten even if the power-off fails.
		npoweroff( handle );
		user = null;
	}

	/**
	 * Get user that asked for the pinpad.
	 * @return user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Secure PIN verify.<br>
	 * Verify user pin.
	 * @param pin pin data passed to the device.
	 * @param minPin minimum inputs before enter shall work.
	 * @param refData reference data passed to the device.
	 * @param refNum reference number passed to the device.
	 * @return status returned by the device.
	 * @throws PinPadException if the verification could not be performed.
	 */
	public int pin_verify( byte[] pin, int minPin, byte[] refData, int refNum ) throws PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		int status = npin_verify( handle, pin, minPin, refData, refNum );
		if (errorCode != 0)
			throw new PinPadException(errorCode);
		return status;
	}

	/**
	 * Send APDU to smart card.
	 * @param apdu APDU to send.
	 * @return answer and status of the smart card.
	 * @throws PinPadException if the APDU could not be sent.
	 */
	public Response apdu( byte[] apdu ) throws PinPadException {
		errorCode = E_JPPA_JNI_ERR;
		Response response = napdu( handle, apdu );
		if (errorCode != 0)
			throw new PinPadException(errorCode);
		return response;
	}

	/**
	 * load a pinpad library out of our jar archive.<br>
	 * because loadLibrary can not load a library from a jar we
	 * search the right library for this platform in our jar,
	 * extract it to a temporary direcotry, load the library and 
	 * delete the tempory file again.
	 */
	static class Library {
		private static final String MAP_FILE = "/res/ppa_native_arch.map";
		/**
		 * Build configurations are tried in this order; the empty entry is the plain directory
		 * name.
		 */
		private static final String[] CFG = { "-rel", "-dbg", "" };
		void load(String libBase) throws IOException {
			InputStream in = null;
			OutputStream out = null;
			File tmp = null;
			String name = null;
			try {
				in = getClass().getResourceAsStream(MAP_FILE);
				if(in==null) 
					throw new FileNotFoundException("jar:" + MAP_FILE);
				// look up platform specific library path
				Properties p = new Properties();
				p.load(in);
				in.close();
				in = null;
				String os = System.getProperty("os.name");
				String arch = System.getProperty("os.arch");
				String key = os + '.' + arch;
				String map = p.getProperty(key);
				// When there is no exact os.name entry, any Windows version falls back to a
				// generic Windows key.
				if(map==null && os.startsWith("Windows")) {
					map = p.getProperty("Windows."+arch);
				}
				if(map==null) throw new IOException("Native Library Mapping Propertiy not found: " + key);
				// find right  configuration
				for(int i=0; in==null && i<CFG.length; i++) {
					name = '/' + map + CFG[i] + '/' + System.mapLibraryName(libBase);
					// On AIX mapLibraryName yields ".a", but the jar entry is looked up with
					// ".so".
					if(name.endsWith(".a") && os.equals("AIX")) name = name.replaceFirst(".a$", ".so");
					in = getClass().getResourceAsStream(name);
				}
				if(in==null) throw new FileNotFoundException("jar:/" + map + "-<cfg>/" + System.mapLibraryName(libBase));
				// The temp file keeps the library's extension so that System.load accepts it.
				tmp = File.createTempFile(libBase, name.substring(name.lastIndexOf('.')));
				out = new FileOutputStream(tmp);
				byte b[] = new byte[1024];
				int n;
				while((n=in.read(b))>0) {
					out.write(b, 0, n);
				}
				out.close();
				out = null;
				in.close();
				System.load(tmp.getPath());
			} finally {
				if( in!=null ) in.close();
				if( out!=null ) out.close();
				// cleanup.
				if(tmp!=null && !tmp.delete()) {
					File d = tmp.getParentFile();
					if(d!=null) {
						// try to delete other old outdated libs, that are not in use.
						File[] a = d.listFiles(new Filter(libBase, name.substring(name.lastIndexOf('.'))));
						// listFiles returns null on an I/O error, which would throw here.
						for(int i=0; i<a.length && i<3; i++) a[i].delete(); // delete first 3 libs.
					}
				}
			}	
		}

		class Filter implements FilenameFilter {
			String start, end;
			public Filter(String start, String end) {
				this.start = start; this.end = end;
			}
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(start) && name.endsWith(end);
			}
		}

	}
}
