package BelraTo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Provides a simple way to access a cluster of CryptoServers.
 */
public class CryptoServerCluster extends CryptoServer {

  public final static int DEVICE_STATE_CLOSED           = 0;
  public final static int DEVICE_STATE_OPEN             = 1;
  public final static int DEVICE_STATE_ACTIVE           = 2;

  /**
   * Ordinal order must match the DEVICE_STATE_* values, because valueOf indexes values() directly.
   */
  public enum DeviceState {
    Closed(0),
    Open(1),
    Active(2);

    private int state = 0;
    DeviceState(int i) {
      state = i;
    }
    
    public int intValue() {
      return state;
    }
    
    /**
     * An int outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static DeviceState valueOf(int state) {
      return (DeviceState.values()[state]);
    }
  }
  
  /**
   * Contains the definition of a special CryptoServer exception
   */
  public static class Error {
    /**
     * Defines the error mask of an error (see {@link #code}) which is relevant in this context.
     */
    public int mask;
    
    /**
     * Defines the error code of an error which should be treated special in this context.
     */
    public int code;

    public Error(int mask, int code) {
      this.mask = mask;
      this.code = code;
    }
  }

  /**
   * Defines the interval in milliseconds after which a connection to the primary CryptoServer device must be re-established, if the current connection was a fall-back one.
   * 
   * @see #setFallbackInterval(long)
   */
  private long fallbackInterval = 0;

  /**
   * Devices of the cluster, in the order in which they are tried.
   */
  private String[] device_tab;
  private int device_idx;
  private long device_tsp;
  private int connect_timeout;
  private int read_timeout;

  private String user;
  private byte[] password;
  private EventHandler eventHandler;
  /**
   * Built-in errors that trigger a switch to the next device: three match on the top six bits, two
   * on the exact code.
   */
  private static Error[] builtInErrList = {
    new Error(0xfc000000, 0xb8000000), 
    new Error(0xfc000000, 0xb4000000), 
    new Error(0xfc000000, 0xbc000000), 
    new Error(0xffffffff, 0xb0830021), 
    new Error(0xffffffff, 0xb0830022), 
  };
  
  /**
   * Check if the error code is contained in the error list.
   * 
   * @param errCode Exception error code.
   * @param errList Additional error list, may be null.
   * @return True if the given error code can be found in the given error list or in the internal error list. Otherwise false.
   */
  private boolean checkError(int errCode, Error[] errList)
  {
    if (errList != null) {
      for (Error err : errList) {
        if ((errCode & err.mask) == err.code) 
          return true;
      }
    }
    
    for (Error err : builtInErrList) {
      if ((errCode & err.mask) == err.code)
        return true;
    }
    
    return false;
  }
  
  /**
   * Instantiates the CryptoServerCluster. Use the open() method to establish a connection to a device within the cluster.
   * 
   * @throws CryptoServerException
   */
  public CryptoServerCluster() throws CryptoServerException {
  }

  /**
   * Instantiates the CryptoServerCluster and establishes a connection to one of the devices named within parameter device.
   * 
   * @param device
   *          Device names.<br>
   *          If the value is a single device name this call has the same behavior as CryptoServer#CryptoServer(device,
   *          connect_timeout).<br>
   *          If the value contains more than one device name the API uses the values beginning with device[0] in
   *          increasing order<br>
   *          until a connection to a crypto server can be established. During exec() the API automatically switches
   *          to the next device in the list<br>
   *          in case of an IO exception or a listed CryptoServer error.
   * @param connect_timeout
   *          Are the number of milliseconds for the setup phase<br>
   *          of establishing a connection to a crypto server device. The default value is 3000ms.
   * @throws IOException
   *           In case the given device cannot be opened.
   * @throws CryptoServerException
   *           If no device is specified or if other error conditions are encountered.
   */
	public CryptoServerCluster(String[] device, int connect_timeout) throws IOException, CryptoServerException {
		super();
		if (device == null || device.length == 0)
			throw new CryptoServerException(E_JCSA_NO_DEV, "No device specified");

		// A single name skips the device table, so device_tab stays null and every overridden
		// method falls back to plain CryptoServer behaviour.
		if (device.length == 1)
			super.open(device[0], connect_timeout);
		else
			open(device, connect_timeout);
	}
	
