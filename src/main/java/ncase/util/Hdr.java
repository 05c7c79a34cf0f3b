package ncase.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;

public class Hdr extends Hashtable implements KvpStore{

    /**
     * Source location recorded by load and by the FTP constructor; flush writes back to it and
     * getDir reads its parent folder name.
     */
    public String path;
    protected String user, pw;
    /**
     * True after any put or remove since the last reader-based load; flush does nothing while it
     * is false, and flush itself never lowers it.
     */
    public boolean needsFlushing;
    /**
     * Set by openFTPConnection and nulled by closeConnection and dispose, so it holds a live
     * connection only during an FTP load or flush.
     */
    protected FTPClient ftpc;
    protected long instanceTime;
    /**
     * Raw charset text kept by setCharset; null when unset or set blank.
     */
    protected String currentCharset = null;
    public Hdr() { }
    public Hdr(String user, String pw){ this.user=user; this.pw=pw; }
    /**
     * Credentials are stored before load so that an ftp: path can log in with them.
     */
    public Hdr(String p, String u, String pw) throws IOException{
      this.user=u; this.pw=pw; load(p);
    }
    public Hdr(Hashtable h) { copy(h); }
    public Hdr(String p) throws IOException { this(p, null, null); }
    /**
     * Loads whatever the given client returns for p; the client is not stored in the ftpc field,
     * and FTP errors surface as IOException.
     */
    public Hdr(FTPClient ftpc, String p)throws IOException{
      path=p;
      try{
        load(ftpc.get(p));
      }catch(FTPException ftpe){
        throw new IOException("Hdr:"+ftpe);
      }
    }
    public String getUser() { return user; }
    public String getPassword() { return pw; }
    public String getPath() { return path; }
    public void setUser(String u, String pw) {this.user=u; this.pw=pw;}
    /**
     * Keys are trimmed and lowercased with the system locale, so " Rows" and "rows" name one
     * entry; every put also marks the header as needing a flush.
     */
    public void put(String k, Object v)
    {
      needsFlushing = true;
      super.put(k.trim().toLowerCase(NCaseUI.getSystemLocale()), v);
    }
    /**
     * Uses the same key normalization as put, so lookups ignore case and outer spaces.
     */
    public Object get(String k){return super.get(k.trim().toLowerCase(NCaseUI.getSystemLocale()));}

    /**
     * The key reaches the table unchanged, so only the stored lowercase, trimmed form matches.
     */
    public void remove(String k ){
      needsFlushing = true;
      super.remove(k);
    }

    /**
     * Compares lowercased keys with the lowercased prefix and returns how many were removed; for
     * prefix "vr." the keys vr.a and vr.b are dropped and 2 is returned, while a null or blank
     * prefix returns 0.
     */
    public int removeAllKeysStartingWith(String k ){
      // fast non-exact matches

      if ( k == null || k.trim().length() < 1 )return 0;
      int count = 0;
      k = k.toLowerCase(NCaseUI.getSystemLocale());
      Enumeration allKeys = keys();
      String thisKey;
      while(allKeys.hasMoreElements()){
        thisKey = (String) allKeys.nextElement();
        if(thisKey.toLowerCase(NCaseUI.getSystemLocale()).startsWith(k)){
          ++count;
          remove(thisKey);
        }
      }
      return count;
    }

    /**
     * Splits at the first ":=" or, when there is none, at the first "=", so "a=b:=c" gives key
     * "a=b" and value "c", and "x=5" gives key "x" and value "5". Every path returns false, which
     * the loaders read as "keep going", so whole sources are read.
     */
    public boolean addLine(String line) {
      try{
        // parse into key and value strings
        int idx = line.indexOf(":=");
        int bump = 2;
        if(idx < 0){
          idx = line.indexOf("=");
          bump = 1;
        }


        // 0 means the separator starts the line and the key would be empty; -1 means no separator,
        // so such lines are skipped.
        if(idx <= 0) return false;

        String key = line.substring(0, idx);
        String val = line.substring(idx+bump);
        addRawKVP(key, val);
        return false;
      }catch(Exception e){ return false; }
    }
    /**
     * Hook between parsing and storage; the value is stored untrimmed while put normalizes the
     * key.
     */
    protected void addRawKVP(String key, String val){

      put(key, val);
    }

