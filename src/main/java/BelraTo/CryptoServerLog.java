package BelraTo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Appends one line per message to the file, reopening it on every call so the size limit is
 * checked before each write.
 */
public class CryptoServerLog {
	/**
	 * Log level disabled
	 */
	public final static int LOG_LEVEL_NONE = 0;
	/**
	 * Log error experiences
	 */
	public final static int LOG_LEVEL_ERROR = 1;
	/**
	 * Log warning experiences
	 */
	public final static int LOG_LEVEL_WARNING = 2;
	/**
	 * Log informative experiences
	 */
	public final static int LOG_LEVEL_INFO = 3;
	/**
	 * Log trace messages
	 */
	public final static int LOG_LEVEL_TRACE = 4;
	
	/**
	 * Default size of log file in bytes
	 */
	public final static int LOG_DEF_SIZE = 1000000;
	
	/**
	 * Log levels enumaration
	 */
	public enum LogLevel {
		/**
		 * Log level disabled
		 */
		None(LOG_LEVEL_NONE),
		/**
		 * Log error experiences
		 */
		Error(LOG_LEVEL_ERROR),
		/**
		 * Log warning experiences
		 */
		Warning(LOG_LEVEL_WARNING),
		/**
		 * Log informative experiences
		 */
		Info(LOG_LEVEL_INFO),
		/**
		 * Log trace messages
		 */
		Trace(LOG_LEVEL_TRACE);
		
		/**
		 * Get integer value of log level
		 * @return integer value of log level
		 */
		public int intValue() {
			return level;
		}

		/**
		 * Get log level from integer value
		 * @param i integer value of log level
		 * @return log level
		 */
		public static LogLevel valueOf(int i) {
			// Indexes by declaration order, which matches the level values 0 to 4; any other value
			// throws ArrayIndexOutOfBoundsException.
			return LogLevel.values()[i];
		}
		
		private int level;
		
		LogLevel(int level) {
			this.level = level;
		}
	}
	
	private String logfile;
	private int loglevel;
	private int logsize;
	
	public void init(String logfile, int loglevel, int logsize) {
		// Levels outside 0..4 are clamped; a negative size falls back to LOG_DEF_SIZE, and 0
		// disables rotation.
		if (loglevel < LOG_LEVEL_NONE) loglevel = LOG_LEVEL_NONE;
		if (loglevel > LOG_LEVEL_TRACE) loglevel = LOG_LEVEL_TRACE;
		if (logsize < 0) logsize = LOG_DEF_SIZE;
		
		this.logfile = logfile;
		this.loglevel = loglevel;
		this.logsize = logsize;
	}
	
	public void init(String logfile, LogLevel level, int logsize) {
		init(logfile, level.intValue(), logsize);
	}
	
	/**
	 * Reads LogFile, LogLevel and LogSize, defaulting to CryptoServer.log, warning level and
	 * LOG_DEF_SIZE.
	 */
	public void init(CryptoServerConfig config) {
		init(config.getString("LogFile", "CryptoServer.log"),
				config.getInt("LogLevel", LOG_LEVEL_WARNING),
				config.getInt("LogSize", LOG_DEF_SIZE));
	}
	
	public  CryptoServerLog() {
		init("./CryptoServer.log", LOG_LEVEL_WARNING, LOG_DEF_SIZE);
	}
	
	public  CryptoServerLog(String logfile, int loglevel, int logsize) {
		init(logfile, loglevel, logsize);
	}
	
	public  CryptoServerLog(String logfile, LogLevel level, int logsize) {
		init(logfile, level.intValue(), logsize);
	}

	public  CryptoServerLog(CryptoServerConfig config) {
		init(config);
	}

	private File open() {
		File fn = new File(logfile);
		// Once the file reaches logsize bytes it is renamed with a ".bak" suffix, and the next
		// append starts a new file at the same path.
		if ((logsize > 0) && (fn.length() >= logsize)) {
			fn.renameTo(new File(fn.getAbsolutePath() + ".bak"));
			fn = new File(logfile);
		}
		return fn;
	}

	/**
	 * Print message to log
	 * @param module the module that written the message
	 * @param format java-like formated message
	 * @param args parameters of messages
	 */
	public void print(String module, String format, Object... args) {
		// The first character of the message picks its severity (W, I, E, T); any other first
		// character, or a null format, is always written.
		if (format != null) {
			switch (format.charAt(0)) {
			case 'W':
				if (loglevel < LOG_LEVEL_WARNING) return;
				break;
			case 'I':
				if (loglevel < LOG_LEVEL_INFO) return;
				break;
			case 'E':
				if (loglevel < LOG_LEVEL_ERROR) return;
				break;
			case 'T':
				if (loglevel < LOG_LEVEL_TRACE) return;
				break;
			}
		}
		
		Date d = new Date();
		DateFormat df = java.text.SimpleDateFormat.getDateTimeInstance();
		long tid = Thread.currentThread().getId();
		try {
			File fn = open();
			try (FileOutputStream out = new FileOutputStream(fn, true)) {
				String d2 = df.format(d);
				// A null format is written as the text "null".
				String line = format == null ? null : String.format(format, args);
				// Layout: date padded to 20, thread id as 16 hex digits, module padded to 32, then
				// the message.
				out.write(String.format("%-20s | [%016X] %-32s | %s\n", d2, tid, module, line).getBytes());
			}
		} catch (FileNotFoundException e) { 
		} catch (IOException e) { 
		}
	}

	/**
	 * Print binary message to log
	 * @param module the module that written the message
	 * @param message message to write to log
	 * @param data buffer to dump
	 */
	public void xtrace(String module, String message, byte[] data) {
		if (message != null) {
			switch (message.charAt(0)) {
			case 'W':
				if (loglevel < LOG_LEVEL_WARNING) return;
				break;
			case 'I':
				if (loglevel < LOG_LEVEL_INFO) return;
				break;
			case 'E':
				if (loglevel < LOG_LEVEL_ERROR) return;
				break;
			case 'T':
				if (loglevel < LOG_LEVEL_TRACE) return;
				break;
			}
		}

		Date d = new Date();
		DateFormat df = java.text.SimpleDateFormat.getDateTimeInstance();
		long tid = Thread.currentThread().getId();
		try {
			File fn = open();
			try (FileOutputStream out = new FileOutputStream(fn, true)) {
				String d2 = df.format(d);
				out.write(String.format("%-20s | [%016X] %-32s | %s\n", d2, tid, module, message).getBytes());
				// The dump goes to the same stream, after the header line.
				if (data != null) {
					CryptoServerUtil.xtrace(new PrintStream(out) , data);
				} else {
					out.write("null\n".getBytes());
				}
			}
		} catch (FileNotFoundException e) { 
		} catch (IOException e) { 
		}
	}
}
