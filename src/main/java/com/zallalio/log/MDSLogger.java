/*
 * Formats log entries as UTC timestamp|type|category|arguments, forwards each one to the message
 * server, then either prints it or appends it to a file. The shared DIR field picks where it goes:
 * while it is null pushLog prints, and once setLogLocation gives a path every pushLog appends to
 * that file. Media errors take a separate path as '#'-joined lines in 50x.rec under the MDS home,
 * mailed too when mail is on, and readError drains that file. All public methods synchronize on
 * the class.
 */
package com.zallalio.log;

import com.zallalio.msg.MessageServer;
import com.zallalio.rd.RDDB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/*********************************************************************************
* The logger of MDS, to show/save log infomation with predecified format
* The format : timestamp|type|category|arguments
*
* Logs are printed to the console until setLogLocation() gives a log file
**********************************************************************************/

public class MDSLogger{
	public static String STR = "STR";
	public static String INF = "INF";
	public static String ERO = "ERO";
	public static String PCT = "PCT";
	/**
	 * Path of the log file, set by setLogLocation; null sends entries to the console.
	 */
	private static String DIR = null;
	private static boolean fp = false; // for the exc rec
	
	/**
	 * Formats the current UTC time as one digit run and slices it into fields; the SSSS pattern
	 * zero-pads milliseconds to four digits, so 45 ms ends the stamp as '-0045'. Any failure gives
	 * 'Unknown TS' instead of throwing.
	 */
	private static String timeStamp(){
		String ts = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			ts = sdf.format(new Date());
			
			String yr = ts.substring(0, 4);
			String mo = ts.substring(4, 6);
			String dt = ts.substring(6, 8);
			String hr = ts.substring(8, 10);
			String mi = ts.substring(10, 12);
			String se = ts.substring(12, 14);
			String ms = ts.substring(14);
			ts = yr + "/" + mo + "/" +dt +" " +hr + ":" + mi + ":"+ se + "-" + ms;
		} catch(Exception exc){
			exc.printStackTrace();
			return "Unknown TS";
		}
		return ts;
	}
	
	/**
	 * Opens the file in append mode and closes it on each call, so every entry reaches the file at
	 * once. Returns args on success, and null for a null type or category or a failed write.
	 */
	private static String writeLog(String type, String cat, String args){
		if(type == null || cat == null) return null;
		try {	
			FileWriter fos = new FileWriter(DIR, true);
			BufferedWriter bos = new BufferedWriter(fos);
			StringBuffer content = new StringBuffer();
			content.append(timeStamp()).append("|").append(type).append("|")
			.append(cat).append("|").append(args);
			bos.write(content.toString());
			bos.newLine();
			bos.close();
			fos.close();
			fos = null;
			bos = null;
		} catch(Exception exc){
			exc.printStackTrace();
			return null;
		}
		return args;
	}
	
	private static String displayLog(String type, String cat, String args){
		String content = timeStamp() + "|"+type +"|"+cat +"|"+args;
		// Type must be non-null here, unlike in writeLog.
		if(type.equals(ERO)) System.err.println(content);
		else System.out.println(content);
		return null;
	}
	
	public synchronized static void setLogLocation(String loc){ // without it, logs go to the console
		// A null location is ignored and the earlier target stays.
		if(loc == null) return;
		DIR = loc;
		File file = new File(loc);
		File df = file.getParentFile();
		// Only the parent directories are made, and the file appears on the first write; a bare
		// file name has no parent.
		if(df != null && !df.exists()) df.mkdirs();
		df = null;
		file = null;
	}
	
	/**
	 * Returns args only when the entry was appended to the file; console output and failed writes
	 * return null.
	 */
	public synchronized static String pushLog(String type, String cat, String args){
		MessageServer.pushMessage(type, cat, args);
		String logg = null;
		if(DIR == null) logg = displayLog(type, cat, args);
		else logg = writeLog(type, cat, args);
		return logg;
	}
	
	/******************************************************************************
	 * For the exception record, to clarify the exception occured
	 *******************************************************************************/
	public synchronized static void recordError(int media_loc, int code){
		if(fp) return;
		fp = true;
		String ts = timeStamp();
		// For example, media_loc 2 and code 508 give '<timestamp>#2#508'.
		String about = ts+"#"+ media_loc +"#"+ code; // the format
		// Codes 503 and 508 get their own mail text, and any other code gets a generic one.
		if(RDDB.MAIL_ON){			
			if(code == 503)         	 RDDB.postMail("Time: "+ts+" Media Location: "+media_loc+" Message: Failed to getting data from media");
			else if(code == 508)         RDDB.postMail("Time: "+ts+" Media Location: "+media_loc+" Message: Reader can not read media, it might be no meida present or the meida been input incorrectly");
			else                         RDDB.postMail("Time: "+ts+" Media Location: "+media_loc+" Message: Unknow Exception, please try again");
		}
		
		// Records pile up in this file until readError deletes it; write errors are swallowed.
		try {
			FileWriter fos = new FileWriter(RDDB.MDS_HOME+RDDB.DIR_SPRT+"50x.rec", true);
			BufferedWriter bos = new BufferedWriter(fos);
			bos.write(about);
			bos.newLine();
			bos.close();
			fos.close();
			fos = null;
			bos = null;				
		} catch(Exception exc){}
		fp = false;
	}
	
	public synchronized static Vector readError(){
		Vector rex = null;
		File file = new File(RDDB.MDS_HOME+RDDB.DIR_SPRT+"50x.rec");
		// Returns null when no record file exists, and an empty Vector when the file is empty.
		if(fp || !file.exists()) return rex;
		rex = new Vector();
		try {			
			FileReader fis = new FileReader(RDDB.MDS_HOME+RDDB.DIR_SPRT+"50x.rec");
			BufferedReader bis = new BufferedReader(fis);
			while(bis.ready()){
				String sof = bis.readLine();
				if(sof != null) rex.add(sof);
			}
			bis.close();
			fis.close();
			bis = null;
			fis = null;
			// The file is deleted after it is read, so each record is returned by one call only.
			file.delete();
		} catch(Exception exc){}
		file = null;
	    return rex;
	}
}