    /**
     * path is recorded before anything else, even when p is null and nothing is read; ftp: paths
     * are fetched over a new connection, other paths are read as UTF-8 files.
     */
    public void load(String p) throws IOException
    {
      path = p;
      if(p == null) return;
      if(p.startsWith("ftp:")){
        String ftpPath;
        try{
          ftpPath = openFTPConnection(p);
        }catch(Exception e){  // ftp failures are wrapped and rethrown as IO
          throw new IOException("Hdr.load( "+p+" ) :"+e);
        }
        try{
          load(ftpc.get(ftpPath));
          closeConnection(null);
        }catch(Exception e){
          // retry with a leading slash
          if(!ftpPath.startsWith("/")){
            try{
              load(ftpc.get("/"+ftpPath));
            }catch(Exception ee){
              // close and rethrow out.
              closeConnection(null);
              throw new IOException("Hdr.load( "+ftpPath+" ) :"+e);
            }
          }
          closeConnection(null);
        }
      }else{

        /*** look for Windows File Protocol on this path and fix it up. ***/
        if(p.startsWith("file:/")) p = p.substring(6);
        // The six-character file:/ prefix has been stripped above, so file:/C:/h/x.hdr opens
        // C:/h/x.hdr.
        InputStreamReader in = new InputStreamReader(new FileInputStream(p), "utf-8");
        load(new BufferedReader(in, 4096));
      }
    }

    /**
     * Reads the stream as UTF-8 lines; any failure is dropped, leaving whatever entries were
     * already added.
     */
    public void load(InputStream p) { try {
                                                        load(new BufferedReader(new InputStreamReader(p, "utf-8"), 4096));
                                                        } catch (Exception e) { } }
    /**
     * Feeds lines to addLine until the reader ends or addLine returns true, then closes the reader
     * and clears needsFlushing because the entries now match the source. EOFException ends
     * quietly; other exceptions are traced at level 2 with the path and keep the entries read so
     * far.
     */
    public void load(BufferedReader br){
      String line=null;
      try{
        // read lines until no more lines to read
        while( (line=br.readLine())!=null ){
          if ((line != null) && (addLine(line))){
            break;
          }
        }
      }catch(EOFException eofe){
          // early EOF will be trapped
      }catch(Exception e){
        // other terminations are traced
        NCaseUI.trace("Hdr", "load terminated by Exception:"+e+"<"+path+">", 2);
      }
      try{ br.close(); }catch(Exception ec){ }
      needsFlushing = false;
    }


    /**
     * Decodes UTF-8, falling back to the platform default charset, and loads through loadFromText,
     * which, unlike the reader-based loads, leaves needsFlushing raised by its puts.
     */
    public void load(byte[] streamedHeaderData) {

      String header = null;
      try {
    	  header = new String(streamedHeaderData, "utf-8");
      } catch (UnsupportedEncodingException e) {
    	  NCaseUI.trace("Hdr", "No Support for UTF-8 Encoding", 2);
    	  header = new String (streamedHeaderData); //try default encoding
      }
      loadFromText(header);


     }

    public void loadFromText(String header) {
        try {
          String line;
          // Splitting on newlines skips empty lines, and a carriage return stays at the end of the
          // value.
          StringTokenizer allLines = new StringTokenizer(header, "\n");
          while(allLines.hasMoreTokens()) {
            line = allLines.nextToken();
            //Translating "\\" for a single "\":
            if (line.indexOf("\\\\") >= 0) {
              // The two-character delimiter string is a set holding only the backslash, so every
              // run of backslashes in such a line becomes one and leading ones drop: text k:=C:\\d
              // becomes k:=C:\d. This undoes the doubling made by toLinesString; lines with only
              // single backslashes are left alone.
              StringTokenizer parts = new StringTokenizer(line, "\\\\");
              String partialLine = null;
              // A line made only of backslashes has no token, and the exception ends the whole
              // load at the outer catch.
              partialLine = parts.nextToken();
              while (parts.hasMoreTokens()) {
                String part = parts.nextToken();
                if (part.length() > 0) {
                  partialLine = partialLine + "\\" + part;
                }
              }
              // Trailing delimiters yield no token, so a line ending in a doubled backslash gets
              // its single one back here.
              if (line.endsWith("\\\\")) {
                partialLine += "\\";
              }
              line = partialLine;
            }

            if (addLine(line))
              break;
          }
        } catch (Exception e) { }

    }
    /**
     * Returns the name of the folder holding path, e.g. b for /a/b/c.hdr; a null path or one
     * without a parent gives null through the caught exception.
     */
    public String getDir()
    {
     try{
        File f = new File(this.path);
        f = f.getParentFile();
        return f.getName();
      }catch(Exception e) {
           return null;
      }
    }

