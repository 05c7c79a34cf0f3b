/*
 * Takes a letter, checks its dispatch preferences and contents, and stores one DICOM series per
 * recipient and dispatch method (post, e-mail, SMS, fax) through the PACS connection, each
 * carrying a status. Background threads then poll by that status. ScheduleChecker moves scheduled
 * "s" series to "W" once their time passes. The four dispatch managers pick up "W" series of their
 * own type, print, mail or fax them, and mark them "A", or "q" on failure. RetryChecker returns
 * "q" series to "W" a limited number of times before marking them "F", so letters move between the
 * threads only through status changes made by updateStatus.
 */
package ncase.util.letterManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import ncase.dicom.DicomException;
import ncase.pop.SMTP;
import ncase.pop.SMTPException;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.tree.QueryListModel;

/**
 * Holds only static state and settings read once at class initialisation; each constructor call
 * starts a new set of threads.
 */
public class LetterManager {

	/**
	 * Levels compared against debugLevel: a message guarded by a level prints when debugLevel is
	 * at least that level, while the schedule comparison trace prints only when debugLevel is
	 * exactly 3.
	 */
	private static final int LM_DEBUG_LEVEL_OFF 	= 0;
	private static final int LM_DEBUG_LEVEL_LOW 	= 1;
	private static final int LM_DEBUG_LEVEL_MED 	= 2;
	private static final int LM_DEBUG_LEVEL_HIGH 	= 3;
	

	private static String queryHost = NCaseUI.getString("LetterManager.queryHost", "localhost");
	private static int queryPort = NCaseUI.getInteger("LetterManager.queryPort", 80);
	
	private static String callingAE = NCaseUI.getString("LetterManager.callingAE", "LM_SCU");

	private static String calledAE = NCaseUI.getString("LetterManager.calledAE", "LM_SCP");
	private static String storeHost = NCaseUI.getString("LetterManager.storeHost", "localhost");
	private static int storePort = NCaseUI.getInteger("LetterManager.storePort", 80);
	private static String storeFromAE;
	private static String storeToAE;

	private static String owningAET = NCaseUI.getString("LetterManager.OwningAET", "LM_SCP");
	
	private static String queryString = "dicom://"+queryHost+":"+queryPort+"/"+calledAE+"/"+callingAE;
	
	/**
	 * When true, FaxManager shows the print dialogue before each fax and counts a cancelled
	 * dialogue as a failure; PrintManager does the same only when PRINT_USE_PRINT_DIALOGUE is
	 * true.
	 */
	private static boolean FAX_USE_PRINT_DIALOGUE = NCaseUI.getBoolean("LetterManager.fax.printDialog", true);
	private static boolean PRINT_USE_PRINT_DIALOGUE = NCaseUI.getBoolean("LetterManager.printDialog", false);
	/**
	 * Sender name, sender address, mail host and port used by every Emailer, so e-mail letters and
	 * SMS mails go out through the same server.
	 */
	private static String EMAILER_FROM_NAME = NCaseUI.getString("LetterManager.emailer.fromName", "Example Letter Manager");
	private static String EMAILER_FROM_ADDRESS = NCaseUI.getString("LetterManager.emailer.fromAddress", "lettermanager@letters.example");
	private static String EMAILER_HOST = NCaseUI.getString("LetterManager.emailer.host", "smtp.ntlworld.com");
	private static int EMAILER_PORT = NCaseUI.getInteger("LetterManager.emailer.port", 25);
	/**
	 * Suffix appended to an SMS number to form the mail address the text is sent to; SMSManager
	 * also compares it with two known suffixes to decide what goes into the mail body.
	 */
	private static String SMS_GATEWAY = NCaseUI.getString("LetterManager.sms.gateway", "@kapow.co.uk");
	private static String SMS_FROM_ADDRESS = NCaseUI.getString("LetterManager.sms.fromAddress", "lettermanager@letters.example");
	private static boolean SMS_USE_FROM_ADDRESS = NCaseUI.getBoolean("LetterManager.sms.usefromAddress", true);
	/**
	 * User name and password that SMSManager writes into the mail body for the gateways that take
	 * credentials there.
	 */
	private static String SMS_USERNAME = NCaseUI.getString("LetterManager.sms.username", "admin");
	private static String SMS_PASSWORD = NCaseUI.getString("LetterManager.sms.password", "<sms-password>");
	/**
	 * When true, and SMS_USE_FROM_ADDRESS is false, one of the two recognised gateways also gets
	 * this from ID after the credentials.
	 */
	private static boolean SMS_USE_FROM_ID = NCaseUI.getBoolean("LetterManager.sms.usefromid", false);
	private static String SMS_FROM_ID = NCaseUI.getString("LetterManager.sms.fromid", "Example Letter Manager");

	/**
	 * Set only when the matching LetterManager.*Manager.enabled setting is true, and null
	 * otherwise.
	 */
	private static PrintManager printManager;
	private static EmailManager emailManager;
	private static SMSManager smsManager;
	private static FaxManager faxManager;
	
	/**
	 * Poll intervals in milliseconds; each thread sleeps this long before every pass, so with the
	 * default 60000 the first check comes one minute after start-up.
	 */
	private static int schedRefresh = NCaseUI.getInteger("LetterManager.ScheduleCheckRefresh", 60000);
	
	/**
	 * Defaults to 600000 ms, so failed letters are looked at every ten minutes.
	 */
	private static int retryRefresh = NCaseUI.getInteger("LetterManager.RetryCheckRefresh", 600000);
	
	private static int printManRefresh = NCaseUI.getInteger("LetterManager.PrintManagerRefresh", 60000);
	private static int emailManRefresh = NCaseUI.getInteger("LetterManager.EmailManagerRefresh", 60000);
	private static int faxManRefresh = NCaseUI.getInteger("LetterManager.FaxManagerRefresh", 60000);
	private static int smsManRefresh = NCaseUI.getInteger("LetterManager.SMSManagerRefresh", 60000);
	
	/**
	 * Read as a string and parsed, so a non-numeric setting makes parseInt throw while the class
	 * initialises.
	 */
	private static int debugLevel = Integer.parseInt(NCaseUI.getString("LetterManager.debugLevel", "0"));
	

	private static DataSource getDataSource(String queryString)
	{
		DataSource ds = new DataSource();

		ds.name = "Letter Manager";
		ds.queryString = queryString;
		ds.type = "Dicom_s";
		ds.timeout = 600;
		ds.login = NCaseUI.getUser() + ":" + NCaseUI.getPassword();
		ds.isProxy = true;
		ds.services =
			"Query.studystate=true;digested=true";
		return ds;
	}

