/*
 * Holds the data of one plug-in entry: descriptive text and file lists filled in through setters,
 * an install status (EXIST, DOWNLOAD or UPDATE) and a download progress status (WAITING, PREPARE,
 * DOWNLOADING or DOWNLOADCMP) with byte counts. PluginListCell reads the progress status and the
 * two lengths to draw the progress bar and status text. PluginManager reads the install status to
 * choose the action button, and it matches entries through toString, which returns the name.
 */
package com.plugin;

import java.util.Vector;

/**
 * This is a bean for contain plugin elements information.
 */

public class PluginElement {
	
	// plugin status
	public static final int EXIST = 0;
	/**
	 * The install status decides the action button in PluginManager: EXIST hides it, DOWNLOAD
	 * shows Install and UPDATE shows Update.
	 */
	public static final int DOWNLOAD = 1;
	public static final int UPDATE = 2;
	
	// download progress status
	public static final int WAITING = 3;
	/**
	 * The progress values start at 3, so they never overlap the install status values, though the
	 * two are kept in separate fields.
	 */
	public static final int PREPARE = 4;
	public static final int DOWNLOADING = 5;
	public static final int DOWNLOADCMP = 6;
	
	// reboot
	private boolean reboot = false;
	
	// plugin status
	private int status = DOWNLOAD;
	/**
	 * New entries start as WAITING, which hides the progress bar in the list cell.
	 */
	private int progress = WAITING;
	/**
	 * -1 marks a length that is not yet known; the cell divides downloadLen by packageLen to get a
	 * percentage.
	 */
	private long packageLen = -1;
	private long downloadLen = -1;
	
	private String name = null;
	private String description = null;
	private String version = null;
	private String update = null;
	private String location = null;
	private String licence = null;
	private Vector bin = null;
	private Vector ext = null;
	
	public void setName(String v) {
		name = v;
	}
	
	public void setDescription(String v) {
		description = v;
	}
	
	public void setVersion(String v) {
		version = v;
	}
	
	public void setUpdate(String v) {
		update = v;
	}
	
	public void setLocation(String v) {
		location = v;
	}
	
	public void setLicence(String v) {
		licence = v;
	}
	
	public void setStatus(int v) {
		status = v;
	}
	
	public void setPackageLength(long v) {
		packageLen = v;
	}
	
	public void setDownloadLengh(long v) {
		downloadLen = v;
	}
	
	public void setProgressStatus(int v) {
		progress = v;
	}
	
	/**
	 * The plug-in list says true or false, as the publisher writes it.
	 */
	public void setReboot(String message) {
		// Boolean.valueOf gives true only for "true" in any letter case, so any other text gives
		// false; message must not be null because trim is called on it.
		reboot = Boolean.valueOf(message.trim()).booleanValue();
	}
	
	public void addBin(String v) {
		// The vector is created on the first add, so getBin returns null until at least one entry
		// has been added.
		if(bin==null) bin = new Vector();
		bin.addElement(v);
	}
	
	public void addLibrary(String v) {
		if(ext==null) ext = new Vector();
		ext.addElement(v);
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getUpdate() {
		return update;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getLicence() {
		return licence;
	}
	
	public Vector getBin() {
		return bin;
	}
	
	public Vector getLibrary() {
		return ext;
	}
	
	public int getStatus() {
		return status;
	}
	
	public long getPackageLength() {
		return packageLen;
	}
	
	public long getDownloadLength() {
		return downloadLen;
	}
	
	public int getProgressStatus() {
		return progress;
	}
	
	public boolean getReboot() {
		return reboot;
	}
	
	public boolean containLicence() {
		// True once setLicence has stored a non-null value.
		return licence!=null;
	}
	
	public String toString() {
		// PluginManager.updateValue compares entries by this string, so two entries with equal
		// names count as the same plug-in.
		return name;
	}
	
}
