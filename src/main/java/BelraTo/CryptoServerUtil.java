/*
 * Packs and unpacks big-endian integers in byte arrays, formats hex text and hex dumps, and copies
 * and strips byte arrays. It also loads a native library shipped inside the jar: a properties map
 * picks a directory for the running OS and architecture, the library is copied to a temp file,
 * loaded with System.load, and the temp file is then deleted. A separate method loads an error
 * list resource into a caller's Properties.
 */
package BelraTo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Internal Class.
 * Convinience functions.
 */
public class CryptoServerUtil
{
    
    private static final String ERR_FILE = "/errlist.txt";
    private static final String MAP_FILE = "/res/csa_native_arch.map";
    /**
     * Suffixes loadLibrary tries in order after the mapped directory name, so a release build is
     * preferred over a debug build, and the bare directory is tried last.
     */
    private static final String CFG[] = {"-rel","-dbg",""};
    
    // static helper functions
    public static void store_int2(int val, byte[] buf, int off)
    {
        // Stores the low byte at off+1 and the next byte at off; higher bits are dropped, so
        // 0x12345 stores 0x23,0x45.
        buf[off+1] = (byte) val; val >>>= 8;
        buf[off+0] = (byte) val;    
    }
    
    public static void store_int3(int val, byte[] buf, int off)
    {
        buf[off+2] = (byte) val; val >>>= 8;
        buf[off+1] = (byte) val; val >>>= 8;
        buf[off+0] = (byte) val;      
    }
    
    public static void store_int4(int val, byte[] buf, int off)
    {
        buf[off+3] = (byte) val; val >>>= 8;
        buf[off+2] = (byte) val; val >>>= 8;
        buf[off+1] = (byte) val; val >>>= 8;
        buf[off+0] = (byte) val;      
    }
    
    public static int load_int2(byte[] buf, int off)
    {
        // Each byte is masked with 0xFF so a negative byte is not sign-extended; bytes 0xFF,0x10
        // give 0xFF10, which is 65296.
        return ((buf[off]   & 0xFF) << 8)
                | ((buf[off+1] & 0xFF));
    }
    

    public static int load_int3(byte[] buf, int off)
    {
        return ((buf[off]   & 0xFF) << 16)
            | ((buf[off+1] & 0xFF) << 8)
            | ((buf[off+2] & 0xFF));    
    }
    
    public static int load_int4(byte[] buf, int off)
    {
        // A first byte of 0x80 or more lands in the sign bit, so the result is negative.
        return ((buf[off]   & 0xFF) << 24)
            | ((buf[off+1] & 0xFF) << 16)
            | ((buf[off+2] & 0xFF) << 8)
            | ((buf[off+3] & 0xFF));
    }
    
    public static String toHexString(int i, int len, char pad)
    { 
        char[] achDst = new char[len];
        Arrays.fill(achDst,pad);
        // Digits are written from the right and the loop stops once the remaining value is zero,
        // so the pad fills the left. For example, i=0x1A, len=6 and pad ' ' give "    1a". Zero
        // still writes one "0", and digits that do not fit in len are lost.
        for (int off = len-1; off >= 0; ) {
            achDst[off--] = Character.forDigit(i & 0x0F,16); i >>>= 4;
            if (i == 0) break;
        }
        return new String(achDst);
    }
    
    public static byte[] concat(byte[] b1, byte[] b2)
    {
        byte[] bc = new byte[b1.length+b2.length];
        System.arraycopy(b1,0,bc,0,b1.length);
        System.arraycopy(b2,0,bc,b1.length,b2.length);
        return bc;
    }
    
    public static byte[] copyOf(byte[] b, int off, int len)
    {
        byte[] bc = new byte[len];
        System.arraycopy(b,off,bc,0,len);
        return bc;
    }
    
    public static byte[] lstrip(byte[] b, int lstrip)
    {
        int off, len = b.length;
        // Only the low byte of lstrip is compared; if every byte matches, the result is empty.
        for (off = 0; len > 0 && b[off] == (byte)lstrip; len--,off++);
        return copyOf(b,off,len);
    }
    
    public static void xtrace(PrintStream out, String msg, byte[] data)
    {
        out.println(msg+":");
        xtrace(out,data);
    }
    