	/**
	 * Starts the checker threads and the enabled dispatch threads and returns at once; all further
	 * work happens on those threads.
	 */
	public LetterManager()
	{
		if (debugLevel >= LM_DEBUG_LEVEL_OFF) { System.out.println("Starting Letter Manager"); }
		
		// The schedule and retry checkers always run, whatever the enabled settings say.
		ScheduleChecker schedCheck = new ScheduleChecker(schedRefresh);
		
		RetryChecker retryCheck = new RetryChecker(retryRefresh);
		
		if (debugLevel >= LM_DEBUG_LEVEL_LOW) { System.out.println("Letter Manager Schedule Checker Initialisation..."); }
		schedCheck.start();
		
		if (debugLevel >= LM_DEBUG_LEVEL_LOW) { System.out.println("Letter Manager Retry Checker Initialisation..."); }
		retryCheck.start();
		
		// Managers start in the order print, e-mail, SMS, fax; a QueryException from one
		// constructor skips those after it, while those already started keep running.
		try
		{
			if (NCaseUI.getBoolean("LetterManager.printManager.enabled", false))
			{
				printManager = new PrintManager(printManRefresh);
				printManager.start();
			}
			
			if (NCaseUI.getBoolean("LetterManager.emailManager.enabled", false))
			{
				emailManager = new EmailManager(emailManRefresh);
				emailManager.start();
			}
			
			if (NCaseUI.getBoolean("LetterManager.smsManager.enabled", false))
			{
				smsManager = new SMSManager(smsManRefresh);
				smsManager.start();
			}
			
			if (NCaseUI.getBoolean("LetterManager.faxManager.enabled", false))
			{
				faxManager = new FaxManager(faxManRefresh);
				faxManager.start();
			}
		}
		catch (QueryException qe) { qe.printStackTrace(); }
	}

	/**
	 * Validates a letter and calls processLetter only after every check has passed. Dispatch names
	 * must match exactly, so "POST" listed twice just sets the flag once, while an unknown name
	 * such as "post" throws before anything is stored. A null preference array throws; an empty
	 * one passes, still needs an ID and reference number, and then stores nothing.
	 */
	public static void letterCollection(Letter letter) throws LetterDispatchException, 
																LetterContentException,
																LetterReferenceException, 
																DicomException,
																QueryException,
																IOException
	{
		
		String[] dispatchPrefs 		= letter.getDispatchPrefs();
		String dispatchPrefsError 	= "";
		
		boolean post = false;
		boolean email = false;
		boolean sms = false;
		boolean fax = false;
		
		if (dispatchPrefs != null)
		{
			for (int i = 0; i < dispatchPrefs.length; i++)
			{
				dispatchPrefsError += dispatchPrefs[i] + " ";
				if (dispatchPrefs[i].equals("POST"))
				{
					post = true;
				}
				else if (dispatchPrefs[i].equals("EMAIL"))
				{
					email = true;
				}
				else if (dispatchPrefs[i].equals("SMS"))
				{
					sms = true;
				}
				else if (dispatchPrefs[i].equals("FAX"))
				{
					fax = true;	
				}
				else
				{
					throw new LetterDispatchException("Unknown Dispatch Method : " + dispatchPrefs[i]);
				}
			}
			
			// Every flagged method is validated before processLetter sends any of them.
			if (post)
			{
				String[] oName 		= letter.getAddressNames();
				String[] oAddress 	= letter.getAddresses();
				Vector imagesPost 	= letter.getLetterImages();
			
				// Only null arrays are rejected; an empty address array passes here and then sends
				// nothing by post.
				if (oName == null) {throw new LetterDispatchException("Invalid Dispatch Information for Dispatch Type : Address Name = " + oName); }
				if (oAddress == null) {throw new LetterDispatchException("Invalid Dispatch Information for Dispatch Type : Address = " + oAddress); }
				if (imagesPost == null) { throw new LetterContentException("Invalid Letter Image : Image = " + imagesPost); }
			}
			if (email)
			{
				String[] oAddress 	= letter.getEmailAddresses();
				String oSubject 	= letter.getEmailSubject();
				String oBodyText 	= letter.getEmailBody();
				Vector imagesEmail	= letter.getLetterImages();
			
				if (oAddress == null) {throw new LetterDispatchException("Invalid Dispatch Information for Dispatch Type : E-mail Address = " + oAddress); }
				if (oSubject == null) {throw new LetterContentException("Invalid E-mail Subject : Subject = " + oSubject); }
				if (oBodyText == null) {throw new LetterContentException("Invalid E-mail Body : Body = " + oBodyText); }
				if (imagesEmail == null) { throw new LetterContentException("Invalid Letter Image : Image = " + imagesEmail); }	
			}
			if (sms)
			{
				String[] oSMSNumbers 	= letter.getSMSNumbers();
				String oSMSText 		= letter.getSMSText();
			
				if (oSMSNumbers == null) {throw new LetterDispatchException("Invalid Dispatch Information for Dispatch Type : SMS Number = " + oSMSNumbers); }
				if (oSMSText == null) {throw new LetterContentException("Invalid SMS Text : Text = " + oSMSText); }
			}
			if (fax)
			{
				String[] oFaxNumbers = letter.getFaxNumbers();
				Vector imagesFax = letter.getLetterImages();
				
				if (oFaxNumbers == null) {throw new LetterDispatchException("Invalid Dispatch Information for Dispatch Type : Fax Number = " + oFaxNumbers); }
				if (imagesFax == null) { throw new LetterContentException("Invalid Fax Image : Image = " + imagesFax); }
			}
			
			// ID and reference number are required for every letter, whichever methods are chosen,
			// and are checked after the per-method checks.
			String oID 		= letter.getLetterID();
			String oRefNo 	= letter.getRefNumber();
			
			if (oID == null) {throw new LetterReferenceException("Invalid Letter ID : ID = " + oID); }
			if (oRefNo == null) {throw new LetterReferenceException("Invalid Reference Number : Reference Number = " + oRefNo); }
			processLetter(letter, post, email, sms, fax);
		}
		else
		{
			throw new LetterDispatchException("Unknown Dispatch Method : null");
		}
	}
	