    public void flush() throws IOException
    {
      if(!needsFlushing) return;
      if(path.startsWith("ftp://")){
        String ftpPath;
        try{
          ftpPath = openFTPConnection(path);

        }catch(Exception e){
          throw new IOException("Hdr.flush( "+path+" ) :"+e);
        }
        try{
          ftpc.put(toLinesString().getBytes("utf-8"), ftpPath);
          closeConnection(null);
        }catch(Exception e){
          try{
            closeConnection(null);
          }
          catch(Exception ec){ }
          throw new IOException("Hdr.flush( "+path+" ) :"+e);
        }
      }else{
      /*** look for Windows File Protocol on this path and fix it up. ***/
      int i;
      OutputStreamWriter fw;
      // No colon, or one at index 0 to 2 such as the drive in C:/x, keeps the path; a later colon
      // drops everything up to it, so file:/x/h.hdr becomes /x/h.hdr.
      if((i=path.indexOf(":")) < 3)     fw = new OutputStreamWriter(new FileOutputStream(path), "utf-8");
      else                              fw = new OutputStreamWriter(new FileOutputStream(path.substring(i+1)), "utf-8");
      BufferedWriter out = new BufferedWriter(fw);
      // keys() and elements() walk the table in the same order, so stepping them together pairs
      // each key with its value.
      Enumeration keyTable = keys();
      Enumeration elementTable = elements();
      try{
        // The loop ends when nextElement throws at the end of the table, and the catch then
        // flushes and closes the writer. Only String values are written, as stored, without the
        // backslash doubling of toLinesString.
        while (true){
          String key = (String) keyTable.nextElement();
          Object value = elementTable.nextElement();
          if(value instanceof String){
            if( isMapsIntrinsic(key)){
              // Intrinsic keys get their first letter uppercased, so file version is written as
              // File version.
              String newKey = key.substring(0,1).toUpperCase(NCaseUI.getSystemLocale())
								+ key.substring(1);
              out.write(newKey+":="+(String)value+"\n");
            }else
              out.write(key+":="+(String)value+"\n");
          }
        }
      }catch(Exception e){ out.flush(); out.close();}
    }
   }

   /**
    * Names the keys whose first letter flush capitalizes in local files.
    */
   public boolean isMapsIntrinsic(String k){
      return k.startsWith("dimension[") || k.startsWith("element")
                || k.equals("file version") || k.equals("number of dimensions")
                || k.equals("image type");
   }
   public void putInteger(String key, int value) { put(key, ""+value); }
   public void putInteger(String key, int value, int index) { put(key+"["+index+"]", ""+value); }

   /**
    * A stored "true" in any case, or "1", is true and any other value false; an absent key gives
    * defaultTo.
    */
   public boolean getBoolean(String k, boolean defaultTo)
   {
     String value = getString(k);
     if(value == null) return defaultTo;
      return (value.equalsIgnoreCase("true") || value.equals("1"));
   }

   public boolean getBoolean(String k) { return getBoolean(k, false); }

   /***
    *  Parses a decimal or a 0x-prefixed hexadecimal integer.
    */
   public static int intValueOf(String strHexOrIntNum){
      int result = 0;
      // Only a lowercase 0x counts as hex, and it is tested before trimming, so "0x1F" gives 31
      // while " 0x1F" throws NumberFormatException.
      if(strHexOrIntNum.startsWith("0x")){   // Hex
         result =  Integer.parseInt(strHexOrIntNum.substring(2).trim(), 16);
      }else{ // plain
         result = Integer.parseInt(strHexOrIntNum.trim());
      }
     return result;
   }

   /**
    * Returns the eight IEEE 754 bytes, least significant first: 1.0 has bits 0x3FF0000000000000
    * and yields 00 00 00 00 00 00 F0 3F.
    */
   public static byte[] doubleValueOf(String strDoubleNum){
      long bits = Double.doubleToLongBits(new Double(strDoubleNum));
      byte[] buf = new byte[8];
      for (int x = 0; x < buf.length; ++x)
         buf[x] = (byte) ((bits >> (8 * x)) & 0xff);

      return buf;
   }

      /**
       * Same little-endian layout for four float bytes: 1.0 has bits 0x3F800000 and yields 00 00
       * 80 3F.
       */
      public static byte[] floatValueOf(String strFloatNum){
      int bits = Float.floatToIntBits(new Float(strFloatNum));
      byte[] buf = new byte[4];
      for (int x = 0; x < buf.length; ++x)
         buf[x] = (byte) ((bits >> (8 * x)) & 0xff);

      return buf;
   }