    /**
     * Each line prints the offset as 6 hex characters and 16 bytes in hex, with extra spaces
     * before every 4th and 8th byte. An ASCII column follows; bytes are signed, so only values 33
     * to 126 print and all others show as blanks.
     */
    public static void xtrace(PrintStream out, byte[] data)
    {
        int off, pos, ch;
        for (off = 0; off < data.length; off += 16) {
            out.print(toHexString(off,6,' ')); out.print("  ");
            for (pos = 0; pos < 16; pos++) {
                if ((pos & 3) == 0) out.print(' ');
                if ((pos & 7) == 0) out.print(' ');
                if (off+pos < data.length) {
                    out.print(toHexString(data[off+pos]&0x0FF,2,'0'));
                } else {
                    out.print("  ");
                }
            }
            out.print("  |");
            for (pos = 0; pos < 16; pos++) {
                if (off+pos < data.length) {
                    ch = data[off+pos];
                    if (ch > 32 && ch < 127) out.print((char)ch);
                    else                     out.print(' ');
                } else {
                    out.print(' ');
                }
            }
            out.println('|');
        }    
    }
    
    public static void xtrace(String msg, byte[] data)
    {
        CryptoServerUtil.xtrace(System.out,msg,data);
    }
    
    public static void xtrace(byte[] data)
    {
        CryptoServerUtil.xtrace(System.out,data);
    }
    
    void loadLibrary(String libName) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = null;
        String tmpName = null;
        try {
            in = getClass().getResourceAsStream(MAP_FILE);
            if (in == null) {
              throw new FileNotFoundException("jar:"+MAP_FILE);
            }
            Properties map = new Properties();
            map.load(in); in.close(); in = null;
            String osname = System.getProperty("os.name");
            String osarch = System.getProperty("os.arch");
            String key = osname+"."+osarch;
            String val = map.getProperty(key);
            // The map is first looked up with the full os.name and then with a plain "Windows."
            // key, so one entry covers every Windows variant.
            if (val == null && osname.startsWith("Windows")) {
                val = map.getProperty("Windows."+osarch);
            }
            if (val == null) {
                throw new IOException("Native Library Mapping Propertiy not found: "+key);
            }
            // The loop stops at the first configuration whose resource exists; tmpName keeps the
            // last name tried and also supplies the temp file's extension.
            for (int i = 0; in == null && i < CFG.length; i++) {
                tmpName = "/"+val+CFG[i]+"/"+System.mapLibraryName(libName);
                // On AIX, a mapped name ending in .a is changed to .so.
                if (tmpName.endsWith(".a") && osname.equals("AIX")) {
                    tmpName = tmpName.replaceFirst(".a$",".so");
                }
                in = getClass().getResourceAsStream(tmpName);
            }
            if (in == null) {
                throw new FileNotFoundException("jar:/"+val+"-<cfg>/"+System.mapLibraryName(libName));
            }
            // The temp file keeps the library's extension, for example ".so" or ".dll".
            tmpFile = File.createTempFile(libName,tmpName.substring(tmpName.lastIndexOf('.')));
            out = new FileOutputStream(tmpFile);
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer,0,len);
            }
            out.close(); out = null;
            in.close();
            System.load(tmpFile.getPath());
        } finally {
            // cleanup temp files
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // If the new temp file cannot be deleted, at most the first three files in its
            // directory matching the library prefix and extension are deleted instead.
            if (tmpFile != null && !tmpFile.delete()) {
                File tmpDir = tmpFile.getParentFile();
                if (tmpDir != null) {
                    File[] olds = tmpDir.listFiles(new Filter(libName,tmpName.substring(tmpName.lastIndexOf('.'))));
                    for (int i = 0; i < olds.length && i < 3; i++) {
                        olds[i].delete();
                    }
                }
            }
        }
    }
    
    /**
     * Matches names that createTempFile produces for this library: the name prefix plus the
     * extension.
     */
    class Filter implements FilenameFilter {
        String start;
        String end;
        public Filter(String start, String end) {
            this.start = start; this.end = end;
        }
        public boolean accept(File dir, String name) {
            return name.startsWith(start) && name.endsWith(end);
        }
    }
    
    /**
     * Reads the given resource, or ERR_FILE when name is null, into p. A missing resource leaves p
     * unchanged and raises no error.
     */
    void getErrorList(Properties p, String name) throws IOException {
        InputStream in;
        in = getClass().getResourceAsStream((name != null) ? name : ERR_FILE);
        if (in != null) {
            p.load(in); in.close();
        }
    }
    
}