	/**
	 * Builds a new LetterFile holding the letter's images plus selected tags from its
	 * demographics, and asks DicomDict.uniqueInstanceID for series and instance UIDs on every
	 * call, so each call yields its own series under the letter's study. _type goes into
	 * [0x0018][0x0015], the tag findLetters filters on, so a dispatch queue sees the file only
	 * when it is LETTER, EMAIL, SMS or FAX.
	 */
	private static LetterFile makePostable(Letter _letter, String _type) throws QueryException
	{
		Vector imgs = _letter.getLetterImages();
		if (imgs == null || imgs.size()<1)
		{
			NCaseUI.trace("LetterManager", "makePostable has no images", 2 );
			throw new QueryException("LetterManager processletter no Postable!");
		}
			Hdr demog 	= _letter.getDemographics();
		if (demog == null || demog.size()<1)
		{
			NCaseUI.trace("LetterManager", "makePostable has no Order", 2 );
			throw new QueryException("LetterManager processletter no Postable!");
		}
		// A missing or invalid study UID is replaced in the demographics before the tags are
		// copied, so the copy loop below carries the generated UID into the file.
		String uid = demog.getString("[0x0020][0x000d]");
		if (!DicomDict.isUID(uid))
		{
			NCaseUI.trace("LetterManager", "makePostable has no study UID", 3 );
			demog.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(demog));
		}
    // Throws when the letter has no images or no demographics.
    LetterFile lf = new LetterFile(imgs);
		// Patient tags, study-level tags and the study date and time; each is copied only when the
		// demographics hold it, so absent tags are left out rather than written empty.
		String [] tags = {
    "[0x0010][0x0010]",
    "[0x0010][0x0020]",
    "[0x0010][0x0030]",
    "[0x0010][0x1000]",
    "[0x0010][0x1040]",
    "[0x0010][0x2154]",
    "[0x0010][0x0040]",

    "[0x0008][0x0050]",
    "[0x0008][0x0090]",
    "[0x0008][0x0092]",
    "[0x0020][0x000d]",
    "[0x0008][0x1030]",
    "[0x0020][0x0010]",

    "[0x0008][0x0020]",
    "[0x0008][0x0030]",
    };
		for (int i = 0; i< tags.length; i++)
		{
			String s = demog.getString(tags[i]);
			if (s!=null) lf.put(tags[i], s);
		}
		// A blank study description falls back to [0x0032][0x1060] from the demographics, if that
		// is present.
		String desc = lf.getString("[0x0008][0x1030]");
		if (desc ==null || desc.trim().length()<1)
		{
			desc = demog.getString("[0x0032][0x1060]");
			if (desc!=null) lf.put("[0x0008][0x1030]", desc);
		}

