package reporting.swing.pregenerated;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import ncase.util.NCaseUI;

public class PregenReportHandler implements FileFilter
{
  // Static class variable.
  // this is so that if someone wants to override the default,
  // they can.
  private static String sTemplateRoot;
  static
  {
    // The default is taken once at class load; setTemplateRoot changes it for every instance.
    sTemplateRoot = NCaseUI.getUserRoot() + "TemplateRoot/";
  }
  
  /**
   * Default constructor - just constructs the object.
   */
  public PregenReportHandler()
  {
    
  }
  
  /**
   * This constructor allows a person to set the template root
   * dynamically.
   * @param rootString the new rootString
   */
  public PregenReportHandler(String rootString)
  {
    setTemplateRoot(rootString);
  }
  
  /**
   * Allows the system to set the template root programatically.  
   * @param rootString the new rootstring.  not verified.
   */
  public static void setTemplateRoot(String rootString)
  {
    sTemplateRoot = rootString;
  }
  
  /**
   * Allows a users of this interface to get the current
   * template root.
   * @return a string of the current template root.
   */
  public static String getTemplateRoot()
  {
    return sTemplateRoot;
  }
  
  /**
   * Returns a list of files (templates) in the given directory.
   * @param referrer the name of the referring panel
   * @param cont the name of the container we are looking at
   * @return a list of strings of templates in this directory.
   * null is returned if the directory is not found.
   */
  public String[] getOptions(String referrer, String cont)
  {
    // Path parts are joined without checks, so names containing separators reach other
    // directories.
    File dir = new File(sTemplateRoot + "/" + referrer + "/" + cont + "/");
    if ((dir.exists()) && (dir.isDirectory()))
    {
      // The filter excludes subdirectories; listFiles may still return null on an I/O error.
      return getFileNames(dir.listFiles(this));
    } else
    {
      return null;
    }
  }
  
  /**
   * This allows a user to grab the text of a given file, based
   * on the given template root.
   * @param referrer the name of the referring panel.
   * @param cont the name of the container we are looking at.
   * @param pregenFileName the name of the template we want to
   * look at.  Probably should do some verification on this,
   * making sure we are only working -within- a given template
   * area.
   * @return the file's lines joined into one string, or null
   * if the file is not found.
   */
  public String getPregenText(
      String referrer,
      String cont,
      String pregenFileName
      )
  {
    File f = new File(sTemplateRoot + "/" + referrer + "/" + cont + "/" + pregenFileName);
    if ((f.exists()) && (f.isFile()))
    {
      BufferedReader br = null;
      try {
        FileReader fr = new FileReader(f);
        br = new BufferedReader(fr);
      } catch (FileNotFoundException fnfe) {
        fnfe.printStackTrace();
      }
      String line = null;
      StringBuffer sb = new StringBuffer();
      do {
        try {
          // A read error ends the loop with the text read so far.
          line = br.readLine();
        } catch (IOException ioe) {
          ioe.printStackTrace();
          line = null;
        }
        // Lines are joined without their line breaks.
        if (null != line) { sb.append(line); }
      } while (null != line);
      try {
        br.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      return new String(sb);
    } else {
      return null;
    }
  }
  
  private String[] getFileNames(File[] f)
  {
    String[] rv = new String[f.length];
    for (int i = 0; i < f.length; i++)
    {
      rv[i] = f[i].getName();
    }
    return rv;
  }
  
  /**
   * Only plain files are accepted, so folders do not appear as templates.
   */
  public boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return false;
    }
    return true;
  }
 
}
