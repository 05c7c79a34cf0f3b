/*
 * Searches every file under the message cache directory whose name ends with the configured
 * extension for any of a set of terms, using an AntNest pool. scanMsgDir registers the caller's
 * listener with both this class and the pool, then queues one high-priority LoopScan. LoopScan
 * walks the tree and queues a normal-priority ProcessFile job for each matching file, and each job
 * reports a match through messageFound. STATUS is 1 during the walk and 2 after it; the pool's
 * isFinish then resets it to 0 and fires searchDone once every worker is idle.
 */
package com.zalrovia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import ncase.util.NCaseUI;

/**Search for string contains within ALL HL7 file under a message_dir
 * This class will use the AntNest thread pool to help scanning process
 */
public class MsgChecker
{
	/**
	 * True only while LoopScan is walking the directory tree; scanMsgDir refuses to start a new
	 * search while it is set.
	 */
	public volatile static boolean LOOPING  = false;

	/**To lock the looping while a search is processing (0 idle, 1 locked, 2 searching)*/
	public volatile static int  STATUS    = 0;

	/**A Thread Pool Manager object*/
	private static AntNest SEARCHP   = new AntNest("SEARCHPOOL", 0, 20);

	/**
	 * The directory and extension are read once, when the class loads.
	 */
	private static String MSG_DIR    = NCaseUI.getMessageCache();
	private static String MSG_EXT    = NCaseUI.getString("hl7.ext", ".dat");
	private static String SEPARATOR  = System.getProperty("file.separator");

	/**
	 * Listeners for messageFound; the list is static, so all searches share it, and it is cleared
	 * at the start of each one.
	 */
	private static Vector LISTENER    = null;

	/**Fire a message found*/
	private static void fireMessageFound(String fname, String path)
	{
		if( LISTENER != null )
		{
			for(int i=0; i < LISTENER.size(); i++)
				((MsgCheckerListener)LISTENER.get(i)).messageFound(fname, path);
		}
	}

	/**
	 * Recurses into every subdirectory; each file whose path ends with MSG_EXT becomes one
	 * ProcessFile job, so files are searched on pool threads while the walk continues.
	 */
	private static void scanDirectory(String path, 
		String[] searchStr, boolean caseSen)
	{
		File msgdir = new File(path);

		if(msgdir.isDirectory())
		{
			String filelist[] = msgdir.list();

			if(filelist != null && filelist.length > 0)
			{
				for(int i = 0; i < filelist.length; i++)
				{
					scanDirectory((new StringBuffer()).append(path).append(SEPARATOR).append(filelist[i]).toString(), searchStr, caseSen);
				}

			}
			filelist = null;
		} else
		if(path.endsWith(MSG_EXT))
		{
			ProcessFile pjob = new ProcessFile();
			pjob.path = path;
			pjob.searchStr = searchStr;
			pjob.caseSen = caseSen;
			SEARCHP.processJob(pjob, AntNest.PRI_NORMAL);
		}
		msgdir = null;
	}

	/**Schedule a search process
	 * Restrict scan only between given time frame
	 */
	private static void scanDirectory(String path, int ayear, int dateFrom, 
		int dateTo, String[] searchStr, boolean caseSen)
	{
		File msgdir = new File(path);

		if(msgdir.isDirectory())
		{
			String filelist[] = msgdir.list();

			if(filelist != null && filelist.length > 0)
			{
				// ayear is the depth of the entries being listed: levels 1 and 2 recurse
				// unconditionally, level 3 is filtered by date, and below a kept entry the
				// unrestricted scan takes over. Plain files are never queued here, so files in the
				// top three levels are skipped.
				ayear++;
				for(int i = 0; i < filelist.length; i++)
				{
					if(ayear > 3)
					{
						scanDirectory((new StringBuffer()).append(path).append(SEPARATOR).append(filelist[i]).toString(), searchStr, caseSen);
					} else
					if(ayear > 2)
					{
						int fromto = -1;
						try
						{
							// Names that are not numbers leave fromto at -1 and are skipped, and a
							// negative dateFrom or dateTo leaves that side open; for example,
							// dateFrom 5 with dateTo -1 keeps 7 and skips 3.
							fromto = Integer.parseInt(filelist[i]);
						}
						catch(Exception e) { }
						if(fromto > -1 && (dateFrom < 0 || fromto >= dateFrom) && (dateTo < 0 || fromto <= dateTo))
							scanDirectory((new StringBuffer()).append(path).append(SEPARATOR).append(filelist[i]).toString(), ayear, dateFrom, dateTo, searchStr, caseSen);
					} else
					{
						scanDirectory((new StringBuffer()).append(path).append(SEPARATOR).append(filelist[i]).toString(), ayear, dateFrom, dateTo, searchStr, caseSen);
					}
				}

			}
			filelist = null;
		}
		msgdir = null;
	}