  /**
   * Missing, blank and "unknown" values give 0, as does other unparseable text after a level 2
   * trace.
   */
  public int getInteger(String k){
      String value = getString(k);
      if(value == null) return 0;
      if(value.trim().length() == 0) return 0;
      try{
          return intValueOf(value);
      } catch(Exception e){
        if ("unknown".equalsIgnoreCase(value)) return 0;

        /** check for string of the form:  0xffff1234 **/
        if(value.startsWith("0xf")){
          try{
            // 0xffff1234 is out of the signed int range, so its 16-bit halves are parsed apart and
            // joined: 0xFFFF << 16 | 0x1234 is the int -60876.
            return (Integer.parseInt(value.substring(2,6), 16) << 16)
                                          | Integer.parseInt(value.substring(6), 16);
          }catch(Exception es){
          }
        }
        NCaseUI.trace("Hdr", "getInteger for key = "+k+" from non integer value=\""+value+"\"", 2);
        return 0;
      }
  }
  public int[] getIntegerArray(String k) {
    return getIntegerArray(k, ",");
  }
  public int[] getIntegerArray(String k, String delim){
      Object rawValue = get(k);
      // byte[] has no useful toString, so this is a specialized byte[] parser for OW DICOM values.
      if(rawValue instanceof byte[]){
        // The value representation comes from the companion key vr.<k>; only OW byte data is
        // decoded, other byte[] types give an empty array.
        String datatype = getString("vr."+k);
        if("OW".equals(datatype)){
          byte[] bigshorts = (byte[]) rawValue;
          if((bigshorts.length & 1) == 1)
            NCaseUI.trace("Hdr", "getIntegerArray - OW byte stream is odd length "+k+"["+bigshorts.length+"]", 3);
          // Halving the length drops an odd final byte.
          int[] shorts =  new int[bigshorts.length >> 1];

          for(int i = 0, j = 0; i < shorts.length; ++i){
            // Unsigned little-endian words: bytes 34 12 give 0x1234, which is 4660; j advances
            // twice per word.
            shorts[i] = ((bigshorts[(j+1)] & 0xff) << 8) | (bigshorts[j++] & 0xff);
            ++j;
          }
          return shorts;
        }else{
          NCaseUI.trace("Hdr", "getIntegerArray - byte stream is not OW for "+k+"["+datatype+"]", 3);
          return new int[0];
        }
      }

      // Splits at any character of delim; a token that fails to parse stays 0, so 1,0x10,x gives
      // 1, 16, 0.
      String value = getString(k);
      if(value == null) return new int[0];
      if(value.trim().length() == 0) return new int[0];
      StringTokenizer toker = new StringTokenizer(value, delim);
      int[] ints = new int[toker.countTokens()];
      for(int i = 0; i < ints.length; ++i){
          try{
            ints[i] = intValueOf(toker.nextToken());
          } catch(Exception e){
          }
      }
      return ints;
  }

  /**
   * Works like the string branch of getIntegerArray: bad tokens stay 0.0, and missing or blank
   * values give an empty array.
   */
  public double[] getDoubleArray(String k, String delim){
      String value = getString(k);
      if(value == null) return new double[0];
      if(value.trim().length() == 0) return new double[0];
      StringTokenizer toker = new StringTokenizer(value, delim);
      double[] doubles = new double[toker.countTokens()];
      for(int i = 0; i < doubles.length; ++i){
          try{
            doubles[i] =  new Double(toker.nextToken()).doubleValue();
          } catch(Exception e){
          }
      }
      return doubles;
  }



  /**
   * Indexed forms build keys such as k[2] and k[1][3] before the plain lookup.
   */
  public int getInteger(String k, int index){return getInteger(k+"["+index+"]");}
  public int getInteger(String k, int row, int column){ return getInteger(k+"["+row+"]["+column+"]");}
  public void putFloat(String key, float value) { put(key, ""+value); }
  public void putFloat(String key, float value, int index) { put(key+"["+index+"]", ""+value); }
  /**
   * Missing, blank or unparseable text gives 0.0, the last after a level 3 trace.
   */
  public float getFloat(String k){
      String value = getString(k);
      if (value == null) return (float) 0.0;
      value = value.trim();

      if(value.length() < 1) return (float) 0.0;

      try{
          return Float.valueOf(value.trim()).floatValue();
      } catch(Exception e){
          NCaseUI.trace("Hdr", "getFloat value of "+k+" => "+e, 3);
          return (float) 0.0;
      }
  }
  public float getFloat(String k, int index){return getFloat(k+"["+index+"]");}
  public float getFloat(String k, int row, int column){ return getFloat(k+"["+row+"]["+column+"]");}

   /**
    * Splits the value at backslashes and returns the entry at index, e.g. 1.5\2.5 at index 1 gives
    * 2.5. Every token up to index is parsed first, so a bad earlier token, a missing key or an
    * index past the end gives 0.0.
    */
   public float getFloatAt(String k, int index)
   {
      String buf;
      float flt;
      try{
          k = getString(k);
          int i=0;
          StringTokenizer st = new StringTokenizer(k, "\\");
          while(st.hasMoreTokens()){
            buf=st.nextToken();
            flt = Float.valueOf(buf.trim()).floatValue();
            if(i == index) return flt;
            i++;
          }
          return (float) 0.0;
      }catch(Exception e){
          return (float) 0.0;
      }
   }

