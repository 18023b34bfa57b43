/*
 * Gives access to a keyed database file through native jcsapi methods. A static block loads the
 * library and stores any failure, which the constructor rethrows before opening. Each operation
 * presets errorCode to E_JCSA_DB_JNI_ERR, calls the native method with the open handle, and throws
 * CryptoServerException with the remaining code unless the native side set it to zero. close marks
 * the handle as -1, and finalize calls close, so the file is released at most once from Java.
 */
package BelraTo;

import java.io.IOException;

public class CryptoServerDatabase {

  public final static String CHARSET = "ISO-8859-15";
  private static IOException exception = null;
  private String filename;
  private int handle;
  private int errorCode;

  /**
   * These flags are bits that combine with OR; SDB_RDONLY is zero, meaning no other bit is set.
   */
  public final static int SDB_RDONLY = 0x00;
  public final static int SDB_RDWR   = 0x01;
  public final static int SDB_CREAT  = 0x02;
  public final static int SDB_LOCK   = 0x04;

  public final static int SDB_EQUAL   = 0x00;
  public final static int SDB_GTEQ    = 0x01;
  public final static int SDB_GREATER = 0x02;

  /**
   * E_JCSA_DB_JNI_ERR is E_JCSA_DB shifted left by eight bits (0xb98003 becomes 0xb9800300). It is
   * the code thrown when a native call leaves errorCode unchanged.
   */
  public final static int E_JCSA_DB         = 0xb98003;
  public final static int E_JCSA_DB_JNI_ERR = 0xb9800300;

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

  private native int nopen(byte[] filename, int flags, int mode);
  private native void nclose(int handle);
  private native int ngetidxlen(int handle);
  private native byte[] nfind(int handle, int mode, byte[] key);
  private native void ninsert(int handle, byte[] key, byte[] value);
  private native void nupdate(int handle, byte[] key, byte[] value);
  private native void ndelete(int handle, byte[] key);
  private native void nlock(int handle);
  private native void nunlock(int handle);

  public CryptoServerDatabase(String filename, int mode) throws IOException, CryptoServerException {
    if (exception != null)
      throw exception;

    errorCode = E_JCSA_DB_JNI_ERR;
    // The flags passed are always SDB_CREAT; the constructor's mode argument goes separately as
    // the third native argument.
    handle = nopen(filename.getBytes(CHARSET), SDB_CREAT, mode);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);

    // filename is recorded only after the open has succeeded.
    this.filename = filename;
  }

  public void close() {
    // A negative handle marks the database as closed, so repeated close calls skip the native
    // call.
    if (handle >= 0)
      nclose(handle);

    handle = -1;
  }

  protected void finalize() {
    close();
  }

  public int getIndexLength() throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    int indexLength = ngetidxlen(handle);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);

    return indexLength;
  }

  public byte[] find(int mode, byte[] key) throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    byte[] result = nfind(handle, mode, key);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);

    return result;
  }

  public void insert(byte[] key, byte[] data) throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    ninsert(handle, key, data);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);
  }

  public void update(byte[] key, byte[] data) throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    nupdate(handle, key, data);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);
  }

  public void delete(byte[] key) throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    ndelete(handle, key);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);
  }

  /**
   * lock and unlock follow the same error protocol; nothing in this class pairs them, so the
   * caller decides when to unlock.
   */
  public void lock() throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    nlock(handle);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);
  }

  public void unlock() throws CryptoServerException {
    errorCode = E_JCSA_DB_JNI_ERR;
    nunlock(handle);

    if (errorCode != 0)
      throw new CryptoServerException(errorCode);
  }

}