  /**
   * FallbackInterval is given in seconds and stored in milliseconds, so 5 becomes 5000.
   */
  public CryptoServerCluster(CryptoServerConfig cfg) throws IOException, CryptoServerException {
    // A missing or zero ConnectionTimeout becomes 3000 ms in open().
    this(cfg.getStringValues("Device", null), cfg.getInt("ConnectionTimeout", 0));
    setTimeout(cfg.getInt("Timeout", 0));
    setEndSessionOnShutdown(cfg.getBoolean("EndSessionOnShutdown", false));
    // Sets the inherited field directly, without calling setKeepSessionAlive.
    keepSessionAlive = cfg.getBoolean("KeepSessionAlive", false);
    fallbackInterval = cfg.getInt("FallbackInterval", 0) * 1000;
  }

  public CryptoServerCluster(String device, int connect_timeout) throws IOException, CryptoServerException {
    super(device, connect_timeout);
  }

  public CryptoServerCluster(String device) throws IOException, CryptoServerException {
    super(device);
  }

  /**
   * Opens a connection to the first reachable device of the cluster.
   * 
   * @param device
   *          Device names.<br>
   * @param connect_timeout
   *          Connection timeout.<br>
   * @throws CryptoServerException
   *           If no device could be accessed.
   */
  public void open(String[] device, int connect_timeout) throws CryptoServerException {
    
    int n;
    int i;

    /*
     * First pass counts the non-empty names, second pass fills the table.
     */
    device_tab = null;
    for (n = 0; n < 2; n++) {
      int cnt = 0;
      
      for (i = 0; i < device.length; i++) {
        // Null and empty names are skipped, so "a  b" split on spaces yields a two-entry table. If
        // every name is empty the table is empty, no device is tried, and the call throws
        // 0xb9800021.
        if (device[i] != null && device[i].length() != 0) {
          if (device_tab != null) {
            device_tab[cnt] = device[i];
          }
          cnt++;
        }
      }

      if (device_tab == null)
        device_tab = new String[cnt];
    }

    device_idx = 0;

    this.connect_timeout = connect_timeout;

    if (this.connect_timeout <= 0)
      this.connect_timeout = 3000;

    // The read timeout is reset to 30 s on every open, so a value set earlier with setTimeout is
    // replaced.
    read_timeout = 30 * 1000;

    /*
     * For each device
     */
    for (n = 0; n < device_tab.length; n++) {
      try {
        /* 
         * Connect to the CryptoServer.
         */
        super.open(device_tab[device_idx], this.connect_timeout);

        /*
         * Set the timeout value.
         */
        super.setTimeout(read_timeout);
        
        if (eventHandler != null)
          eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_OPEN);
        
        /*
         * The device is connected, exit for.
         */
        return;

      } catch (IOException e) {
        if (eventHandler != null)
          eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "CryptoServerCluster<open>", e.getMessage());
      } catch (CryptoServerException e) {
        if (eventHandler != null)
          eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "CryptoServerCluster<open>", e.getMessage());
      }