   /**
    * byte[] values are decoded with the system charset; if that charset is unsupported, the trace
    * is printed and the array's default toString is returned.
    */
   public String getString(String k)
   {
      Object value = get(k);
      if (value == null) return null;
      if(value instanceof String) return (String) value;
      if(value instanceof byte[]) {
          try {
              return new String((byte[]) value, 0, ((byte[])value).length,
                                NCaseUI.getSystemCharset());
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
      }

      return value.toString();
   }
   /**
    * Same conversions as getString(k), with def returned only when the key is absent.
    */
   public String getString(String k, String def){
       Object obj = get(k);

       if(obj == null) return def;
       if(obj instanceof String) return (String)obj;
       if(obj instanceof byte[]) {
           try {
               return new String ((byte[]) obj, 0, ((byte[])obj).length,  NCaseUI.getSystemCharset());
           } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
           }
       }

       return obj.toString();
   }
   public String getString(String k, int index){return getString(k+"["+index+"]");}
   // returns the value of the first key that is present
   public String getString(String kAry[]){

        // When no key matches, the index runs past the array and the caught exception becomes
        // null; a null array also gives null.
        try{
          int i=0;
          String value;
          do{value = getString(kAry[i++]);
          }while(value == null);
          return value;
        }catch(Exception e){return null;}
   }

   // grab the items from a single sequence
   public Hdr getSequenceItems(String k, int index)
   {
     // Keys starting with k[index]. are copied with that prefix removed, so seq[0].x becomes x; k
     // is matched as given against the stored lowercase keys.
     Hdr itemsOnly = new Hdr();
     Enumeration keyTable = keys();
     Enumeration elementTable = elements();
     String key=null;
     Object value=null;
     String searchKey = k+"["+index+"].";
     while(elementTable.hasMoreElements()){
        key = (String) keyTable.nextElement();
        value =  elementTable.nextElement();
        if(key.startsWith(searchKey)){
           itemsOnly.put(key.substring(searchKey.length()), value);
        }
     }
     return itemsOnly;
   }

   // count the items from a single sequence
   // returns 0 unless the lowest index found is 0
   //
  public int countSequenceItems(String k){
     // Tracks the lowest and highest n over keys of the form k[n].; keys lacking "]." or with a
     // non-numeric n throw and are skipped. Gaps are not checked, so indices 0 and 2 give 3 while
     // indices 1 and 2 give 0.
     Enumeration keyTable = keys();
     String key=null;
     String searchKey = k+"[";
     int searchKeyLength = searchKey.length();
     int closebracketIndex;
     int numIndex;
     int lowIndex =99999;
     int tw = -1;
     while(keyTable.hasMoreElements()){
        key = (String) keyTable.nextElement();
        if(key.startsWith(searchKey)){
            try{
               closebracketIndex = key.indexOf("].", searchKeyLength);
               numIndex = Integer.parseInt(key.substring(searchKeyLength, closebracketIndex));
               if(numIndex < lowIndex)lowIndex = numIndex;
               if(numIndex > tw) tw = numIndex;
            }
            catch(Exception e){
               // This header is not indexed
            }
        }
     }
     if(lowIndex == 0)
        return tw-lowIndex+1;
     else
        return 0;
   }


   /**
    * This method should be painfully simple.  Just get all key values
    * from the current point down.
    * examples:
    * hdr is:
    *   alpha.beta.gamma.one=1
    *   alpha.beta.delta.two=2
    *   alpha.beta.three=3
    *   alpha.beta.epsilon.four=4
    * then
    *   Hdr hdr2 = hdr1.getSubHdr("alpha.beta");
    * produces this structure in hdr2:
    *   gamma.one=1
    *   delta.two=2
    *   three=3
    *   epsilon.four=4
    */
   public Hdr getSubHdr(String root)
   {
      return getSubHdr(root, true);
   }

   /**
    * This method should be painfully simple.  Get all key values
    * matching the root as a prefix, or as a suffix if prefix is false.
    * examples:
    * hdr is:
    *   alpha.beta.gamma.one=1
    *   alpha.beta.delta.two=2
    *   alpha.beta.three=3
    *   alpha.beta.epsilon.four=4
    * then
    *   Hdr hdr2 = hdr1.getSubHdr("beta.three", false);
    * produces this structure in hdr2:
    *   alpha=3
    */
   public Hdr getSubHdr(String root, boolean prefix)
   {
      Hdr subHdr = new Hdr();
      String key;
      Object value;
      Enumeration keyTable = keys();
      Enumeration elementTable = elements();
      String dottedRootKey = root+".";
      // offset is the root length plus its dot; suffix mode cuts the same count from the end,
      // removing ".root".
      int offset = dottedRootKey.length();

      while(elementTable.hasMoreElements()){
         key = (String) keyTable.nextElement();
         value = elementTable.nextElement();
         if(prefix && key.startsWith(dottedRootKey)){
            // start with A.B.C.D -> return C.D
            subHdr.put(key.substring(offset), value);
         }else if(!prefix && key.endsWith("."+root)){
            // end in A.B.C.D -> return A.B
            subHdr.put(key.substring(0, key.length()-offset), value);
         }
      }
      return subHdr;
   }

