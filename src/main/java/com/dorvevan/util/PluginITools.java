/*
 * Finds the plugin home, checks and parses its plugin.list into PluginElement objects, writes the
 * list back, builds jars and deletes installed plugin files. All of these methods share the static
 * PluginIDataBag.DIR_INFO_PJHOME, which allocatePJDirectory sets to a server URL or a local
 * directory ending in a separator. The other methods append names to that value, so
 * allocatePJDirectory must return true before any of them is called. Failures are shown to the
 * user as modal error dialogs and then reported to the caller as false, null or a negative code.
 */
package com.dorvevan.util;

import com.dorvevan.PluginIDataBag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JOptionPane;

import ncase.util.NCaseUI;

/**
 * 
 * <code>PluginITools</code> performs some service tasks
 * needed by plugin installer or manager.
 *
 */
public class PluginITools
{
  /**
   * Check that the plugin list is reachable on the server, or readable
   * and writable in the default plugins directory.
   * 
   * @return true or false
   */
  public static boolean checkSystem()
  {
    //look at server
    if(PluginIDataBag.DIR_INFO_PJHOME.startsWith("http"))
    {
      System.out.println("PluginITools checkSystem @"+PluginIDataBag.DIR_INFO_PJHOME);

      // For a server home, reachability is tested only by opening and closing the list's stream.
      // Any exception returns false without a dialog, unlike the local branch.
      try
      {
        (new URL(PluginIDataBag.DIR_INFO_PJHOME+"plugin.list")).openConnection().
          getInputStream().close();
      }
      catch(Exception e) {return false;}
    }
    else
    {
      // For a local home, read access and write access are each proved by opening and closing a
      // stream on plugin.list.
      File file=new File(PluginIDataBag.DIR_INFO_PJHOME+"plugin.list");

      FileInputStream fis=null;
      FileOutputStream fos=null;

      if(file.exists())
      {
        try
        {
          fis=new FileInputStream(file);
          fis.close();
          fis=null;
        }
        catch(FileNotFoundException fe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AUROPN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fis=null;
          return false;
        }
        catch(IOException ioe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURRED,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fis=null;
          return false;
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURUKN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fis=null;
          return false;
        }

        try
        {
          // Append mode matters here: opening without it would truncate an existing plugin list
          // just to test write access.
          fos=new FileOutputStream(file, true);
          fos.close();
          fos=null;
        }
        catch(FileNotFoundException fe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AUROPN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
        catch(IOException ioe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURWRT,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURUKN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
      }
      else
      {
        try
        {
          // When the list is missing, an empty one is created. This proves the directory is
          // writable and leaves loadPluginList a file it can open.
          fos=new FileOutputStream(file);
          fos.close();
          fos=null;
        }
        catch(FileNotFoundException fe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AUROPN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
        catch(IOException ioe)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURWRT,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURUKN,
              PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
          fos=null;
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Allocate the path to default plugins directory.
   * 
   * @return true or false
   */
  public static boolean allocatePJDirectory()
  {
    // The same subdirectory name is used for the server URL and for the local Windows search.
    final String subdir="plugin";

    //look at server
    String server=NCaseUI.getServer();
    // A server setting takes priority over any local lookup. A server value S gives the home S +
    // "/plugin/", whose trailing slash lets "plugin.list" be appended directly.
    if(server!=null&&server.startsWith("http"))
    {
      PluginIDataBag.DIR_INFO_PJHOME=server+"/"+subdir+"/";
      System.out.println("PluginITools plugin url = "+PluginIDataBag.DIR_INFO_PJHOME);
      return true;
    }

    //look at windows systems
    if(PluginIDataBag.PROP_OSNM.indexOf("windows")>-1)
    {
      // On Windows, the fixed base directory is searched one level deep for a child that contains
      // a "plugin" directory. The OS name is matched against lowercase "windows".
      PluginIDataBag.DIR_INFO_PJHOME="C:\\Program Files\\Example Vendor\\Dicom Explorer";
      File targetDir=new File(PluginIDataBag.DIR_INFO_PJHOME);

      if(targetDir.exists()&&targetDir.isDirectory())
      {
        String[] fileList=targetDir.list();
        File targetFile;

        // File.list gives no order guarantee, so if several children hold a plugin directory,
        // which one is chosen depends on that order.
        for(int i=0; i<fileList.length; i++)
        {
          targetFile=new File(PluginIDataBag.DIR_INFO_PJHOME+
              PluginIDataBag.PROP_SPET+fileList[i], subdir);
          if(targetFile.exists()&&targetFile.isDirectory())
          {
            // The result is base + sep + child + sep + "plugin" + sep. The trailing separator lets
            // callers append file names.
            PluginIDataBag.DIR_INFO_PJHOME+=PluginIDataBag.PROP_SPET+
                fileList[i]+PluginIDataBag.PROP_SPET+subdir+
                PluginIDataBag.PROP_SPET;

            fileList=null;
            targetFile=null;
            targetDir=null;
            return true;
          }
          targetFile=null;
        }
        fileList=null;
      }
      // On failure the shared home is set back to null, so callers must honour the false return.
      PluginIDataBag.DIR_INFO_PJHOME=null;
      targetDir=null;
      return false;
    }

    //all other systems
    PluginIDataBag.DIR_INFO_PJHOME="/srv/www/htdocs/plugin/";
    // Outside Windows, the fixed path is accepted only if it already exists as a directory; it is
    // never created.
    File targetDir=new File(PluginIDataBag.DIR_INFO_PJHOME);
    if(targetDir.exists()&&targetDir.isDirectory())
    {
      targetDir=null;
      return true;
    }

    PluginIDataBag.DIR_INFO_PJHOME=null;
    targetDir=null;

    return false;
  }

  /**
   * Load the plugin list.
   * 
   * @return plugin element vector
   */
  public static Vector loadPluginList()
  {
    try
    {
      Vector retVec=new Vector();
      InputStream istream=null;
      InputStreamReader isr=null;
      BufferedReader br=null;
      String str, parts[];
      PluginElement pe=null;

      // The same list is read through a URL connection or from a local file, depending on the home
      // prefix.
      if(PluginIDataBag.DIR_INFO_PJHOME.startsWith("http"))
        istream=(new URL(PluginIDataBag.DIR_INFO_PJHOME+"plugin.list")).
          openConnection().getInputStream();
      else
        istream=new FileInputStream(PluginIDataBag.DIR_INFO_PJHOME+"plugin.list");
      isr=new InputStreamReader(istream);
      br=new BufferedReader(isr);

      // readLine() controls the loop, so reading stops only at end of stream.
      while((str=br.readLine())!=null)
      {
        System.out.println("PluginITool parse plugin.list.html>>"+str);

        // Any line containing "name=" starts a new element. The previous element is stored only at
        // this point, or at 546 for the last one, so an element's other keys must follow its name
        // line.
        if(str.indexOf("name=")>-1)
        {
          if(pe!=null) retVec.addElement(pe);
          pe=new PluginElement();
        }

        // Lines are key=value. A line without "=" or with more than one "=" does not split into
        // exactly two parts and is skipped. For example, "version = 1.2" yields key "version" and
        // value "1.2" after trimming.
        if((parts=str.trim().split("="))!=null)
        {
          if(parts.length!=2) continue;
          parts[0]=parts[0].trim();
          parts[1]=parts[1].trim();

          // The first key line must be a name line. Otherwise pe is null, the generic catch shows
          // a dialog, and the method returns null. Unknown keys are ignored. bin and ext may
          // repeat and accumulate in order.
          if(parts[0].equals("name")) pe.setName(parts[1]);
          else if(parts[0].equals("description"))
            pe.setDescription(parts[1]);
          else if(parts[0].equals("version")) pe.setVersion(parts[1]);
          else if(parts[0].equals("update")) pe.setUpdate(parts[1]);
          else if(parts[0].equals("location")) pe.setLocation(parts[1]);
          else if(parts[0].equals("reboot")) pe.setReboot(parts[1]);
          else if(parts[0].equals("bin")) pe.addBin(parts[1]);
          else if(parts[0].equals("ext")) pe.addLibrary(parts[1]);
          else if(parts[0].equals("licence")) pe.setLicence(parts[1]);
          parts=null;
        }
        str=null;
      }
      if(pe!=null) retVec.addElement(pe);
      br.close();
      isr.close();
      istream.close();
      br=null;
      isr=null;
      pe=null;
      istream=null;

      return retVec;
    }
    catch(FileNotFoundException fe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_LISTFD,
          PluginIDataBag.TIT_INFO_LDLIST, JOptionPane.ERROR_MESSAGE);
    }
    catch(IOException ioe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_LISTLD,
          PluginIDataBag.TIT_INFO_LDLIST, JOptionPane.ERROR_MESSAGE);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_LISTUK,
          PluginIDataBag.TIT_INFO_LDLIST, JOptionPane.ERROR_MESSAGE);
    }

    // Null means the list could not be read. An empty list yields an empty Vector instead.
    return null;
  }

  /**
   * Creates with given files a jar.
   * 
   * @param files absolute or relative file path
   * @param fileNames names of files after jar creation
   * @param target target jar
   * @return success or error
   */
  public static int packJar(String[] files, String[] fileNames, String target)
  {
    // Return codes: 0 success, -1 null files or an unexpected error, -2 file not found, -3 other
    // I/O error. An empty files array yields an empty jar and 0.
    if(files==null) return -1;

    FileInputStream fis=null;
    FileOutputStream fos=null;
    JarOutputStream jos=null;
    int r=-1;
    byte[] buffer=null;

    try
    {
      fos=new FileOutputStream(target);
      jos=new JarOutputStream(fos);
      for(int i=0; i<files.length; i++)
      {
        // Entry names come from fileNames[i], not from the source path, so the two arrays are
        // parallel. A shorter fileNames array ends in the generic catch and returns -1.
        jos.putNextEntry(new JarEntry(fileNames[i]));
        fis=new FileInputStream(files[i]);
        // The file is copied in 1024-byte chunks until read returns -1.
        buffer=new byte[1024];
        r=-1;
        while((r=fis.read(buffer, 0, 1024))>-1) jos.write(buffer, 0, r);
        fis.close();
        fis=null;
        buffer=null;
        r=-1;
      }
      // Closing the jar stream writes the jar's directory, so it must close before the underlying
      // file stream.
      jos.close();
      fos.close();
    }
    catch(FileNotFoundException fe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_JARNFD,
          PluginIDataBag.TIT_INFO_JARINS, JOptionPane.ERROR_MESSAGE);
      return -2;
    }
    catch(IOException ioe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_JARIOE,
          PluginIDataBag.TIT_INFO_JARINS, JOptionPane.ERROR_MESSAGE);
      return -3;
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_JARUNE,
          PluginIDataBag.TIT_INFO_JARINS, JOptionPane.ERROR_MESSAGE);
      return -1;
    }

    return 0;
  }