      /*
       * Choose the next device from list.
       */
      if (++device_idx == device_tab.length) {
        device_idx = 0;
      }
    }

    /*
     *  No device could be accessed.
     */
    throw new CryptoServerException(E_JCSA_CLUSTER_OPEN);
  }
  
  /**
   * Closes the connection to the device.
   */
  public void close() {
	super.close();
	
    device_tsp = 0;

    user = null;
    password = null;

    if (device_tab == null)
      return;

    if (eventHandler != null)
      eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_CLOSED);
  }

  /**
   * Runs the command on the current device. On an IO error or a listed error code it switches to
   * the next device, logs on again with the stored credentials, and retries. After one attempt per
   * device it throws 0xb9800023.
   */
  public byte[] exec(int subsystem, int mode, byte[] data, Error[] eList) throws IOException, CryptoServerException {
    if (device_tab == null)
      return (super.exec(subsystem, mode, data));

    boolean switched = false;

    synchronized (this) {
      /*
       * Do we have to switch back to the master?
       */
      if (device_idx != 0 && fallbackInterval != 0) {
        Date date = new Date();

        // device_tsp is 0 after close or logoff, so the switch fires on the next call.
        if ((date.getTime() > device_tsp + fallbackInterval)) {
          switched = true;
        }
      }

      /*
       * For each device.
       */
      for (int n = 0; n < device_tab.length; n++) {

        // The first pass reuses the open connection unless a fallback is due; each later pass
        // reconnects.
        if (n > 0 || switched) {
          super.close();

          if (eventHandler != null)
            eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_CLOSED);

          /*
           * Choose the next device from list.
           */
          if (++device_idx == device_tab.length || switched) {
            device_idx = 0;
            switched = false;
          }

          try {
            /*
             * Connect to the CryptoServer.
             */
            super.open(device_tab[device_idx], connect_timeout);

            /*
             * Set the timeout value.
             */
            super.setTimeout(read_timeout);

            if (eventHandler != null)
              eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_OPEN);
          } catch (IOException e) {
            if (eventHandler != null)
              eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "exec<open>", e.getMessage());
            // On a connect failure the loop moves to the next device without trying exec on this
            // one.
            continue;
          } catch (CryptoServerException e) {
            if (eventHandler != null)
              eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "exec<open>", e.getMessage());
            continue;
          }

          /*
           * Logon the CryptoServer.
           */
          if (user != null && password != null) {
            try {
              super.logonPassword(user, password);

              if (eventHandler != null)
                eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_ACTIVE);

              device_tsp = (new Date()).getTime();
            } catch (IOException e) {
              if (eventHandler != null)
                eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "exec<logon>", e.getMessage());
              continue;
            } catch (CryptoServerException e) {
              if (eventHandler != null)
                eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "exec<logon>", e.getMessage());
              continue;
            }
          }
        }

        try {
          return (super.exec(subsystem, mode, data));
        } catch (IOException e) {
          if (eventHandler != null)
            eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "exec<exec>", e.getMessage());
        } catch (CryptoServerException e) {
          /*
           * If the error code could not be found in the list, throw an exception.
           */
          if (!checkError(e.ErrorCode, eList)) {
            throw e;
          }

          if (eventHandler != null)
            eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "exec<exec>", e.getMessage());
        }
      }
    }

    /*
     * No active devices.
     */
    throw new CryptoServerException(E_JCSA_CLUSTER_EXEC);
  }

  /**
   * Uses only the built-in error list.
   */
  public byte[] exec(int subsystem, int mode, byte[] data) throws IOException, CryptoServerException {
  	return exec(subsystem, mode, data, null);
  }
  
  public void setTimeout(int timeout) throws IOException, CryptoServerException {
    read_timeout = timeout;

    // Zero or a negative value means 30 s. The value is kept so reconnects reuse it.
    if (read_timeout <= 0)
      read_timeout = 30 * 1000;

    super.setTimeout(read_timeout);
  }

  public void setFallbackInterval(long interval) {
    // interval is in seconds; 0 disables the fallback to the primary.
    fallbackInterval = interval * 1000;
  }

  public interface EventHandler {
    /**
     * Indicates a device state change.
     * 
     * @param device
     *          The device of the cluster, wich changes its state.
     * @param state
     *          DEVICE_STATE_CLOSED, DEVICE_STATE_OPEN or DEVICE_STATE_ACTIVE
     */
    public void stateChanged(String device, int state);

    /**
     * Indicates an error on a device of the cluster.
     * 
     * @param device
     * @param code
     * @param func
     * @param info
     */
    public void errorOccurred(String device, int code, String func, String info);

  }

  public void setEventHandler(EventHandler handler) {
    eventHandler = handler;
  }

  /**
   * Tries logon on the current device first, then rotates through the others. Credentials are
   * stored only on success, so failover in exec can repeat the logon.
   */
  public void logonPassword(String user, byte[] password) throws IOException, CryptoServerException {
    
    if (device_tab == null) {
      
    	super.logonPassword(user, password);
      return;
    }

    synchronized (this) {
      /*
       * For each device.
       */
      for (int n = 0; n < device_tab.length; n++) {
        if (n != 0) {
          super.close();

          if (eventHandler != null)
            eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_CLOSED);

          /*
           * Choose the next device from list.
           */
          if (++device_idx == device_tab.length) {
            device_idx = 0;
          }

          try {
            /*
             * Connect to the CryptoServer.
             */
            super.open(device_tab[device_idx], connect_timeout);

            /*
             * Set the timeout value.
             */
            super.setTimeout(read_timeout);

            if (eventHandler != null)
              eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_OPEN);
          } catch (IOException e) {
            if (eventHandler != null)
              eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "logonPassword<open>", e.getMessage());
            continue;
          } catch (CryptoServerException e) {
            if (eventHandler != null)
              eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "logonPassword<open>", e.getMessage());
            continue;
          }
        }

        /*
         * Logon the CryptoServer.
         */
        try {
        	
          // Exceptions here do not continue the loop early; the loop still moves on to the next
          // device in its next pass.
          super.logonPassword(user, password);

          if (eventHandler != null)
            eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_ACTIVE);

          device_tsp = (new Date()).getTime();
          this.user = user;
          this.password = password;
          return;
        } catch (IOException e) {
          if (eventHandler != null)
            eventHandler.errorOccurred(device_tab[device_idx], E_JCSA_IO, "logonPassword<logon>", e.getMessage());
        } catch (CryptoServerException e) {
          if (eventHandler != null)
            eventHandler.errorOccurred(device_tab[device_idx], e.ErrorCode, "logonPassword<logon>", e.getMessage());
        }
      }
    }

    /*
     * No active devices.
     */
    throw new CryptoServerException(E_JCSA_CLUSTER_LOGON);
  }

  public void logonPassword(String user, String password) throws IOException, CryptoServerException {
    try {
    	
      // The password is encoded as ISO-8859-15 to match the single-device path.
      logonPassword(user, password.getBytes("ISO-8859-15"));
    } catch (UnsupportedEncodingException e) {
      throw new CryptoServerException(E_JCSA_CHARSET);
    }
  }

  public void logoff() throws IOException, CryptoServerException {
    super.logoff();
    device_tsp = 0;

    user = null;
    password = null;

    if (device_tab == null)
      return;

    // Reports OPEN because the connection stays up after the session ends.
    if (eventHandler != null)
      eventHandler.stateChanged(device_tab[device_idx], DEVICE_STATE_OPEN);
  }

  public void keepSessionAlive() {
	  keepSessionAlive = true;
	  super.setKeepSessionAlive(true);
  }
  
  public void logonSign(String user, String keyspec, String certificate) throws IOException, CryptoServerException {
    if (device_tab != null) throw new CryptoServerException(E_JCSA_AUTH_MECH, "Signature authentication not supported on cluster");
    super.logonSign(user, keyspec, certificate);
  }
  
  public void logonSC(String user, String pin) throws IOException, CryptoServerException {
    if (device_tab != null) throw new CryptoServerException(E_JCSA_AUTH_MECH, "Smartcard authentication not supported on cluster");
   	// Calls logonSign with a null keyspec and the PIN as the third argument.
   	super.logonSign(user, null, pin);
 }
}