   /**
    * Prints every entry to standard output as key:=value.
    */
   public void dump(){
      Enumeration keyTable = keys();
      Enumeration elementTable = elements();
      String key;
      Object value;
      while(elementTable.hasMoreElements()){
         key = (String) keyTable.nextElement();
         value =  elementTable.nextElement();
         System.out.println(key+":="+value); // always terminate with single "\n"
      }
   }

   /**
    * Builds the text that flush uploads over FTP, one key:=value line per entry in table order.
    */
   public String toLinesString(){
      Enumeration keyTable = keys();
      Enumeration elementTable = elements();
      String lines = "";
      String line;
      String key, newstring, remainder;
      Object value;
      EmptyStringTokenizer toker;
      while(elementTable.hasMoreElements()){
         key = (String) keyTable.nextElement();
         value = elementTable.nextElement();
         // Byte array values have no text form that loads back, so, as in the local flush, they
         // are not written.
         if(value instanceof byte[]) continue;
         line = value.toString();
         // Pieces between backslashes are joined with doubled backslashes, so C:\d is written as
         // C:\\d and loadFromText restores the single one.
         if(line.indexOf("\\") >= 0){
          toker = new EmptyStringTokenizer(line, "\\");
          newstring = toker.nextToken();
          while(toker.hasMoreTokens()) {
            remainder = toker.nextToken();
            if(remainder.length() > 0)
              newstring = newstring + "\\\\" +remainder;
          }
          if(line.endsWith("\\"))
            newstring += "\\\\";

          line = newstring;
        }
         lines = lines + key + ":=" + line + "\n";
      }
      return lines;
   }

   public static String[][] fromLinesString(String lines){
      int i=0;
      int line_s;
      String[][] buf = null;
      StringTokenizer toker = new StringTokenizer(lines, "\\");
      line_s=toker.countTokens();
      String temp[];
      temp = new String[line_s];
      while(toker.hasMoreTokens()) {
         temp[i] = toker.nextToken();
         i++;
      }
      for(i=0; i>line_s; i++){
         StringTokenizer toke2 = new StringTokenizer(temp[i], ":-");
         buf[i][0] = toke2.nextToken();
         buf[i][1] = toke2.nextToken();
      }
      return buf;
   }
   public void putString(String key, int index, String value){
      put(key+"["+index+"]", value);
   }
   /**
    * Counts k[0], k[1] and so on up to the first missing index, so entries at 0, 1 and 3 give 2.
    */
   public int getNumIndexedEntries(String key){
       int idx = 0;
       try{
           while(getString(key+"["+idx+"]") != null) idx++;
           return idx;
       } catch(Exception e){}
       return idx;
   }
   public String getString(String key, int row, int column){ return getString(key+"["+row+"]"+"["+column+"]");}
   /**
    * Returns the first key in table order whose value text equals value ignoring case, or null;
    * byte[] values compare by their default object text, not their bytes.
    */
   public String getKey(String value)
   {
      Enumeration keyTable = keys();
      Enumeration elementTable = elements();
      String v;
      String key;
      while(elementTable.hasMoreElements()){
         v = elementTable.nextElement().toString();
         key = (String) keyTable.nextElement();
         if(v.equalsIgnoreCase(value))  return key;
      }
      return null;
   }

   /**
    * Copies only entries whose values are String or byte[].
    */
   public void copy(Hashtable p){
      Enumeration keyTable = p.keys();
      Enumeration valTable = p.elements();
      Object val;
      while(valTable.hasMoreElements()){
          val = valTable.nextElement();
          String key = (String) keyTable.nextElement();
          // Keys pass through put, so they are normalized and needsFlushing is raised.
          if(val instanceof String || val instanceof byte[]){
              put(key, val);
         }
      }

   }
  /**
   * Copy only those elements which do not have common DICOM header keys of the form Dicom_tag[index]
   */
   public void copyNonIndexedKeys(Hdr p){
      Enumeration keyTable=p.keys();
      Enumeration valTable=p.elements();
      Object val;
      String key;

      while(valTable.hasMoreElements()){
        val = valTable.nextElement();
        key = (String) keyTable.nextElement();
        // A key ending in [n] with a decimal n, such as rows[2], is skipped; brackets holding
        // other text, such as a 0x tag, fail the parse and are copied.
        if(key.endsWith("]")){
            try{
                Integer.parseInt(key.substring(key.lastIndexOf("[")+1, key.lastIndexOf("]")));
            } catch(Exception e){
                put(key, val);
            }
        }else{
                put(key, val);
        }

     }
   }