  /**
   * Write the plugin list into the plugins directory.
   * 
   * @param pelist plugin element list
   */
  public static void updatePluginList(Vector pelist)
  {
    try
    {
      // FileWriter replaces the whole plugin.list, so pelist must hold every plugin, not just the
      // changed ones. It writes to a local path only.
      FileWriter fw=new FileWriter(PluginIDataBag.DIR_INFO_PJHOME+"plugin.list");
      BufferedWriter bw=new BufferedWriter(fw);
      PluginElement pe;
      Vector vec;
      String str;

      for(int i=0; i<pelist.size(); i++)
      {
        pe=(PluginElement)(pelist.get(i));

        // The name line is written first because loadPluginList starts a new element on it. name,
        // version, location and reboot are always written, so a null among them appears as the
        // text "null". description, update and licence are written only when set.
        bw.write("name="+pe.getName());
        bw.newLine();

        bw.write("version="+pe.getVersion());
        bw.newLine();

        str=pe.getDescription();
        if(str!=null)
        {
          bw.write("description="+str);
          bw.newLine();
        }
        str=null;

        str=pe.getUpdate();
        if(str!=null)
        {
          bw.write("update="+str);
          bw.newLine();
        }
        str=null;

        bw.write("location="+pe.getLocation());
        bw.newLine();

        // The boolean is written as true or false, which setReboot(String) parses back.
        bw.write("reboot="+pe.getReboot());
        bw.newLine();

        // Each bin and ext entry gets its own line, matching the repeatable keys the reader
        // accumulates.
        if((vec=pe.getBin())!=null)
        {
          for(int j=0; j<vec.size(); j++)
          {
            bw.write("bin="+vec.get(j));
            bw.newLine();
          }
        }
        vec=null;

        if((vec=pe.getLibrary())!=null)
        {
          for(int j=0; j<vec.size(); j++)
          {
            bw.write("ext="+vec.get(j));
            bw.newLine();
          }
        }
        vec=null;

        str=pe.getLicence();
        if(str!=null)
        {
          bw.write("licence="+str);
          bw.newLine();
        }
        str=null;
        pe=null;
      }

      bw.close();
      fw.close();
      bw=null;
      fw=null;
    }
    catch(FileNotFoundException fe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AUROPN,
          PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
    }
    catch(IOException ioe)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURWRT,
          PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(null, PluginIDataBag.VAL_ERRO_AURUKN,
          PluginIDataBag.TIT_INFO_AURHOR, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Remove the plugin's jar file and its directory if it is empty.
   * 
   * @param pe given plugin element
   * @return whether the jar file was deleted
   */
  public static boolean removeFromList(PluginElement pe)
  {
    boolean retVal=false;

    //remove file
    File file=new File(PluginIDataBag.DIR_INFO_PJHOME+
        pe.getName());
    // A plugin name that resolves outside the home, such as one containing "..", makes the method
    // return false without touching any file.
    if(!isInsideDirectory(new File(PluginIDataBag.DIR_INFO_PJHOME), file))
      return false;
    if(file.exists()&&file.isDirectory())
    {
      // Only HOME/name/Plugin_<version>.jar is deleted; any other files in the plugin directory
      // remain.
      File jarFile=new File(PluginIDataBag.DIR_INFO_PJHOME+
          pe.getName()+PluginIDataBag.PROP_SPET+
          "Plugin_"+
          pe.getVersion()+".jar");
      if(jarFile.exists()&&isInsideDirectory(file, jarFile))
        retVal=jarFile.delete();

      jarFile=null;
    }

    //remove dir if empty
    String[] dirList=file.list();

    // list() also returns null for a missing path or a plain file, so delete is attempted in those
    // cases too. The return value reflects only the jar deletion.
    if(dirList==null||dirList.length==0) file.delete();
    file=null;
    dirList=null;

    return retVal;
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The added separator stops
   * dir "/a/plug" from matching "/a/plugin/x". The directory itself does not count as inside it,
   * and an IOException yields false.
   */
  private static boolean isInsideDirectory(File dir, File file)
  {
    try
    {
      String dirPath=dir.getCanonicalPath();
      if(!dirPath.endsWith(File.separator)) dirPath+=File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    }
    catch(IOException ioe) {return false;}
  }
}
