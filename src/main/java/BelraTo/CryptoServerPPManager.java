package BelraTo;

import JaldeRex.PinPad;
import JaldeRex.PinPadException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Shares pin pads between users, one pin pad per port
 */
public class CryptoServerPPManager {
	public static final int E_JCSA_SMC_SPEC = 0xB9800202;

	/**
	 * One open pin pad per port, plus the number of open() calls not yet matched by close().
	 */
	private class PPEntry {
		public PinPad pinpad;
		/**
		 * Number of open references to the pin pad
		 */
		public int counter;

		public PPEntry(PinPad pinpad) {
			this.pinpad = pinpad;
			counter = 1;
		}
	}

	private static CryptoServerPPManager instance = null;
	/**
	 * Open pin pads, keyed by port
	 */
	private static HashMap<String, PPEntry> pinPadTab = new HashMap<String, PPEntry>();

	private CryptoServerPPManager() {
	}

	public static synchronized CryptoServerPPManager getInstance() {
		if (instance == null)
			instance = new CryptoServerPPManager();
		return instance;
	}

	/**
	 * Open a pin pad or reuse the one already open on the same port
	 * @param device device specifier of the form "x:reader:port"
	 * @return pin pad
	 * @throws IOException
	 * @throws PinPadException
	 */
	public synchronized PinPad open(String device) throws IOException, PinPadException {
		String[] parts = device.split(":");
		if (parts.length != 3)
			throw new PinPadException(E_JCSA_SMC_SPEC, "invalid device specifier: " + device);
		String reader = parts[1];
		String port = parts[2];

		PPEntry entry = pinPadTab.get(port);
		if (entry == null) {
			entry = new PPEntry(new PinPad(device));
			pinPadTab.put(port, entry);
		} else {
			// A busy port is shared only if the first device named "auto" or the same reader,
			// ignoring case; the first pin pad is returned.
			String[] openParts = entry.pinpad.getDevice().split(":");
			if (!openParts[1].equalsIgnoreCase("auto") && !openParts[1].equalsIgnoreCase(reader))
				throw new PinPadException(E_JCSA_SMC_SPEC, "port already busy with another reader");
			entry.counter++;
		}
		return entry.pinpad;
	}

	/**
	 * Release a pin pad; it is powered off and closed when no longer referenced
	 * @param pad pin pad
	 */
	public synchronized void close(PinPad pad) {
		// A pad whose port is not in the table is ignored; the last close powers it off, then
		// closes it.
		String port = pad.getDevice().split(":")[2];
		PPEntry entry = pinPadTab.get(port);
		if (entry != null) {
			entry.counter--;
			if (entry.counter <= 0) {
				entry.pinpad.poweroff();
				entry.pinpad.close();
				pinPadTab.remove(port);
			}
		}
	}
}