  /**
   * Copies k[0], k[1] and so on as strings until the first missing index; byte[] values arrive
   * decoded by getString.
   */
  public void copyIndexedKey(Hdr other, String k){
   try{
      String value=null;
      int i=0;
      while((value=other.getString(k, i)) != null){
          putString(k, i++, value);
      }
   }catch(Exception e){ }
  }

  /**
   * Copy indexed values configured by the calling application to re-index the output array at 0
   */
  public void copyAndReIndexKey(Hdr other, String k, int sourceIdx, int numToGet){
   try{
      String value=null;
      int i=0, target = 0;
      // Stops after numToGet entries or at the first gap: sourceIdx 3 with numToGet 2 copies k[3]
      // to k[0] and k[4] to k[1].
      while(i < numToGet && (value=other.getString(k, sourceIdx++)) != null){
          putString(k, target++, value);
          ++i;
      }
   }catch(Exception e){ }
  }

  /**
   * Gathers entries as pairs through AlphabeticalKvpVector.addKvp. Without a group, keys starting
   * with [0x and 16 characters long go into one vector; with a group, keys of the form group[n].
   * followed by exactly 16 characters go into one bucket per n, joined in increasing n.
   */
  public Vector getOrderedDicomKvps(String groupName){
    Enumeration keyTable = keys();
    Enumeration valTable = elements();
    Object val;
    String key;
    final Vector returnVect;
    if(groupName == null){
      returnVect = new AlphabeticalKvpVector();
      while(valTable.hasMoreElements()){
         val = valTable.nextElement();
         key = (String) keyTable.nextElement();
         if(key.startsWith("[0x") && key.length() == 16) ((AlphabeticalKvpVector) returnVect).addKvp(key, val);
      }
    }else{
      int idx, endTagIdx;
      String searchGroup = groupName + "[";
      int searchGroupLen = searchGroup.length();

      AlphabeticalKvpVector currentIndex = null;
      Vector indexedSqVecs = new Vector();
      while(valTable.hasMoreElements()){
         val = valTable.nextElement();
         key = (String) keyTable.nextElement();
         if(key.startsWith(searchGroup)){
           try{
            // A key without "]." or with a non-numeric n throws and is skipped by the catch.
            endTagIdx = key.indexOf("].", searchGroupLen);
            idx = Integer.parseInt(key.substring(searchGroupLen, endTagIdx));
            if(key.length() - (endTagIdx + 2) != 16) continue;
            // setSize pads with nulls so any n can hold a bucket; an n with no keys stays null and
            // is traced when joining.
            if(idx >= indexedSqVecs.size()) indexedSqVecs.setSize(idx+1);

            currentIndex = (AlphabeticalKvpVector) indexedSqVecs.elementAt(idx);

            if(currentIndex == null){
               currentIndex = new AlphabeticalKvpVector();
               indexedSqVecs.setElementAt(currentIndex, idx);
            }
            currentIndex.addKvp(key, val);
           }catch(Exception e){
             // This key is not element indexed.
           }

         }
      }
      returnVect = new Vector();
      for(int i=0; i< indexedSqVecs.size(); i++){
        currentIndex = (AlphabeticalKvpVector)indexedSqVecs.elementAt(i);
        if(currentIndex == null){
            NCaseUI.trace("Hdr", "getOrderedDicomKvps found missing index "+i,2);
        }else{
            for(int j=0; j < currentIndex.size(); j++){
              returnVect.addElement(currentIndex.elementAt(j));
            }
        }
      }
    }
    return returnVect;
  }
   public String openFTPConnection(String p)
   throws FTPException, IOException{
      String host = p.substring(6, p.indexOf("/", 6));
      ftpc = new FTPClient(host);
      ftpc.login(user, pw);
      ftpc.setType(FTPTransferType.BINARY);
      return p.substring(7+host.length());
   }

