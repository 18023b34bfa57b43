/*
 * Wraps the CXI library logger, filtering messages by a level held in one static field and tagging
 * each message with the calling class and method. Each init variant sets that level and
 * initialises the library logger. Until one of them runs, the level stays 0 and only messages
 * without a known prefix pass the filter. A message passes when the level given by its first
 * letter is at or below the stored level.
 */
package JalbeRen;

import BelraTo.CryptoServerConfig;
import BelraTo.CryptoServerLog;

import NordeVio.CryptoServerCXI;

public class Log
{

    /**
     * Shared by all threads and callers; it is written by init and read on every log call.
     */
    private static int level;

    public static void init( String filename, int ilevel, int backup )
    {
        Log.level = ilevel;
        CryptoServerCXI.CxiLog.init(filename, ilevel, backup);
    }

    public static void init( String filename, CryptoServerLog.LogLevel level, int backup )
    {        
        Log.level = getLogLevel( level );
        CryptoServerCXI.CxiLog.init(filename, level, backup);
    }

    public static void init( CryptoServerConfig cfg )
    {
        // A missing LogLevel setting defaults to 2, so errors and warnings are printed.
        level = cfg.getInt("LogLevel", 2);
        CryptoServerCXI.CxiLog.init(cfg);
    }

    public static void log( String s )
    {
        if( determineLogLevel(s) <= level ) {
            // Index 2 skips getStackTrace and this method, which names the method that called log.
            StackTraceElement elem = Thread.currentThread().getStackTrace()[2];
            CryptoServerCXI.CxiLog.print(elem.getClassName()+"."+elem.getMethodName(), s);
        }
    }

    public static void xlog( String s, byte[] data )
    {
        if( determineLogLevel(s) <= level ) {
            StackTraceElement elem = Thread.currentThread().getStackTrace()[2];
            CryptoServerCXI.CxiLog.xtrace(elem.getClassName()+"."+elem.getMethodName(), s, data);
        }
    }

    // level from the message prefix: 0 none, 1 error, 2 warning, 3 info, 4 trace
    private static int determineLogLevel( String s ) {
        int retlevel;

        // An empty message throws StringIndexOutOfBoundsException here.
        switch( s.charAt(0) ) {
            case 'T':
                retlevel = 4;
                break;
            case 'I':
                retlevel = 3;
                break;
            case 'W':
                retlevel = 2;
                break;
            case 'E':
                retlevel = 1;
                break;
            default:
                // Messages without a known prefix get 0 and pass at every level.
                retlevel = 0;
        }

        return retlevel;
    }
    
    private static int getLogLevel( CryptoServerLog.LogLevel ll ) {
        int logLevel;
        switch( ll ) {
            case None:
                logLevel = 0;
                break;
            case Error:
                logLevel = 1;
                break;
            case Warning:
                logLevel = 2;
                break;
            case Info:
                logLevel = 3;
                break;
            case Trace:
                logLevel = 4;
                break;
            default:
                // Any other enum value falls back to the warning level.
                logLevel = 2;
                break;
        }
        return logLevel;
    }
}