	/**
	 * Lines are joined with no separator between them, so a term can match across a line break.
	 * Content of 8 characters or fewer is not searched, and null or blank terms are skipped.
	 */
	private static boolean scanFile(String fullpath, String[] argIn, boolean caseSen)
	{
		if(argIn == null)
			return false;
		try
		{
			FileReader fr = new FileReader(fullpath);
			BufferedReader fbr = new BufferedReader(fr);
			String line = null;
			StringBuffer content = new StringBuffer();
			for(; fbr.ready(); content.append(line))
				line = fbr.readLine();

			fbr.close();
			fr.close();
			line = content.toString();
			if(line.length() > 8)
			{
				// The loop stops at the first matching term, so each file fires messageFound at
				// most once.
				for(int i = 0; i < argIn.length; i++)
				{
					if( argIn[i] == null || argIn[i].trim().length() == 0 )
						continue;
					if( caseSen )
					{
						if(line.indexOf(argIn[i]) > -1)
						{
							fireMessageFound(new File(fullpath).getName(), fullpath);
							return true;
						}
					}
					else{
						// Case-insensitive mode lowercases both the content and the term.
						if (line.toLowerCase().indexOf(argIn[i].toLowerCase()) > -1)
						{
							fireMessageFound(new File(fullpath).getName(), fullpath);
							return true;
						}
					}
				}

			}
			line = null;
			return false;
		}
		catch(FileNotFoundException fne)
		{
			fne.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**To Add MsgCheckerListener*/
	public static boolean addListener(MsgCheckerListener mcl)
	{
		if( LISTENER == null )
			LISTENER = new Vector();

		return LISTENER.add(mcl);
	}

	/**To Remove MsgCheckerListener*/
	public static boolean removeListener(MsgCheckerListener mcl)
	{
		if( LISTENER == null )
			return false;

		return LISTENER.remove(mcl);
	}

	/**Clean listener*/
	public static void cleanListener()
	{
		if( LISTENER != null )
		{
			LISTENER.removeAllElements();
			LISTENER = null;
		}
	}

	/**Schedule a search process
	 * Restrict scan only between given time frame
	 */
	public static boolean scanMsgDir(String[] searchStr, int dateFrom, int dateTo, boolean caseSen, MsgCheckerListener cl)
	{
		//Check in case pool has destroy
		if( SEARCHP == null )
			SEARCHP   = new AntNest("SEARCHPOOL", 0, 20);

		//First make sure string not empty and searching status not on fired
		if( searchStr == null || LOOPING == true || STATUS != 0 )
			return false;

		//Dispose all previous listener
		cleanListener();
		// The pool's listener list is static too, so clearing it here drops the listeners from any
		// earlier search.
		SEARCHP.cleanListener();

		LoopScan cjob = new LoopScan();
		cjob.from = dateFrom;
		cjob.to = dateTo;
		cjob.searchStr = searchStr;
		cjob.caseSen = caseSen;

		// cl goes on both lists: this class fires messageFound to it and the pool fires
		// searchDone.
		addListener(cl);
		SEARCHP.addListener(cl);
		// processJob returns true for any non-null job, whether the job starts now or is queued.
		return SEARCHP.processJob(cjob, AntNest.PRI_HIGH);
	}

	public static boolean scanMsgDir(String[] searchStr, boolean caseSen, MsgCheckerListener cl)
	{
	   // Passing -1 for both dates selects the unrestricted walk in LoopScan.
	   return scanMsgDir(searchStr, -1, -1, caseSen, cl);
	}

	/**Inner class to scan a single file*/
	private static class ProcessFile implements Runnable
	{
		private boolean caseSen = true;
		private String  path = null;
		private String[] searchStr = null;

		public void run()
		{
			MsgChecker.scanFile(path, searchStr, this.caseSen);
		}
	}

	/**Inner class to loop through the message directory*/
	private static class LoopScan implements Runnable
	{
		private boolean caseSen = true;
		private int from = -1;
		private int to   = -1;
		private String[] searchStr = null;

		public void run()
		{
			// STATUS 1 keeps the pool's isFinish from firing searchDone while files are still
			// being queued.
			LOOPING = true;
			STATUS  = 1;

			// Either bound being non-negative selects the date-limited walk.
			if(from > -1 || to > -1)
				MsgChecker.scanDirectory(MSG_DIR, 0, from, to, searchStr, caseSen);
			else
				MsgChecker.scanDirectory(MSG_DIR, searchStr, caseSen);

			LOOPING = false;
			// STATUS 2 lets the pool fire searchDone and reset STATUS to 0 once every worker is
			// idle.
			STATUS  = 2;
		}
	}
}
