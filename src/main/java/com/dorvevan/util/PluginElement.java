package com.dorvevan.util;

import java.util.Vector;

/**
 * 
 * Plugin element defines plugin`s attributes and is responsable
 * to hold and return plugins data.
 *
 */
public class PluginElement
{
  /**
   * Status and progress codes share one number space. Which code goes in which field is decided by
   * the caller.
   */
  public static final int EXIST=0, DOWNLOAD=1, UPDATE=2,
    WAITING=3, PREPARE=4, DOWNLOADING=5, DOWNLOADCMP=6;

  private boolean reboot=false;
  /**
   * A new element starts as DOWNLOAD with progress WAITING until the installer changes it.
   */
  private int status=PluginElement.DOWNLOAD, progress=PluginElement.WAITING;
  /**
   * Both lengths stay at -1 until they are set.
   */
  private long packageLen=-1, downloadLen=-1;
  private String name=null, description=null, version=null, update=null,
    location=null, licence=null;
  /**
   * Both lists stay null until the first add, and the clear methods set them back to null. The
   * getters therefore return null, never an empty Vector.
   */
  private Vector bin=null, ext=null;

  /**
   * Create <code>PluginElement</code> object without any data
   * included.
   */
  public PluginElement() {}

  /**
   * Set the plugin`s name.
   * 
   * @param name
   */
  public void setName(String name)
  {
    this.name=name;
  }

  /**
   * Set the plugin`s description.
   * 
   * @param description
   */
  public void setDescription(String description)
  {
    this.description=description;
  }

  /**
   * Set the plugin`s version.
   * 
   * @param version
   */
  public void setVersion(String version)
  {
    this.version=version;
  }

  /**
   * Set the plugin`s update site location.
   * 
   * @param update
   */
  public void setUpdate(String update)
  {
    this.update=update;
  }

  /**
   * Set the plugin`s download site location.
   * 
   * @param location
   */
  public void setLocation(String location)
  {
    this.location=location;
  }

  /**
   * Set the plugin`s licence informations.
   * 
   * @param licence
   */
  public void setLicence(String licence)
  {
    this.licence=licence;
  }

  /**
   * Set the current status of plugin`s element.
   * 
   * @param status
   */
  public void setStatus(int status)
  {
    this.status=status;
  }

  /**
   * Set the package download length.
   * 
   * @param packageLen
   */
  public void setPackageLength(long packageLen)
  {
    this.packageLen=packageLen;
  }

  /**
   * Set the download length.
   * 
   * @param downloadLen
   */
  public void setDownloadLengh(long downloadLen)
  {
    this.downloadLen=downloadLen;
  }

  /**
   * Set the current progress status of plugin`s element installation.
   * 
   * @param progress
   */
  public void setProgressStatus(int progress)
  {
    this.progress=progress;
  }

  /**
   * Only the text "true", in any letter case, gives true. Any other text, and null, gives false.
   * This is the form updatePluginList writes back.
   */
  public void setReboot(String value)
  {
    try {this.reboot=(new Boolean(value)).booleanValue();}
    catch(Exception e) {e.printStackTrace();}
  }

  public void setReboot(boolean value)
  {
    this.reboot=value;
  }

  public void addBin(String value)
  {
    if(bin==null) bin=new Vector();

    bin.addElement(value);
  }

  public void clearBin()
  {
    bin=null;
  }

  public void addLibrary(String value)
  {
    if(ext==null) ext=new Vector();

    ext.addElement(value);
  }

  public void clearLibrary()
  {
    ext=null;
  }

  /**
   * @return plugin`s name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return plugin`s description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @return plugin`s version
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * @return plugin`s update site location
   */
  public String getUpdate()
  {
    return update;
  }

  /**
   * @return plugin`s download site location
   */
  public String getLocation()
  {
    return location;
  }

  /**
   * @return plugin`s licence
   */
  public String getLicence()
  {
    return licence;
  }

  /**
   * Returns the list itself, not a copy, or null if nothing was added.
   */
  public Vector getBin()
  {
    return bin;
  }

  public Vector getLibrary()
  {
    return ext;
  }

  /**
   * @return the current plugin`s element status
   */
  public int getStatus()
  {
    return status;
  }

  /**
   * @return the current plugin`s load length
   */
  public long getPackageLength()
  {
    return packageLen;
  }

  /**
   * @return the current plugin`s download length
   */
  public long getDownloadLength()
  {
    return downloadLen;
  }

  /**
   * @return the current plugin`s element progress status
   */
  public int getProgressStatus()
  {
    return progress;
  }

  public boolean getReboot()
  {
    return reboot;
  }

  /**
   * An empty licence string still counts as present. Only null means no licence.
   */
  public boolean containLicence()
  {
    if(licence!=null) return true;
    else return false;
  }

  /**
   * Returns only the name, which may be null, so a list showing these elements displays plugin
   * names.
   */
  public String toString()
  {
    return name;
  }
}
