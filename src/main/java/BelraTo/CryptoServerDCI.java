/*
 * Connects to a device through native methods of the jcsapi library and turns native failures into
 * CryptoServerException. The library is loaded once in a static block, and any load failure is
 * kept and rethrown by every constructor. Each wrapper presets errorCode to E_JCSA_JNI_ERR, calls
 * the native method, and throws if errorCode is then nonzero, so a call succeeds only when the
 * native side has set errorCode to zero.
 */
package BelraTo;

import java.io.IOException;

class CryptoServerDCI {
    private int handle;
    private int errorCode;
	private static IOException exception = null;
	
	static {
		CryptoServerUtil cs = new CryptoServerUtil();
		try {
			cs.loadLibrary("jcsapi");
		} catch (IOException e) {
			exception = e;
		} catch (UnsatisfiedLinkError e) {
			exception = new IOException(e);
		}
	}

    private native int  open(byte[] device);
    private native void nclose(int handle);
    private native byte[] nexec(int handle, byte[] buffer);
    private native void   nsetTimeout(int handle, int timeout);
    private native void   nioctl(int handle, int code);
	
    public CryptoServerDCI(String device) throws IOException, CryptoServerException {
        // The stored load failure is rethrown here, so no instance exists without the library.
        if (exception != null) throw exception;
        
        errorCode = CryptoServer.E_JCSA_JNI_ERR;
        handle = open(device.getBytes("ISO-8859-15"));
        if (errorCode != 0) throw new CryptoServerException(errorCode);
    }
	
    protected void finalize() {
        close();
    }

    public void close() {
        // Setting handle to -1 afterwards means a second close, or finalize after close, makes no
        // further native call.
        if (handle >= 0) nclose(handle);
        handle = -1;
    }

    public byte[] exec(byte[] buffer) throws CryptoServerException {
        errorCode = CryptoServer.E_JCSA_JNI_ERR;
        byte[] res = nexec(handle, buffer);
        if (errorCode != 0) throw new CryptoServerException(errorCode);
        return res;
    }

    public void setTimeout(int timeout) throws CryptoServerException {
    	errorCode = CryptoServer.E_JCSA_JNI_ERR;
        nsetTimeout(handle, timeout);
        if (errorCode != 0) throw new CryptoServerException(errorCode);
    }

    public void reset() throws CryptoServerException {
    	errorCode = CryptoServer.E_JCSA_JNI_ERR;
        // The nioctl codes 0, 1 and 2 are what reset, restart and waitReady pass.
        nioctl(handle, 0);
        if (errorCode != 0) throw new CryptoServerException(errorCode);
    }

    public void restart() throws CryptoServerException {
    	errorCode = CryptoServer.E_JCSA_JNI_ERR;
        nioctl(handle, 1);
        if (errorCode != 0) throw new CryptoServerException(errorCode);
    }

    public void waitReady() throws CryptoServerException {
    	errorCode = CryptoServer.E_JCSA_JNI_ERR;
        nioctl(handle, 2);
        if (errorCode != 0) throw new CryptoServerException(errorCode);
    }
}
