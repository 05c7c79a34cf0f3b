package ncase.swing;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by extension: "dcm" accepts "a.DCM". A filter with no extension accepts
 * every file; folders are always accepted so the user can move through them.
 */
public class ImageFileFilter extends FileFilter
{
  private Vector extensions = new Vector();
  private String description;
  
  /**
   * Add an extension, without its dot.
   */
  public void addExtension(String extension)
  {
    // Stored in lower case to match the lower-cased file name, so case never matters; a null
    // extension throws NullPointerException.
    extensions.addElement(extension.toLowerCase());
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public boolean accept(File f)
  {
    String name;
    
    if(f.isDirectory() || extensions.isEmpty())
      return true;
    name = f.getName().toLowerCase();
    for(int i = 0; i < extensions.size(); i++)
      if(name.endsWith("." + extensions.elementAt(i)))
        return true;
    
    return false;
  }
}