    // Generated after the copy loop, so the new UIDs belong to this file; updateStatus later finds
    // the letter by this series UID.
    lf.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(lf));
    lf.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(lf));
    lf.put("[0x0008][0x103e]", _letter.getContext());
    lf.put("[0x0018][0x5101]", _letter.getLetterID());
	lf.put("[0x0018][0x0015]", _type);
		// Series date and time start as now; processLetter overwrites them with the schedule for
		// scheduled letters, and ScheduleChecker reads them back.
		long now = System.currentTimeMillis();

		 String dateStr =  NCaseUI.getNormalizedDate( new Date(now));
		 String timeStr =  NCaseUI.getNormalizedTime( new Date(now));

		 lf.put("[0x0008][0x0021]", dateStr);
		 lf.put("[0x0008][0x0031]", timeStr);
		return lf;
	}
	
	/**
	 * For each flagged method and each of its recipients, builds a file with makePostable, adds
	 * the recipient and message tags, stores it, then sets its status. A schedule entry that is
	 * null, empty or "0" gives status "W", ready at once; otherwise a value such as yyyyMMddHHmmss
	 * is split into its first 8 characters as series date and the remaining 6 as series time, and
	 * the status is "s". Each schedule array is read at the same index as its recipient array.
	 */
	private static void processLetter(Letter letter, 
										boolean post, 
										boolean email,
										boolean sms,
										boolean fax) 
											throws QueryException, DicomException, IOException
	{
		if (post)
		{
			String[] rAddress 		= letter.getAddresses();
			String[] schedPost 		= letter.getLetterSchedule();
			
			if (rAddress == null) { throw new QueryException("LetterManager processletter with no Address!"); }
			
			for (int i=0; i < rAddress.length; i++)
			{
				// A new file per recipient, so each recipient has its own series and its own
				// status.
				LetterFile fi = makePostable(letter, "LETTER");
				String status;
				// a schedule of yyyyMMdd followed by the time defers the letter
				if (schedPost[i] != null && !schedPost[i].equals("0") && !schedPost[i].equals(""))
				{
					status = "s";
					String sched = schedPost[i];
					String date  = sched.substring(0, 8);
					String time  = sched.substring(8);
					fi.put("[0x0008][0x0021]", date);
					fi.put("[0x0008][0x0031]", time);
				}
				else
				{
					status = "W";	
				}
				// The address is written both to [0x0032][0x1060] and to the private
				// [0x0009][0x5060] tag.
				fi.put("[0x0032][0x1060]", rAddress[i]);
				fi.put("[0x0009][0x5060]", rAddress[i]);
				// Series number is the recipient's index, so the third address gets "2".
				fi.put("[0x0020][0x0011]", "" + i);

				// Stored before updateStatus, because the status change is made on the stored
				// series, found by the study and series UIDs in this file.
				sendFromObject(fi);
				updateStatus(fi,status);
			}
		}
		if (email)
		{
			String[] eAddress 		= letter.getEmailAddresses();
			String eSubject 		= letter.getEmailSubject();
			String eBodyText 		= letter.getEmailBody();
			String[] schedEmail 	= letter.getEmailSchedule();
			
			// Each address gets its own file carrying the same subject and body.
			for (int i=0; i < eAddress.length; i++)
			{
				LetterFile fi = makePostable(letter, "EMAIL");
				String status;
				if (schedEmail[i] != null && !schedEmail[i].equals("0") && !schedEmail[i].equals(""))
				{
					status = "s";
					String sched = schedEmail[i];
					String date  = sched.substring(0, 8);
					String time  = sched.substring(8);
					fi.put("[0x0008][0x0021]", date);
					fi.put("[0x0008][0x0031]", time);
				}
				else
				{
					status = "W";	
				}
				// EmailManager reads the address, subject and body back from these private tags.
				fi.put("[0x0009][0x5056]", eAddress[i]);
				fi.put("[0x0009][0x5054]", eSubject);
				fi.put("[0x0009][0x5055]", eBodyText);
				fi.put("[0x0020][0x0011]", "" + i);
				
				sendFromObject(fi);
				updateStatus(fi,status);
			}
		}
		if (sms)
		{
			String[] sToNumbers = letter.getSMSNumbers();
			String sText 		= letter.getSMSText();
			String[] schedSMS 	= letter.getSMSSchedule();
			
			for (int i = 0; i < sToNumbers.length; i++)
			{
				LetterFile fi = makePostable(letter, "SMS");
				String status;
				if (schedSMS[i] != null && !schedSMS[i].equals("0") && !schedSMS[i].equals(""))
				{
					status = "s";
					String sched = schedSMS[i];
					String date  = sched.substring(0, 8);
					String time  = sched.substring(8);
					fi.put("[0x0008][0x0021]", date);
					fi.put("[0x0008][0x0031]", time);
				}
				else
				{
					status = "W";
				}
				// SMSManager sends the text as the mail subject to this number plus SMS_GATEWAY.
				fi.put("[0x0009][0x5058]", sToNumbers[i]);
				fi.put("[0x0009][0x5059]", sText);
				fi.put("[0x0020][0x0011]", "" + i);
				
				sendFromObject(fi);
				updateStatus(fi,status);
			}
		}
		if (fax)
		{
			String[] tNumbers 		= letter.getFaxNumbers();
			String[] schedFax 		= letter.getFaxSchedule();
			
			for (int i = 0; i < tNumbers.length; i++)
			{
				LetterFile fi = makePostable(letter, "FAX");
				String status;
				if (schedFax[i] != null && !schedFax[i].equals("0") && !schedFax[i].equals(""))
				{
					status = "s";
					String sched = schedFax[i];
					String date  = sched.substring(0, 8);
					String time  = sched.substring(8);
					fi.put("[0x0008][0x0021]", date);
					fi.put("[0x0008][0x0031]", time);
				}
				else
				{
					status = "W";
				}
				// Only the number is added; FaxManager prints the pages from the stored images.
				fi.put("[0x0009][0x5057]", tNumbers[i]);
				fi.put("[0x0020][0x0011]", "" + i);

				sendFromObject(fi);
				updateStatus(fi,status);

			}
		}
	}
	

	/**
	 * Stores the file through a new PACS connection. The storage URL, or the last query URL when
	 * none is set, is kept but its called AE is replaced with RIS.LETTERS. An invalid study UID or
	 * no connection returns without storing; a URL that DicomURL cannot parse disposes the
	 * connection and throws IOException.
	 */
	private static void sendFromObject(LetterFile fi) throws DicomException, IOException
	{
		String uid = fi.getString("[0x0020][0x000d]");
		if (!DicomDict.isUID(uid))
		{
			NCaseUI.trace("LetterManager", "sendFromObject:invalid uid=" + uid, 2 );

			return;
		}
		DicomStudyRootList list = QueryFactory.getPacsConnection();
		if (list == null)
		{
			NCaseUI.trace("LetterManager", "sendFromObject:No PACS!", 2 );
			return;
		}
		String u = list.getStorageURL();
		if (u== null) u = list.getLastQuery();
		try
		{
			DicomURL du = new DicomURL(u);
			du.setCalledAE("RIS.LETTERS");
			list.setStorageURL(du.toString());
		} catch (Exception e)
		{
			NCaseUI.trace("LetterManager", "sendFromObject:No Storage URL!", 2 );
			list.dispose();
			throw new IOException("sendFromObject: No Storage URL");
		}
		list.store(fi, "WEBCLIENT");
		
		
		list.dispose();
	}
	
	/**
	 * Sets the status of one series through a new PACS connection, which is disposed afterwards.
	 * An invalid study or series UID, or no connection, makes it return with only a trace, so the
	 * caller gets no exception.
	 */
	public static void updateStatus(String studyUID, String seriesUID, String status) throws QueryException, DicomException   	
	{
		if (!DicomDict.isUID(studyUID))
		{
			NCaseUI.trace("LetterManager", "updateStatus invalid study uid=" + studyUID, 2 );
			return;
		}
		if (!DicomDict.isUID(seriesUID))
		{
			NCaseUI.trace("LetterManager", "updateStatus invalid study uid=" + seriesUID, 2 );
			return;
		}
		DicomStudyRootList list = QueryFactory.getPacsConnection();

		if (list == null) return;
		list.changeSeriesUIDStatus(studyUID, seriesUID, status);
		list.dispose();
	}
	
	/**
	 * Reads the study UID from [0x0020][0x000d] and the series UID from [0x0020][0x000e], both of
	 * which makePostable sets.
	 */
	private static void updateStatus(LetterFile fi, String status) throws QueryException, DicomException   	
	{
		updateStatus(
			fi.getString("[0x0020][0x000d]"),
			fi.getString("[0x0020][0x000e]"),
			status);
	}
	
	/**
	 * One printable page that draws a single image fitted to the imageable area. It always reports
	 * that the page exists, because Book calls it once per page.
	 */
	private static class Page extends Component implements Printable, ImageObserver
	{
		
		/**
		 * The page image; print scales the drawing, not the image itself.
		 */
		private BufferedImage img;

		private Page(BufferedImage img) { this.img = img; }

		public int print(Graphics g, PageFormat pf, int page)
			throws PrinterException
		{
			Graphics2D g2d = (Graphics2D)g;
			// Moves the origin to the corner of the printable area so the image starts inside the
			// margins.
			g2d.translate(pf.getImageableX(), pf.getImageableY());
			// Uniform scale by the smaller ratio, so the whole image fits and keeps its shape:
			// 1000 by 2000 pixels in a 500 by 700 area gives min(0.5, 0.35) = 0.35, making it 350
			// by 700.
			double scale = Math.min(pf.getImageableWidth() / img.getWidth(), pf.getImageableHeight() / img.getHeight());
			g2d.scale(scale, scale);
			g.drawImage(this.img, 0, 0, this);
			return Printable.PAGE_EXISTS;
		}
	}

	/**
	 * Polls for "W" letters of type LETTER every rate milliseconds and prints each one as a job
	 * with one page per image. All fields are static, so any second instance shares them.
	 */
	private static class PrintManager extends Thread
	{
		
		private static boolean 			finishThread 	= false;
		private static int 				rate;
		private static BufferedImage[] 	img;
		/**
		 * printQ is replaced by each refresh; errorQ collects the letters whose printing failed.
		 */
		private static Vector 			printQ = new Vector();
		private static Vector 			errorQ 			= new Vector();
		private static LetterFile 		toPrint;
		private static PendingLetterQ	plq;
		private static Image[] 			ims;
		private static BufferedImage[] 	bims;
		
		private PrintManager(int rate) throws QueryException
		{
			this.rate	=	rate;
			plq = new PendingLetterQ();
		}
		
		public void paint(Graphics g)
		{ 
			for (int i = 0; i < img.length; i++)
			{
				g.drawImage(img[i], 0, 0, null); 
			}
		}

		public void run()
		{
			if (debugLevel >= LM_DEBUG_LEVEL_OFF) { System.out.println("Letter Manager Print Manager Initialisation..."); }
			while(!finishThread)
			{
				// An interrupt only prints the stack trace, and the pass goes ahead.
				try{ sleep(rate); }
				catch(java.lang.InterruptedException ie) { ie.printStackTrace(); }
				// If the refresh throws, printQ keeps its previous contents, which the loop below
				// has already emptied, so nothing is printed this pass.
				try { printQ = plq.doRefresh(); }
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }

				// Counts down the starting size but always takes element 0; each branch removes
				// that element in a finally, so every queued letter is handled once even when
				// updateStatus throws.
				for (int i = printQ.size(); i > 0; i--)
				{
					toPrint = (LetterFile) printQ.elementAt(0);
					if (debugLevel >= LM_DEBUG_LEVEL_MED) { System.out.println("Printing letter for : " + toPrint.getString("[0x0010][0x0010]")); }
					
					// Each image of the stored letter becomes one page; the images are cast to
					// BufferedImage for spooler.
					ims = toPrint.getAllImages();
					bims = new BufferedImage[ims.length];

					for (int a=0;a<ims.length;a++)
					{
						bims[a]= (BufferedImage)ims[a];
					}
					
					// Success marks the series "A" so later refreshes no longer select it; failure
					// marks it "q" for RetryChecker.
					if (spooler(bims))
					{	
						try { updateStatus(toPrint, "A"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally { printQ.removeElementAt(0); }
					}
					else
					{
						try
						{	
							if (debugLevel >= LM_DEBUG_LEVEL_OFF) { NCaseUI.trace("LetterManager]", "Print Failure - There was an error whilst printing the letter for : "+toPrint.getString("[0x0010][0x0010]"), 0); }
							updateStatus(toPrint, "q");
						}
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(printQ.elementAt(0));
							printQ.removeElementAt(0);
						}
					}
				}
			}
		}
		
		/**
		 * Returns true only when PrinterJob.print returns without a PrinterException; with the
		 * dialogue enabled, a cancelled dialogue returns false without printing.
		 */
		private boolean spooler(BufferedImage[] uri) 
		{
			boolean print = false;
			this.img = uri;
			PrinterJob pj = PrinterJob.getPrinterJob();
			Book book = new Book();
			
			// Every image becomes one page in the default page format.
			for (int i = 0; i < img.length; i++) { book.append(new Page(img[i]), pj.defaultPage()); }
			
			pj.setPageable(book);
	
			boolean ok = true;
			if (PRINT_USE_PRINT_DIALOGUE)
			{
				ok = pj.printDialog();
			}
			
			if (ok)
			{
				try { pj.print(); print = true; }
				catch  (PrinterException pe) { pe.printStackTrace(); }
			}
			return print;
		}
	}

	/**
	 * An SMTP client preset with the sender, host and port from the settings; EmailManager and
	 * SMSManager each build one and reuse it for every message they send.
	 */
	private static class Emailer extends SMTP
	{
		private static final String HOME 		= NCaseUI.getUserHome();
		private static final String FILE_SEP 	= NCaseUI.getFileSeparator();
		/**
		 * Attachment cache directory under the user's home; it is fixed, so every Emailer writes
		 * into the same one.
		 */
		private static final String CACHE 		= HOME + FILE_SEP + "EX_LM_Emailer_Cache";
		/**
		 * Static, so every Emailer sees the files of the latest createAttachments call;
		 * clearECache deletes these.
		 */
		private static  File[] attachments;
		
		private Emailer()
		{
			super();
			setFrom(EMAILER_FROM_NAME, EMAILER_FROM_ADDRESS);
			setHost(EMAILER_HOST);
			// port is inherited from SMTP and set directly.
			port = EMAILER_PORT;
		}
		
		/**
		 * Pages are written as page1.png, page2.png and so on into one fixed cache directory under
		 * the user's home. Each send therefore overwrites the files of the previous one. If the
		 * directory cannot be created, an IOException is thrown.
		 */
		private File[] createAttachments(BufferedImage[] attachs) throws IOException
		{
			attachments = new File[attachs.length];
			File checkCache = new File(CACHE);
			// Both branches write the same files; they differ only in whether the directory has to
			// be created first.
			if (checkCache.exists())
			{
				for (int b = 0; b < attachs.length; b++) 
				{
					attachments[b] = new File(CACHE + FILE_SEP + "page" + (b+1) + ".png");
					ImageIO.write(attachs[b], "png", attachments[b]);
				}
			}
			else
			{
				if(checkCache.mkdirs())
				{
					for (int z = 0; z < attachs.length; z++) 
					{
						attachments[z] = new File(CACHE + FILE_SEP + "page" + (z+1) + ".png");
						ImageIO.write(attachs[z], "png", attachments[z]);
					}
				}
				else throw new IOException("Cannot create cache directory " + CACHE);
			}
			return attachments;
		}
		
		/**
		 * Deletes each file of the last createAttachments call; a file that cannot be deleted is
		 * left in place, and the trace appears only for a successful delete at debug level 2 or
		 * more.
		 */
		private void clearECache()
		{
			for (int j = 0; j < attachments.length; j++)
			{
				String delName = attachments[j].getName();
				if(attachments[j].delete() && 
						debugLevel >= LM_DEBUG_LEVEL_MED) { NCaseUI.trace("LetterManager", 
												"Deleting file : " + delName + " from cache.", 
												0);}
			}
		}
	}

	/**
	 * Polls for "W" letters of type EMAIL and mails each one with its pages attached as PNG files.
	 * One Emailer is reused for all letters, so each iteration ends by clearing its recipients,
	 * headers, body and attachments and deleting the cached files.
	 */
	private static class EmailManager extends Thread
	{
		
		private static boolean 			finishThread 	= false;
		private static int 				rate;
		private static BufferedImage[] 	img;
		private static Vector 			sendQ = new Vector();
		private static Vector 			errorQ 			= new Vector();
		private static LetterFile 		toSend;
		private static PendingEmailQ	peq;
		private static Image[] 			images;
		private static BufferedImage[] 	buffImages;
		private static Emailer 			emailer;
		private static File[] 			attachements;
		
		private EmailManager(int rate) throws QueryException
		{
			this.rate	=	rate;
			peq = new PendingEmailQ();
			emailer = new Emailer();
		}
	
		public void paint(Graphics g)
		{ 
			for (int i = 0; i < img.length; i++)
			{
				g.drawImage(img[i], 0, 0, null); 
			}
		}

		public void run()
		{
			if (debugLevel >= LM_DEBUG_LEVEL_OFF) { System.out.println("Letter Manager E-mail Manager Initialisation..."); }
			while(!finishThread)
			{
				try{ sleep(rate); }
				catch(java.lang.InterruptedException ie) { ie.printStackTrace(); }
				// A failed refresh leaves sendQ as the emptied vector from the last pass, so
				// nothing is sent this pass.
				try { sendQ = peq.doRefresh(); } 
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }

				// Always takes element 0 and removes it in every outcome, so the loop handles each
				// queued letter exactly once.
				for (int i = sendQ.size(); i > 0; i--)
				{
					toSend = (LetterFile) sendQ.elementAt(0);
					if (debugLevel >= LM_DEBUG_LEVEL_MED) { System.out.println("Sending email for : " + toSend.getString("[0x0010][0x0010]")); }
					
					images = toSend.getAllImages();
					buffImages = new BufferedImage[images.length];
			
					for (int a=0;a<images.length;a++)
					{
						buffImages[a]= (BufferedImage)images[a];
					}	
					
					// If writing the attachments fails, the status is set to "q" and the letter
					// is moved to the error queue without being sent.
					try { attachements = emailer.createAttachments(buffImages); }
					catch (IOException ioe0)
					{
						try { updateStatus(toSend, "q"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(sendQ.elementAt(0));
							sendQ.removeElementAt(0);
						}
						ioe0.printStackTrace();
						// The letter is already out of the queue and nothing has been added to the
						// emailer for it, so the rest of the iteration is skipped.
						continue;
					}
					
					// The recipient name is left empty; only the address from [0x0009][0x5056] is
					// used.
					emailer.addTo("", toSend.getString("[0x0009][0x5056]"));
					emailer.setSubject(toSend.getString("[0x0009][0x5054]"));
					emailer.setBody(toSend.getString("[0x0009][0x5055]"));
					
					// A failed attachment removes the current letter from the queue, and the
					// send below is skipped.
					boolean attached = true;
					// Stops at the first attachment that fails, so the failing letter is taken out
					// of the queue only once.
					for (int s=0;attached && s<attachements.length;s++)
					{
						try { emailer.addAttachment(attachements[s]); }
						catch (IOException ioe1)
						{
							attached = false;
							try { updateStatus(toSend, "q"); }
							catch (QueryException qe) { qe.printStackTrace(); }
							catch (DicomException de) { de.printStackTrace(); }
							finally
							{
								errorQ.addElement(sendQ.elementAt(0));
								sendQ.removeElementAt(0);
							}	
							ioe1.printStackTrace();
						}
					}
					
					// Sends only if every attachment was added; whichever branch ends the send
					// removes the queue entry.
					if (attached)
					try 
					{ 
						emailer.send();
						try { updateStatus(toSend, "A"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally { sendQ.removeElementAt(0); }
					}
					catch (IOException ioe2) 
					{
						try { updateStatus(toSend, "q"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(sendQ.elementAt(0));
							sendQ.removeElementAt(0);
						}						
						ioe2.printStackTrace();
					}
					catch (SMTPException smtpe) 
					{
						try { updateStatus(toSend, "q"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(sendQ.elementAt(0));
							sendQ.removeElementAt(0);
						}
						smtpe.printStackTrace();
					}
				
					// Runs for sent and failed letters alike, so the next letter starts with no
					// recipients, body or attachments from this one.
					emailer.clearRecipients();
					emailer.clearReplyTo();
					emailer.clearHeaders();
					emailer.clearBody();
					emailer.clearAttachments();
					emailer.clearECache();
				}
			}
		}
	}

	/**
	 * Polls for "W" letters of type SMS and sends each text as the subject of a mail to the number
	 * followed by SMS_GATEWAY.
	 */
	private static class SMSManager extends Thread
	{
		private static boolean 			finishThread = false;
		private static int 				rate;
		private static PendingSMSQ 		psq;
		private static Vector 			sendQ = new Vector();
		private static Vector 			errorQ = new Vector();
		private static LetterFile 		toSend;
		private static Emailer 			emailer;
		
		/**
		 * The mail body is set only here and run never clears it, so every SMS mail carries the
		 * same body. For the two recognised gateway suffixes it holds either SMS_FROM_ADDRESS or
		 * the user name and password, with the from ID added in one case; for any other suffix no
		 * body is set.
		 */
		private SMSManager(int rate) throws QueryException
		{
			this.rate	=	rate;
			psq = new PendingSMSQ();
			emailer = new Emailer();
			
			// the gateway reads its credentials from the mail body
			if (SMS_GATEWAY.equals("@kapow.co.uk"))
			{
				if (SMS_USE_FROM_ADDRESS)
				{
					emailer.setBody(SMS_FROM_ADDRESS);
				}
				else
				{
					emailer.setBody(SMS_USERNAME + "\n" + SMS_PASSWORD);
				}
			}
			else if (SMS_GATEWAY.equals("@messaging.intellisoftware.co.uk"))
			{
				if (SMS_USE_FROM_ADDRESS)
				{
					emailer.setBody(SMS_FROM_ADDRESS);
				}
				else if (SMS_USE_FROM_ID)
				{
					// The console shows the password as asterisks while the body gets the real
					// one.
					System.out.println("UserName:" + SMS_USERNAME + "\n" + "Password:****" + "\n" + "From:" + SMS_FROM_ID);
					emailer.setBody("UserName:" + SMS_USERNAME + "\n" + "Password:" + SMS_PASSWORD + "\n" + "From:" + SMS_FROM_ID);
				}
				else
				{
					System.out.println("UserName:" + SMS_USERNAME + "\n" + "Password:****");
					emailer.setBody("UserName:" + SMS_USERNAME + "\n" + "Password:" + SMS_PASSWORD);
				}
			}

		}
	
		public void run()
		{
			if (debugLevel >= LM_DEBUG_LEVEL_OFF) { System.out.println("Letter Manager SMS Manager Initialisation..."); }
			while(!finishThread)
			{
				try{ sleep(rate); }
				catch (java.lang.InterruptedException ie) { ie.printStackTrace(); }
				try { sendQ = psq.doRefresh(); } 
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }

				for (int i = sendQ.size(); i > 0; i--)
				{
					toSend = (LetterFile) sendQ.elementAt(0);
					if (debugLevel >= LM_DEBUG_LEVEL_MED) { System.out.println("Sending email for SMS for : " + toSend.getString("[0x0010][0x0010]")); }
					
					String sTo = toSend.getString("[0x0009][0x5058]");
					// A number stored as 12345 is mailed to 12345 followed by the gateway suffix.
					emailer.addTo("", sTo + SMS_GATEWAY);
					emailer.setSubject(toSend.getString("[0x0009][0x5059]"));

					try 
					{ 
						emailer.send();
						try { updateStatus(toSend, "A"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally { sendQ.removeElementAt(0); }
					}
					catch(IOException ioe)
					{
						try { updateStatus(toSend, "q"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(sendQ.elementAt(0));
							sendQ.removeElementAt(0);
						}
						ioe.printStackTrace();
					}
					catch (SMTPException smtpe)
					{
						try { updateStatus(toSend, "q"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(sendQ.elementAt(0));
							sendQ.removeElementAt(0);
						}	
						smtpe.printStackTrace();
					}
					
					// Recipients are cleared so each mail has only its own number; the body is
					// kept, holding the constructor's content.
					emailer.clearRecipients();
					emailer.clearReplyTo();
					emailer.clearHeaders();
				}
			}
		}
	}
	
	/**
	 * Same flow as PrintManager but for type FAX: pages go out through PrinterJob, and
	 * FAX_USE_PRINT_DIALOGUE, true by default, decides whether a dialogue is shown first.
	 */
	private static class FaxManager extends Thread
	{
		
		private static boolean 			finishThread 	= false;
		private static BufferedImage[] 	img;
		private static int 				rate;
		private static PendingFaxQ 		pfq;
		private static Vector 			printQ = new Vector();
		private static Vector 			errorQ 			= new Vector();
		private static LetterFile 		toPrint;
		private static Image[] 			ims;
		private static BufferedImage[] 	bims;
		
		private FaxManager(int rate) throws QueryException
		{
			this.rate	=	rate;
			pfq = new PendingFaxQ();
		}
		
		public void run()
		{
			if (debugLevel >= LM_DEBUG_LEVEL_OFF) { System.out.println("Letter Manager Fax Manager Initialisation..."); }
			while(!finishThread)
			{
				try{ sleep(rate); }
				catch(java.lang.InterruptedException ie) { ie.printStackTrace(); }
				try { printQ = pfq.doRefresh(); }
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }

				for (int i = printQ.size(); i > 0; i--)
				{
					toPrint = (LetterFile) printQ.elementAt(0);
					if (debugLevel >= LM_DEBUG_LEVEL_MED) { System.out.println("Printing letter for : " + toPrint.getString("[0x0010][0x0010]")); }
					
					ims = toPrint.getAllImages();
					bims = new BufferedImage[ims.length];

					for (int a=0;a<ims.length;a++)
					{
						bims[a]= (BufferedImage)ims[a];
					}
					
					if (spooler(bims))
					{	
						try { updateStatus(toPrint, "A"); }
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally { printQ.removeElementAt(0); }
					}
					else
					{
						try
						{
							if (debugLevel >= LM_DEBUG_LEVEL_OFF) { NCaseUI.trace("LetterManager]", "Print Failure - There was an error whilst printing the letter for : "+toPrint.getString("[0x0010][0x0010]"), 0); }
							updateStatus(toPrint, "q");
						}
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
						finally
						{
							errorQ.addElement(printQ.elementAt(0));
							printQ.removeElementAt(0);
						}
					}
				}
			}
		}
		
		/**
		 * Returns true only when print finishes without a PrinterException; a cancelled dialogue
		 * returns false, which makes run mark the letter "q".
		 */
		private boolean spooler(BufferedImage[] uri) 
		{
			boolean print = false;
			this.img = uri;
			PrinterJob pj = PrinterJob.getPrinterJob();
			Book book = new Book();
			
			for (int i = 0; i < img.length; i++) { book.append(new Page(img[i]), pj.defaultPage()); }
			
			pj.setPageable(book);
	
			boolean ok = true;
			if (FAX_USE_PRINT_DIALOGUE)
			{
				ok = pj.printDialog();
			}
			
			if (ok)
			{
				try { pj.print(); print = true; }
				catch  (PrinterException pe) { pe.printStackTrace(); }
			}
			return print;
		}
	}

	/**
	 * Each Pending*Q holds no state and only fixes status "W" and one dispatch type for
	 * findLetters.
	 */
	private static class PendingFaxQ
	{
		private PendingFaxQ() throws QueryException
		{
		}

		// The letters waiting to be faxed.
		protected Vector doRefresh() throws QueryException, IOException
		{
			return findLetters("W", "FAX");
		}
	}

	private static class PendingSMSQ
	{
		private PendingSMSQ() throws QueryException
		{
		}

		protected Vector doRefresh() throws QueryException, IOException
		{
			return findLetters("W", "SMS");
		}
	}

	private static class PendingEmailQ
	{
		private PendingEmailQ() throws QueryException
		{
		}

		protected Vector doRefresh() throws QueryException, IOException
		{
			return findLetters("W", "EMAIL");
		}
	}
	
	/**
	 * This queue selects letters of type "LETTER", the type of a letter by post, in status "W" for
	 * the print manager.
	 */
	private static class PendingLetterQ
	{
		private PendingLetterQ() throws QueryException
		{
		}
		
		protected Vector doRefresh() throws QueryException, IOException
		{
			return findLetters("W", "LETTER");
		}
	}

	/**
	 * The letters of one series status and dispatch type (any type when null): the RIS lists the
	 * letter series, and each is read from the PACS. A new vector is returned on every call.
	 */
	private static Vector findLetters(String status, String type) throws QueryException, IOException
	{
		Vector q = new Vector();
		// A new RIS letter query per call; the status goes to [0x0100][0x0410] and the type, when
		// given, to [0x0018][0x0015].
		QueryListModel list = QueryFactory.getRisConnection().getLetterQuery();
		list.setParameter("[0x0100][0x0410]", status);
		if (type != null) list.setParameter("[0x0018][0x0015]", type);
		list.doQuery();
		DicomStudyRootList pacs = QueryFactory.getPacsConnection();
		// as the letter queries have always done, the files are pulled over the query's own
		// association, so the dispatch threads need no listener of their own
		pacs.setProxy(true);
		// Each result row names a study and series, whose files are fetched by the trimmed UIDs;
		// each file becomes a LetterFile, and a null result adds nothing.
		for (int i = 0; i < list.size(); i++)
		{
			String row = (String) list.elementAt(i);
			DataFile[] data = pacs.fetchFiles(list.getFields().getFieldValue(row, "Study UID").trim(),
				list.getFields().getFieldValue(row, "Series UID").trim(), null, null, null, -1);
			for (int m = 0; data != null && m < data.length; m++)
			{
				q.addElement(new LetterFile((DicomFile)data[m]));
			}
		}
		// Disposed once the files of every row have been fetched.
		pacs.dispose();
		return q;
	}

	/**
	 * Every rate milliseconds, moves scheduled "s" letters of any type to "W" once their time has
	 * passed, so the dispatch managers pick them up on their next refresh.
	 */
	private static class ScheduleChecker extends Thread
	{
		private static LetterFile 			lf;
		
		private static boolean 	finishThread 	= false;
		private static int 		rate;
		/**
		 * Current date and time as yyyyMMdd and HHmmss integers, taken again at the start of each
		 * pass.
		 */
		private static int 		nowDate, nowTime;
		private static Calendar cal;
		
		private ScheduleChecker (int rate)
		{
			this.rate = rate;
			cal = Calendar.getInstance();
		}
		
		public void run()
		{
			while(!finishThread)
			{
				try{ sleep(rate); }
				catch(java.lang.InterruptedException ie) { ie.printStackTrace(); }
				
				try
				{
					cal = Calendar.getInstance();
					// Comparing as integers works because numbers of the same width sort like the
					// calendar.
					nowDate = Integer.parseInt(NCaseUI.getNormalizedDate(cal.getTime()).substring(0, 8));
					nowTime = Integer.parseInt(NCaseUI.getNormalizedTime(cal.getTime()).substring(0, 6));
		
					Vector letters = findLetters("s", null);
		
					for (int m = 0; m < letters.size(); m++)
					{
						lf = (LetterFile)letters.elementAt(m);
						
						// Schedule date and time are read back from the series date and
						// time tags that processLetter wrote, then cut to yyyyMMdd and HHmmss.
						// A value that is missing or shorter than 8 or 6 characters is
						// traced and the letter is skipped in this pass.
						int schedDate, schedTime;
						try
						{
							schedDate = Integer.parseInt(lf.getString("[0x0008][0x0021]").substring(0, 8));
							schedTime = Integer.parseInt(lf.getString("[0x0008][0x0031]").substring(0, 6));
						}
						catch (RuntimeException re) { re.printStackTrace(); continue; }
						
						if (debugLevel == LM_DEBUG_LEVEL_HIGH)
						{
							System.out.println("Date : " + nowDate + " Time : " + nowTime + " SchedDate : " + schedDate + " SchedTime : " + schedTime);
						}
						
						// release letters whose scheduled time has passed
						if (schedDate < nowDate)
						{
							try { updateStatus(lf, "W"); }
							catch (QueryException qe) { qe.printStackTrace(); }
							catch (DicomException de) { de.printStackTrace(); }
						}
						else if (schedDate == nowDate)
						{
							// On the same day the test is strict: a letter set for 143000 is not
							// released at 143000 but on the next pass, up to rate milliseconds
							// later.
							if (schedTime < nowTime)
							{
								try { updateStatus(lf, "W"); }
								catch (QueryException qe) { qe.printStackTrace(); }
								catch (DicomException de) { de.printStackTrace(); }
							}
						}
					}
				}
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Every rate milliseconds, ten minutes by default, puts failed "q" letters of any type back to
	 * "W" or marks them "F".
	 */
	private static class RetryChecker extends Thread
	{
		private static LetterFile 			lf;
		private static boolean 				finishThread 	= false;
		
		private static int 					rate;
		
		/**
		 * Retry counts keyed by series UID and stored as strings, held only in memory, so they are
		 * lost when the process ends.
		 */
		private static Hashtable			hshRetry;
		
		private RetryChecker (int rate)
		{
			this.rate = rate;
			hshRetry = new Hashtable();
		}

		public void run()
		{
			while(!finishThread)
			{
				try{ sleep(rate); }
				catch(java.lang.InterruptedException ie) { ie.printStackTrace(); }
				try
				{
					Vector letters = findLetters("q", null);
		
					for (int m = 0; m < letters.size(); m++)
					{
						lf = (LetterFile)letters.elementAt(m);
						try
						{
							// requeue a failed letter a limited number of times, then mark it failed for good
							String temp = (String) hshRetry.get(lf.getString("[0x0020][0x000e]"));
							// A series seen in "q" for the first time goes back to "W" with count
							// 1; at counts 1 and 2 it goes back again and the count rises to 3;
							// the fourth time it is found in "q" it is marked "F", giving three
							// retries after the first failure.
							if (temp != null)
							{
								int count = Integer.parseInt(temp);
								if (count < 3)
								{
									updateStatus(lf, "W");
									count++;
									hshRetry.put(lf.getString("[0x0020][0x000e]"), ""+count);
								}
								else
								{
									// None of the queries in this class select "F", so the letter
									// is no longer retried or sent from here.
									updateStatus(lf, "F");
								}
							}
							else
							{
								updateStatus(lf, "W");
								hshRetry.put(lf.getString("[0x0020][0x000e]"), "1");
							}
						}
						catch (QueryException qe) { qe.printStackTrace(); }
						catch (DicomException de) { de.printStackTrace(); }
					}
				}
				catch (QueryException qe) { qe.printStackTrace(); }
				catch (IOException ie) { ie.printStackTrace(); }
			}
		}
	}
}
