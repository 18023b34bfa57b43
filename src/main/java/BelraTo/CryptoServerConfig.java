/*
 * Wraps a java.util.Properties table loaded from a stream or a file and reads typed values from
 * it. Each getter returns the caller's default when the key is absent. Values are trimmed before
 * use, except in getStringValues, which splits the raw text on single spaces, so a double space
 * yields an empty element.
 */
package BelraTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CryptoServerConfig {

    private  Properties config = new Properties();
    
    public CryptoServerConfig(InputStream configStream) throws IOException {
      config.load(configStream);
    }
    
    public CryptoServerConfig(String cfgFile) throws IOException{
      try (InputStream in = new FileInputStream(cfgFile)) {
        config.load(in);
      }
    }
    
    public void dump() {
      System.out.println(config.toString());
    }
    
    public boolean exist(String key)  {
      return config.getProperty(key) != null;
    }
    
    public byte[] getValue(String key, byte[] def) {
      String val = config.getProperty(key);
      return val == null ? def : val.trim().getBytes();
    }
    
    public int getInt(String key, int def) throws NumberFormatException {
      String val = config.getProperty(key);
      if (val == null) return def;
      
      int pos, multi = 1;
      val = val.toLowerCase();
      // A unit suffix counts only after at least one character (index above zero), and it scales
      // the number by decimal powers of 1000. Example: "4 KB" lowercases to "4 kb", pos is 2, "4 "
      // trims to 4, giving 4000. Products beyond the int range wrap around.
      if ((pos = val.indexOf("kb")) > 0) 
        multi = 1000;
      else if ((pos = val.indexOf("mb")) > 0) 
        multi = 1000*1000;
      else if ((pos = val.indexOf("gb")) > 0) 
        multi = 1000*1000*1000;
      
      if (pos > 0) val = val.substring(0, pos);
      return Integer.parseInt(val.trim()) * multi;
    }
    
    public boolean getBoolean(String key, boolean def) throws NumberFormatException {
      String val = config.getProperty(key);
      if (val == null) return def;
      val = val.trim();
      if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("y")) {
        return true;
      } else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("n")) {
        return false;
      }
      // Any other text must be an integer, with nonzero meaning true; anything else makes parseInt
      // throw NumberFormatException.
      return Integer.parseInt(val) != 0;
    }
    
    public String getString(String key, String def) {
      String val = config.getProperty(key);
      return val == null ? def : val.trim();
    }
    
    public String[] getStringValues(String key, String[] def) {
      String val = config.getProperty(key);
      return val == null ? def : val.split(" ");
    }
    
    public void add(String key, String value) {
    	config.setProperty(key, value);
    }
}