   public FTPClient getFTPConnection() { return ftpc; }
   /**
    * Quits the session and closes in, ignoring failures, so either may be null; ftpc is cleared in
    * every case.
    */
   public void closeConnection(InputStream in){
      try{ ftpc.quit(); }catch(Exception e){}
      try{ in.close(); }catch(Exception e){}
      ftpc = null;
   }
   /**
    * Drops path, credentials and the connection reference and removes all entries; the connection
    * is not quit.
    */
   public void dispose(){
      path = null; user = null; pw = null;ftpc = null;
      this.clear();
   }
   /******************************************************************
   * This method estimates the encoded size of the header.
   *******************************************************************/
   public int estimateHdrSize(){ return estimateHdrSize(true);}
   /**
    * With dicomOnly, only keys starting with [0x, ending with ] and 16 characters long count, each
    * as 8 plus its value length. Otherwise each key counts its length plus 3 for := and the
    * newline, so rows=512 adds 4+3+3 = 10. String values add their char count, byte[] their byte
    * count, other values nothing.
    */
   public int estimateHdrSize(boolean dicomOnly){
     int total = 0;
     String key;
     Object el;
     Enumeration keyTable = keys();
     Enumeration elementTable = elements();
     while(keyTable.hasMoreElements()){
       key = (String) keyTable.nextElement();
       el = elementTable.nextElement();
       if(!dicomOnly || (key.startsWith("[0x") && key.endsWith("]") && key.length() == 16)){
        if(dicomOnly){ // fixed size per DICOM tag
          total+=8;
        }else  // key plus ":=" and line end
          total+=key.length()+2+1;
        // only String and byte[] values are counted.
        if(el instanceof String) total+=((String)el).length();
        else if(el instanceof byte[]) total += ((byte[]) el).length;
      }
     }
     return total;
   }
   /**
    * A blank encoding clears the charset, and null leaves it null; anything else is stored
    * untrimmed.
    */
   public void setCharset(String encoding) {
       if (encoding != null && encoding.trim().length() <1)
           currentCharset = null;
       else
           currentCharset = encoding;
   }
   /**
    * Returns null when unset, otherwise the primary charset that DicomCharsets takes from the
    * stored value.
    */
   public String getDefaultCharset() {
       if (currentCharset == null)
           return null;
       else
           return new DicomCharsets(currentCharset).getPrimary();
   }
   public String getCharsets() { return currentCharset; }

    /**
     * Packs a comma list into little-endian 16-bit pairs, keeping the low 16 bits of each: 1,0x102
     * gives 01 00 02 01. A bad token throws.
     */
    protected byte[] getShortArray(String numberList){
      StringTokenizer strshrtToker = new StringTokenizer(numberList, ",");
      int numShrt = strshrtToker.countTokens();
      byte[] shorts = new byte[numShrt*2];
      int pos=0;
      int shval;
      for(int i = 0; i < numShrt; ++i){
        shval = intValueOf(strshrtToker.nextToken().trim());
        shorts[pos++] = (byte)(shval &0xFF);
        shorts[pos++] = (byte)((shval>>8) & 0xFF);
      }
      return shorts;
    }
    /**
     * Same packing, but any error yields an empty array; tokens are not trimmed first, so a space
     * before 0x makes the whole list fail.
     */
    protected byte[] encodeShortArray(String numberList){
      try{
        StringTokenizer strshrtToker = new StringTokenizer(numberList, ",");
        int numShrt = strshrtToker.countTokens();
        byte[] shorts = new byte[numShrt*2];
        int pos=0;
        int shval;
        for(int i = 0; i < numShrt; ++i){
          shval = intValueOf(strshrtToker.nextToken());
          shorts[pos++] = (byte)(shval &0xFF);
          shorts[pos++] = (byte)((shval>>8) & 0xFF);
        }
        return shorts;
      }catch(Exception e){
        return new byte[0];
      }
    }

    /**
     * Step 0 repeats shl: (3, 7) gives three words of 7.
     */
    protected byte[] encodeShortArray(int arrayLenThenStart, int shl){
      return encodeShortArray(arrayLenThenStart, shl, 0 );
    }
    /**
     * The wrap point lies past the run, so with step 1 the values just count up: (3, 7, 1) gives
     * 7, 8, 9.
     */
    protected byte[] encodeShortArray(int arrayLenThenStart, int shl, int shstep){
      return encodeShortArray(arrayLenThenStart, shl, shstep, arrayLenThenStart+shl);
    }
    /**
     * Writes arraySize little-endian words starting at shl and adding shstep, returning to shl
     * after writing a value equal to wrapAt: (5, 7, 1, 8) gives 7, 8, 7, 8, 7. The test is
     * equality, so a step that jumps past wrapAt never wraps.
     */
    protected byte[] encodeShortArray(int arraySize, int shl, int shstep, int wrapAt){
      byte[] shorts = new byte[arraySize*2];
      int pos=0;
      for(int i = shl, sz=0; sz < arraySize; ++sz){
        shorts[pos++] = (byte)(i &0xFF);
        shorts[pos++] = (byte)((i>>8) & 0xFF);
        i = (i==wrapAt ? shl : i + shstep);
      }
      return shorts;
    }
     /**
      * Writes rows blocks of arraySize words; the value stays fixed within a block and grows by
      * shstep between blocks: shl 2, size 3, step 5, rows 2 gives 2, 2, 2, 7, 7, 7.
      */
     protected byte[] encodeShortArray(short shl, int arraySize, int shstep, int rows){
      byte[] shorts = new byte[rows*arraySize*2];
      int pos=0;
      for(int r=0, sl = shl; r < rows; ++r, sl += shstep){
          for(int i = sl, sz=0; sz < arraySize; ++sz){
            shorts[pos++] = (byte)(i &0xFF);
            shorts[pos++] = (byte)((i>>8) & 0xFF);
          }
      }
      return shorts;
    }
   }
