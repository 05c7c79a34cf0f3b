/*
 * Models a POP3 mailbox as a list of fixed-width text rows and acts as an inbox, a sent log or a
 * report log, depending on two flags. An inbox starts a background DownLoader thread that reads
 * cached and server headers and builds one row per mail. It routes each row to itself, to its sent
 * log or to its report log. The logs record in sentVia which inbox each row came from, so deletes
 * and image lookups are handed back to that inbox. Fetching a row logs in over POP3, sorts the
 * MIME parts into DICOM, JPEG or text data files, and can cache them as gzipped serialized files
 * under a directory per host and user. Sending builds SMTP mails with pj- headers whose accession
 * and id later link replies to the mails they answer; listing, fetching and deleting all
 * synchronize on queryLock.
 */
package ncase.query;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.pop.MailStatusEvent;
import ncase.pop.MessagePart;
import ncase.pop.POP3;
import ncase.pop.POP3Exception;
import ncase.pop.POP3MailMessage;
import ncase.pop.POP3StatusListener;
import ncase.pop.SMTP;
import ncase.pop.SMTPStatusListener;
import ncase.pop.Utilities;
import ncase.util.ByteSubArray;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;
import ncase.util.QuotedPrintable;
import ncase.util.TextFile;

/**
 * Every row is a string laid out by initFields: Subject 40 characters, Status 10, an address 30,
 * Date 15, Time 15, Accession 20, N 200 and UID 75, 405 in all. Status letters used here are U
 * (unread), r (read), R (the accession begins with R) and W (sent, waiting to appear on the
 * server). N holds the server message numbers as a comma list with ranges, because one mail set
 * can span several server messages.
 */
public class MailServer extends DefaultListModel implements MailListener, POP3StatusListener, SMTPStatusListener 
    {
    private static Boolean installedContentHandlers = new Boolean(false);
    
    /**
     * Sibling lists that an inbox routes its own sent mail and replied threads into; they stay
     * null until setSentLog and setReportLog link them.
     */
    private MailServer     sentLog;
    private MailServer      reportLog;
    
    /**
     * Role flags, both false for an inbox; each setter rebuilds the field layout so the third
     * column gets the name that fits the role.
     */
    private boolean         isSentLog;
    private boolean         isReportLog;
    
    /**
     * Inboxes whose rows a log holds; when the log has no data listeners of its own, the first of
     * these receives its data file events.
     */
    private Vector inboxes;
    
    /**
     * Maps a whole row string to the inbox MailServer it came from. Because the key is the full
     * string, any rewrite of a row, such as a status change in hasBeenRead, must put the mapping
     * again under the new string or the link is lost.
     */
    private Hashtable sentVia;
    
    private String mailAccount;
    
    private String mailHost;
    
    /**
     * POP3 port, 110 unless the query URL gives a number after the host.
     */
    private int mailPort;
    
    private String mailUser;
    
    private String password;

    /**
     * Single receiver of send progress; addMailListener replaces any earlier one.
     */
    private MailListener listener;
    /**
     * Progress handle of the fetch in progress, read by pop3Status and mailUpdate to report byte
     * progress of each message.
     */
    private ProgressInfo mailPI;

    /**
     * Lazily loaded persistent map from message UID to its row in the originalFields layout, kept
     * as inbox.hd in the mail cache directory.
     */
    protected transient Hdr  inboxdb;
    /**
     * Current header listing thread. It is kept after it ends so getFailure can still return its
     * error and the next thread can inherit it.
     */
    private DownLoader downloader;
    
    /**
     * Number of mails in the send in progress and the 1-based one being sent, shown by smtpStatus
     * as text like 'Mail 2 of 3'.
     */
    private int sendJobMails;
    private int sendJobMail;
    /**
     * Raised during fetches and deletes so canBeQueried reports false and doQuery throws
     * QueryBusyException meanwhile.
     */
    private boolean isBusy;
    
    /**
     * Recipients used by store; setSendTo must be called before store.
     */
    private String sendTo[];
    
   /**
    * Per message UID, a two-level array indexed [mail][index] holding the server message number of
    * each part of a mail set, with zero marking an empty slot. resetAllMessageNums clears it at
    * the start of each listing, since server numbers can change between sessions.
    */
   private Hashtable dbi;
   
    /**
     * State of an open store channel: openStoreChannel creates the set UID and accession once and
     * counts instances, and closeStoreChannel clears all four.
     */
    private String mailSetUID = null;
    private String mailSetInstanceUID = null;
    private String mailSetAccession;
    private int mailSetInstance = 0;
   
   /**
    * Sent rows with status W waiting for their copy to appear on the server; removePending drops
    * one once addMessages sees it.
    */
   protected transient Vector pending;
    /**
     * Accession without a leading R mapped to the sub-list that holds every mail of that thread;
     * report logs use it for tree expansion and image lookup.
     */
    protected transient Hashtable reports;
    /**
     * UIDs of rows opened in this session, appended by hasBeenRead.
     */
    protected Vector viewed;
    
    /**
     * Finds the thread sub-list for a row's accession with any leading R removed, so a mail and
     * its reply share one key. With create set, a missing sub-list is built on the same query and
     * stored in reports; without it, null is returned when none exists.
     */
    protected MailServer getSubDir(String entry, boolean create)
        { 
        String key = fields.getFieldValue(entry, "Accession");
        if (key.startsWith("R"))
            key = key.substring(1);
            
        MailServer rv = (MailServer) reports.get(key);
        if (rv == null && create)
            {
            rv = new MailServer(getLastQuery());
            rv.initMailSession();
            // Setting both role flags makes the sub-list label its third column 'Address', since
            // initFields checks the report flag first.
            rv.setIsReportLog(true);
            rv.setIsSentLog(true);
            reports.put(key, rv);
            }
            
        return rv;
        }

    
    /**
     * Only collections and the field layout are prepared here; host, user, port and account stay
     * unset until setLogin or initMailSession parses the query. The lock taken from NCaseUI for
     * this query string guards every POP3 session this object opens.
     */
    public MailServer(String q)
        {
        pending = new Vector();
        viewed = new Vector();
        lastQuery = q;
        queryLock = NCaseUI.getSourceLock(lastQuery);
        inboxes = new Vector();
        sentVia = new Hashtable();
        reports = new Hashtable();
        
        dbi = new Hashtable();
        initFields();
        }
    
    /**
     * Replaces the '*' placeholders in the query with the new login before parsing it, so the user
     * and password parsed next reflect the login just set.
     */
    public void setLogin(String l)
        {
        super.setLogin(l); 
        
        lastQuery = expandURL(lastQuery);
            
        initMailSession();
        }
        
    public void initMailSession()
        {
	    int protoEnd = lastQuery.indexOf("://");
        String protocol = lastQuery.substring(0, protoEnd);
        mailHost = lastQuery.substring(lastQuery.lastIndexOf("@") + 1);
        mailPort = 110;
        
        // A ':' in the host part splits off the port: 'host:995' gives host 'host' and port 995.
        int port = mailHost.indexOf(":");
        if (port >= 0)
            {
            try { mailPort = Integer.parseInt(mailHost.substring(port + 1)); } catch (Exception ex) {}
            mailHost = mailHost.substring(0, port);
            }

        int pwStart = lastQuery.indexOf(":", protoEnd + 3);
        mailUser = lastQuery.substring(protoEnd + 3, pwStart);
        // A lone '*' as user becomes the login name, and '*x' becomes the login name followed by
        // 'x'.
        if (mailUser.startsWith("*"))
            {
            if ("*".equals(mailUser))
                mailUser = getLoginName();
            else
                mailUser = getLoginName() + mailUser.substring(1);
            }
                    
        String susvHost = mailHost;
        String user = mailUser;
    
        // For a host 'mail.D' the user 'user' becomes the account 'user@D'; any other host keeps
        // the bare user name as the account.
        if (mailHost.startsWith("mail."))
            {
            String domain = mailHost.substring(5);
            susvHost = domain;
            user += "@" + domain;
            }
        
        mailAccount = user;
        // Password for POP3 comes from the login, not from the text parsed out of the URL.
        password = getPassword();
        
        }
        
    /**
     * Overrides the account used for POP3 login, as the default sender and in isMe; setSentLog and
     * setReportLog hand the inbox's account down through here.
     */
    public void setMyAccount(String acct)
        {
        mailAccount = acct;
        }
    
    /**
     * Replaces rather than adds, so only the latest caller receives send progress.
     */
    public void addMailListener(MailListener ml)
        { listener = ml; }
    
    /**
     * Acts only on type 10 events and only while a fetch has a progress handle, re-sending the
     * current message counters to data listeners.
     */
    public void mailUpdate(MailEvent me)
        {
        if (me.type == 10)
            {
            if (mailPI != null)
                {
                informDataFileListeners(new DataFileEvent(this, mailPI, 
                    0, 0, mailNum, numMails));
                }
            }
        }
    
    /**
     * Builds the column layout every row follows. Offsets are inclusive, so Subject 0 to 39 is 40
     * characters and UID 330 to 404 is 75, matching the padding widths in makeEntry.
     * originalFields keeps a copy so stored rows can be converted between that layout and the one
     * getFields returns.
     */
    public void initFields()
        {
        fields = new ListFields();
        ListField field;
        
        field = new ListField(0, 39, 0);
        field.setName("Subject");
        field.setIdentifier(false);
        fields.addField(field);
        
        field = new ListField(40, 49, 1);
        field.setName("Status");
        field.setIdentifier(false);
        fields.addField(field);    
        
        // Report logs label the third column Address, sent logs To and inboxes Sender; with both
        // flags set the report label wins.
        field = new ListField(50, 79, 2);
        if (isReportLog)
            field.setName("Address");
        else if (isSentLog)
            field.setName("To");
        else
            field.setName("Sender");
        
        field.setIdentifier(false);
        fields.addField(field);
        
        field = new ListField(80, 94, 3);
        field.setName("Date");
        field.setIdentifier(false);
        fields.addField(field);    
        
        field = new ListField(95, 109, 3);
        field.setName("Time");
        field.setIdentifier(false);
        fields.addField(field);    
        
        field = new ListField(110, 129, 4);
        field.setName("Accession");        
        fields.addField(field);    
        
        // N is 200 wide because it stores every server message number of the mail as a list such
        // as '3-5,9'.
        field = new ListField(130, 329, 5);
        field.setName("N");        
        field.setIdentifier(false);
        fields.addField(field); 
        
        field = new ListField(330, 404, 6);
        field.setName("UID");        
        field.setVisible(false);
        fields.addField(field);    
        
        // Taken after all fields are added, so it describes the exact 405-character layout that
        // rows are stored in.
        originalFields = (ListFields) fields.clone();
        }
    
    /**
     * True when the Status column contains 'U' anywhere.
     */
    public boolean isUnRead(String entry)
        {
        String status = fields.getFieldValue(entry, "Status");
        int x = status.indexOf("U");
        
        if (x >= 0)
            return true;
        return false;
        }
    
    public boolean isDeletable(String entry)
        {
        return true;
        }
        
   public int getStatusField()
        { return fields.getFieldIndex("Status"); }
    
    /**
     * Matches the year, month and day digits makeEntry writes into the Date column.
     */
    public String getDateFormat()
        { return "%Y%m%d"; }
    
    /**
     * Role name, with report log checked before sent log.
     */
    public String getQueryProcess()
        {
        if (isReportLog)
            return "reportlog";
        else if (isSentLog)
            return "sentlog";
        else
            return "mail";
        }
    
    public int getLevel()
        { return 2; }

    /**
     * Only report-log rows can expand, and only when their accession with any leading R removed
     * already has a sub-list in reports.
     */
    public boolean isExpandable(String entry)
        {
        if (!isReportLog) return false;
        MailServer ms;
        String key = fields.getFieldValue(entry, "Accession");
        if (key.startsWith("R"))
            key = key.substring(1);
            
        ms = (MailServer) reports.get(key);
        if (ms != null) return true;
        return false;
        }
    
    /**
     * True while the download thread is alive even if the inherited flag has already been cleared.
     */
    public boolean getUpdating()
        {
        if ((downloader != null) && downloader.isAlive())
            return true;
            
        return super.getUpdating();
        }
    
    /**
     * Once a downloader exists its last error is returned, which is null after a successful run,
     * in place of the inherited failure.
     */
    public QueryException getFailure()
        {
        if (downloader != null)
            return downloader.getLastError();
        else
            return super.getFailure();
        }

    /**
     * Logs are filled by their inbox and never list the server themselves; an inbox refuses while
     * a fetch or delete has isBusy set.
     */
    public boolean canBeQueried()
        {
        if (isSentLog || isReportLog)
            return false;
        return !isBusy;
        }
        
    private int mailNum;
    private int numMails;
    
    /**
     * Entry point for listing. Sent logs only merge pending rows back into the list, report logs
     * do nothing, and an inbox starts a new DownLoader thread unless one is still alive. A busy
     * fetch or delete makes it throw QueryBusyException first.
     */
    public void doQuery(String q) throws QueryException
        {
        
        if (isBusy)
            throw new QueryBusyException();
        
        if (isReportLog) return;
        
        long tn = System.currentTimeMillis();
        // A sent log's own rows come from its inbox, so a query only restores pending sends and
        // records how long that took.
        if (isSentLog)
            {
            addPending();
            lastQueryTook = (System.currentTimeMillis() - tn) / 1000.0;
            return;
            }
        
        
        lastQuery = q;
        // A thread still running is left alone and the call returns without starting another.
        if (downloader != null && downloader.isAlive())
            {
            if (!q.equals(lastQuery))
                {
                lastQueryTook = (System.currentTimeMillis() - tn) / 1000.0;
                throw new QueryException("MailServer - query changed");
                }
            else
                return;
            }
            
        // percentThru starts at 1 and the thread raises it in steps to 100 when it ends.
        setUpdating(true);
        percentThru = 1;
        Hdr db = getInBoxDb();
        // The new thread inherits the previous thread's error, so getFailure keeps reporting it
        // until the new run finishes.
        if (downloader != null)
            downloader = new DownLoader(this, this, db, isAutoDownLoad(), downloader.getLastError());
        else
            downloader = new DownLoader(this, this, db, isAutoDownLoad(), null);
            
        downloader.start();
        
        }
    
    /**
     * Service option 'download', false by default; when true every fetched mail is written to the
     * local cache.
     */
    public boolean isAutoDownLoad()
        {
        return getServiceOptionBoolean("download", false);
        }

    /**
     * Only mails whose X-Mailer header begins with the prefix tested here are listed; addMessages
     * traces every other mail as spam and skips it.
     */
    public boolean validDicomPost(Hdr h)
        {
        String junk = h.getString("X-Mailer");
        if (junk != null)
            {
            if (junk.startsWith("pukka-j-"))
                return true;
            }
            
        return false;
        }

    /**
     * Uses the first of pj-mid, Message-ID and Message-uid that is present. With none, a new
     * instance id is made and stored back into the header as pj-mid, so later calls on the same
     * header return the same id.
     */
    public MessageId getUID (Hdr h)
        {
        String uids[] = getHeader(h, "pj-mid");
        if (uids == null || (uids.length < 1))
            {
            uids = getHeader(h, "Message-ID");
            if (uids == null || (uids.length < 1))
                {
                uids = getHeader(h, "Message-uid");
                if (uids == null || (uids.length < 1))
                    {
                    String uid = DicomDict.uniqueInstanceID(this);
                    h.put("pj-mid", uid);
                    return new MessageId(uid);
                    }
                }
            }
        
        return new MessageId(uids[0]);
        }
    
    /**
     * Returns every value of a header that Hdr holds as an indexed list, trying the name as given
     * and then in lower case. Failing that, a single plain value under either spelling is wrapped
     * in a one-element array; null means the header is absent under both spellings.
     */
    public String[] getHeader(Hdr h, String fname)
        {
        int items = h.getNumIndexedEntries(fname);
        if (items == 0)
            {
            items = h.getNumIndexedEntries(fname.toLowerCase());
            if (items > 0)
                fname = fname.toLowerCase();
            }
            
        // No indexed entries under either spelling, so the header is looked for as a single plain
        // value.
        if (items == 0)
            {
            String rv = h.getString(fname);
            if (rv == null)
                rv = h.getString(fname.toLowerCase());
            if (rv == null) return null;    
                
            String rvs[] = new String[1];
            rvs[0] = rv;
            return rvs;
            }
        else
            {
            String rv[] = new String[items];
            for (int i = 0; i < items; i++)
                rv[i] = h.getString(fname, i);
                
            return rv;
            }
        }

    /**
     * Tries the plain 'Subject' value, then indexed entry 0 of 'Subject' and of 'subject'. It
     * returns an empty string rather than null, so callers can pad it and call replace on it.
     */
    public String getSubject(Hdr h)
        {
        String subject = h.getString("Subject");
        if (subject == null)
            {
            subject = h.getString("Subject", 0);
            if (subject == null)
                {
                subject = h.getString("subject", 0);
                if (subject == null)
                    subject = "";
                }
            }
        return subject;
        }

    /**
     * Prefers indexed Date entry 0, then the plain value; a header without a date yields the
     * current time.
     */
    public Date getSentDate(Hdr h)
        {
        String date = h.getString("Date", 0);
        if (date == null)
            {
            date = h.getString("Date");
            if (date == null)
                return new Date();
            }
        return NCaseUI.getEmailDate(date);
        }

    public String[] getFrom(Hdr h)
        { return getHeader(h, "From"); }
        
    public String[] getRecipients(Hdr h)
        { return getHeader(h, "To"); }
        
    /**
     * Joins To, Cc and Bcc in that order, leaving out absent ones; for example 2 To and 1 Bcc give
     * a 3-element array. Null is returned only when all three are missing.
     */
    public String[] getAllRecipients(Hdr h)
        {
        String to[] = getHeader(h, "To");
        String cc[] = getHeader(h, "Cc");
        String bcc[] = getHeader(h, "Bcc");
        
        String rv[] = null;
        if (to != null)
            {
            rv = to;
                
            if (cc != null)
                {
                String n[] = new String[rv.length + cc.length];
                System.arraycopy(rv, 0, n, 0, rv.length);
                System.arraycopy(cc, 0, n, rv.length, cc.length);
                rv = n;
                }
            if (bcc != null)
                {
                String n[] = new String[rv.length + bcc.length];
                System.arraycopy(rv, 0, n, 0, rv.length);
                System.arraycopy(bcc, 0, n, rv.length, bcc.length);
                rv = n;
                }
            }
        else if (cc != null)
            {
            rv = cc;
            if (bcc != null)
                {
                String n[] = new String[rv.length + bcc.length];
                System.arraycopy(rv, 0, n, 0, rv.length);
                System.arraycopy(bcc, 0, n, rv.length, bcc.length);
                rv = n;
                }
            }
        else if (bcc != null)
            rv = bcc;
            
        return rv;
        }
    
    /**
     * Reads pj-uid or, when missing, makes a new accession from the mail host and stores it in the
     * header, so the row, the cache path and the index line all use the same value.
     */
    public String getAccession(Hdr h)
        {
        String uids[] = getHeader(h, "pj-uid");
        if (uids != null && uids.length >= 1)
            return uids[0];
        
        String uid = DicomDict.uniqueAccessionNumber(mailHost);
        
        h.put("pj-uid", uid);
        return uid;
        }

    /**
     * Server message number placed in the header under 'Message-num'. Missing or non-numeric
     * values give 0, which callers treat as no number; headers rebuilt from the local cache index
     * carry none.
     */
    public int getMessageNumber(Hdr h)
        {
        try {
            return Integer.parseInt((String) h.get("Message-num"));
            }
        catch (Exception ex)
            { return 0; }
        }
        
    /**
     * Same as the two-argument form with an empty N list, so N becomes just this message's number.
     */
    public String makeEntry(Hdr h)
        { return makeEntry(h, ""); }
        
    /**
     * Builds one fixed-width row from a header and records the message number in dbi, merging it
     * into oldn so a mail set spread over several server messages keeps all its numbers in N.
     * Through getAccession and getUID it can add pj-uid and pj-mid to the header it is given.
     */
    public String makeEntry(Hdr h, String oldn)
        {
       
        
        String s = getSubject(h);
        s = ListFields.padField(s, 40);
        String uidx = getAccession(h);
        MessageId uid = getUID(h);
        
        String statusx = "";
        
        // Only inbox rows get read marks: 'r' when viewed holds the parsed id, otherwise 'U'; log
        // rows get no read mark.
        if (!isSentLog && !isReportLog)
            {
            if ((viewed.contains(uid)) && (statusx.indexOf("r") < 0))
                statusx += "r";
            
            if (statusx.length() < 1)
                statusx = "U";
            }
            
        // Replies carry an accession starting with R, which adds R to the status whatever the
        // role.
        if ((uidx != null) && uidx.startsWith("R") && (statusx.indexOf("R") < 0))
            statusx += "R";

        String status = ListFields.padField(statusx, 10);
        s += status;
        
        String address;
        String addresses[];
        
        // Report logs show the first recipient for a mail that is not a reply and the first sender
        // for a reply; sent logs show the first recipient and inboxes the first sender.
        if (isReportLog)
            {
            if (statusx.indexOf("R") < 0)
                addresses = getAllRecipients(h);
            else         
                addresses = getFrom(h);
            }
        else if (isSentLog)
            addresses = getAllRecipients(h);
        else
            addresses = getFrom(h);
        
        // Only the first address is shown; an empty or missing list leaves the column blank at its
        // full width.
        if (addresses != null && (addresses.length > 0))
            address = addresses[0];
        else
            address = null;
           
        if (address != null)
            s += ListFields.padField(address.toString(), 30);
        else
            s += ListFields.makeEmptyField(30);
        
        // The date is written as year, month and day with zero padding, so month 3 and day 7
        // become '03' and '07'.
        Date d = getSentDate(h);
        if (d != null)
            {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            String m = "" + (cal.get(Calendar.MONTH) + 1);
            if (m.length() == 1)
                m = "0" + m;
                
            String day = "" + cal.get(Calendar.DAY_OF_MONTH);
            if (day.length() == 1)
                day = "0" + day;
            
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            
            String sh = "" + hour;
            if (sh.length() == 1)
                sh = "0" + sh;
                
            // Hours stay in 24-hour form and AM or PM is only appended, so hour 14, minute 5 and
            // second 9 give '14:05:09 PM'.
            String ssh2 = " AM";
            if (hour >= 12)
                ssh2 = " PM";
                
            String sm = "" + cal.get(Calendar.MINUTE);
            if (sm.length() == 1)
                sm = "0" + sm;
                
            String sss = "" + cal.get(Calendar.SECOND);
            if (sss.length() == 1)
                sss = "0" + sss;
                
            s += ListFields.padField("" + cal.get(Calendar.YEAR) + m + day, 15);
            s += ListFields.padField(sh + ":" + sm + ":" + sss + ssh2, 15);
            }
        else
            {
            // Placeholder digits keep both columns at 15 characters when no date is available.
            s += ListFields.padField("00000000", 15);
            s += ListFields.padField("000000", 15);
            }
            
        if (uidx != null)
            s +=  ListFields.padField(uidx, 20);
        else
            s +=  ListFields.makeEmptyField(20);
        
        int mn = getMessageNumber(h);
        
       
        
        // Makes sure dbi has a slot for this part. The outer array grows to mail+1 entries, and
        // the part array is sized to components, or index+1 if that is larger, with older numbers
        // copied over. For a parsed id with mail 1, index 0 and components 2, this gives two outer
        // slots and a two-element part array.
        int mni[][] = (int[][]) dbi.get(uid.uid);
        if (mni == null)
            {
            mni = new int[uid.mail + 1][];
            dbi.put(uid.uid, mni);
            }
        else if (uid.mail >= mni.length)
            {
            int tmp[][] = new int [uid.mail + 1][];
            for (int i = 0; i < mni.length; i++)
                tmp[i] = mni[i];
                
            mni = tmp;
            dbi.put(uid.uid, mni);
            }
           
        // A part array is created at first sight of its mail; a later part whose index lies beyond
        // the array makes it grow.
        if (mni[uid.mail] == null)
            {
            if (uid.index >= uid.components)
                mni[uid.mail] = new int[uid.index + 1];
            else    
                mni[uid.mail] = new int[uid.components];
            }
        else if (uid.index >= mni[uid.mail].length)
            {
            int tmp[] = new int[uid.index + 1];
            System.arraycopy(mni[uid.mail], 0, tmp, 0, mni[uid.mail].length);
            mni[uid.mail] = tmp;
            }
            
            
            
        // The number is stored in its slot before merging, because includeN orders the list by
        // each number's position in dbi.
        mni[uid.mail][uid.index] = mn;
        String omn = includeN(oldn, mn, mni);
        s += ListFields.padField(omn, 200);

        // The UID column holds the parsed base id, without set and part counters, and the cache,
        // inbox.hd and getUIDIndex all key on it.
        s += ListFields.padField(uid.uid, 75);
        
        // The row was built in the originalFields layout; it is converted to the current layout
        // before being shown.
        s = convertOriginalFields(s, getFields());
       
        return s;
        
            
       
        }
    
    /**
     * Re-adds every pending sent row that the list no longer contains.
     */
    public void addPending()
        {
        String s;
        for (int i = 0; i < pending.size(); i++)
            {
            s = (String) pending.elementAt(i);
            if (!containsEntry(s))
                addElement(s);
            }
        }
        
    /**
     * Compares identifiers defined by the field layout, not whole strings, so a row whose Status
     * column changed can still match its pending twin.
     */
    protected boolean isPending(String s)
        {
        String key = fields.getIdentifier(s);
        for (int i = pending.size() - 1; i >= 0; i--)
            {
            if (fields.getIdentifier((String) pending.elementAt(i)).equals(key))
                return true;
            }
        
        return false;
        }
    
    /**
     * Only sent logs accept rows. The pending twin is removed first and any row with the same UID
     * is taken out, so the mail appears once, at the end. The source inbox is recorded so deletes
     * and image lookups for this row go back to it.
     */
    public void addSentElement(String s, MailServer source)
        {
        if (!isSentLog)
            {
            NCaseUI.trace("MailServer", "append to sent log - not sent log", 2);
            return;
            }
       
        removePending(s);
        
        String uid = fields.getFieldValue(s, "UID");
        // A row with this UID already listed is removed, not updated in place, so the new version
        // is appended at the end.
        int mi = getUIDIndex(uid);
        if (mi >= 0)
            removeElementAt(mi);

        // Recorded before the add so listeners reacting to the new row can already resolve its
        // inbox.
        sentVia.put(s, source);
        addElement(s);
        }

    /**
     * A row whose UID is already listed is replaced in place here and in its thread sub-list.
     * Otherwise, when another row shares its accession (ignoring R), both go into that accession's
     * sub-list and the top-level row is overwritten by the new one, so the top shows one row per
     * thread. The first row for an accession is simply appended.
     */
    public void addReportElement(String s, MailServer source)
        {
        if (!isReportLog)
            {
            NCaseUI.trace("MailServer", "append to Report log - not Report log", 2);
            return;
            }
        
        sentVia.put(s, source);
        
        String uid = fields.getFieldValue(s, "UID");
        int mi = getUIDIndex(uid);
        // Known UID: updated in place at both levels, with no regrouping.
        if (mi >= 0)
            {
            setElementAt(s, mi);
            MailServer dir = getSubDir(s, false);
            if (dir != null && dir.containsEntry(s))
                {
                mi = dir.getUIDIndex(uid);
                if (mi >= 0)
                    dir.setElementAt(s, mi);
                }
            return;
            }   

       
        // Looks for any earlier row with the same accession ignoring a leading R, which marks the
        // thread this row belongs to.
        String acc = fields.getFieldValue(s, "Accession");
        int old = nextAccessionIndex(acc, 0);
          
        if (old >= 0)
            {
            MailServer dir = getSubDir(s, true);
            dir.addInBox(source);
                
            if (dir.containsEntry(s))
                {
                mi = dir.getUIDIndex(uid);
                if (mi >= 0)
                    dir.setElementAt(s, mi);
                }
            else
                {
                // When the sub-list lacks this row, the earlier top row moves into it with its own
                // recorded inbox, falling back to the new source when none was recorded, then the
                // new row follows it.
                String osent = (String) getElementAt(old);
                setElementAt(s, old);
                
                MailServer mserver = source;
                Object mso = sentVia.get(osent);
                if (mso != null)
                    mserver = (MailServer) mso;
                
                
                dir.addSentElement(osent, mserver);
                dir.addSentElement(s, source);
                dir.addInBox(source);
                }
            }
        else
            { 
            addElement(s);
            }

        
        
        }
        
    /**
     * Removes pending rows with the same identifier, newest first, and stops after the first one
     * whose list row is also found and removed; a pending row with no list row does not stop the
     * search.
     */
    protected void removePending(String s)
        {
        if (pending == null) return;
        String ident = fields.getIdentifier(s);
        String es;
        
        for (int i = pending.size() - 1; i >= 0; i--)
            {
            es = (String) pending.elementAt(i);
            if (fields.getIdentifier(es).equals(ident))
                {
                pending.removeElementAt(i);
                
                for (int j = getSize() - 1; j >= 0; j--)
                    {
                    es = (String) getElementAt(j);
                    if (fields.getIdentifier(es).equals(ident))
                        {
                        removeElementAt(j);
                        
                        return;
                        }
                    }
                }
            }
        }
        
    /**
     * Besides clearing pending state, removes the last list row with the same identifier;
     * addMessages calls it on the sent log before a row moves to the report log.
     */
    protected void removeReportedElement(String s)
        {
        removePending(s);
        String ident = fields.getIdentifier(s);
        String es;
        
        for (int j = getSize() - 1; j >= 0; j--)
            {
            es = (String) getElementAt(j);
            if (fields.getIdentifier(es).equals(ident))
                {
                removeElementAt(j);
                break;
                }
            }
        }    
        
    /**
     * False on anything but a report log, so removeOldMessages keeps the inbox.hd record of a
     * vanished row only when a report log still holds it.
     */
    protected boolean containsReportEntry(String obj)
        {
        if (!isReportLog) return false;
        return containsEntry(obj);
        }
    
    /**
     * Skips exact duplicates only; a changed row for the same message is appended next to the old
     * one.
     */
    public void addNewEntry(String ne)
        {
        if (contains(ne)) return;
       
        addElement(ne);
        }
    
    /**
     * Links the sent log: it shares this inbox's listener vector and logs in with the same login
     * name and password, which re-parses its own query URL.
     */
    public void setSentLog(MailServer ms)
        {
        sentLog = ms;
        sentLog.setDataListeners(dataListeners);
        sentLog.setLogin(getLoginName() + ":" + getPassword());
        // Called after setLogin because setLogin re-runs initMailSession, which would overwrite
        // the account given here.
        sentLog.setMyAccount(mailAccount);
        }
    
    public void setReportLog(MailServer ms)
        {
        reportLog = ms;
        reportLog.setDataListeners(dataListeners);
        reportLog.setLogin(getLoginName() + ":" + getPassword());
        reportLog.setMyAccount(mailAccount);
        }
    
    public void setDataListeners(Vector dl)
        {
        dataListeners = dl;
        }
    
    /**
     * Each inbox is kept once, so events and listeners are not doubled.
     */
    public void addInBox(MailServer inBox)
        { 
        if (inboxes.contains(inBox)) return;
        inboxes.addElement(inBox); 
        }
    
    /**
     * Unchanged values return early, so the layout is rebuilt only on a real change.
     */
    public void setIsSentLog(boolean b)
        {
        if (isSentLog == b) return;
        isSentLog = b;
        initFields();
        }
    
    public boolean getIsSentLog()
        { return isSentLog; }
        
    public void setIsReportLog(boolean b)
        {
        if (isReportLog == b) return;
        isReportLog = b;
        initFields();
        }
    
    public boolean getIsReportLog()
        { return isReportLog; }
        
        
    /**
     * Compares an address with the account, ignoring case, in four ways: as it stands, the part
     * inside '<' and '>', the account's local part against that address, and the address's local
     * part against the account. For account 'user@D', both 'Name <user@D>' and 'user' match.
     */
    public boolean isMe(String me)
        {
        String us = mailAccount;
        
        if (us.equalsIgnoreCase(me))
            return true;
        
        String mea = me;
        // Without '<' and '>', substring throws and mea keeps the whole address for the later
        // tests.
        try {
            mea = me.substring(me.indexOf("<") + 1, me.lastIndexOf(">")).trim();
            
            if (mea.equalsIgnoreCase(us))
                return true;
            }
        catch (Exception ex) {}
        
                    
        // The account's text before its last '@' is compared with the address; an account without
        // '@' makes this step throw and it is skipped.
        try {
            String name = us.substring(0, us.lastIndexOf("@"));
            
            if (name.equalsIgnoreCase(mea))
                return true;
            }
        catch (Exception ex) {}
        
        // The address's text before its last '@' is compared with the account.
        try {
            String name = mea.substring(0, mea.lastIndexOf("@"));
            
            if (name.equalsIgnoreCase(us))
                return true;
            
            return false;
            }
        catch (Exception ex) {}
        return false;
        }
        
    /**
     * An inbox first removes the local cache copies of the rows, then turns every row's N list
     * into server numbers and deletes them in one POP3 session. A log groups its rows by source
     * inbox and lets each inbox delete its own. A row without a readable N aborts with
     * QueryException before anything on the server is touched.
     */
    public void deleteMessages(String dids[]) throws QueryException
        { 
        if (!isSentLog && !isReportLog)
            {
            deleteLocalMessages(dids);
            int dins[][] = new int[dids.length][];
            for (int i = 0; i < dids.length; i++)
                {
                String s = dids[i];
                try {
                    String n = fields.getFieldValue(s, "N");
                    dins[i] = expandList(n);
                    }
                catch (Exception ex)
                    { throw new QueryException("MailServer - deleteMessages, no message number"); }
                }
            
            // Two passes flatten the per-row arrays into one, so rows with N '3-4' and '7' give
            // {3, 4, 7}.
            int t = 0;
            for (int i = 0; i < dids.length; i++) 
                {
                if (dins[i] != null)
                    t += dins[i].length;
                }
                
            int din[] = new int[t];
            t = 0;
            for (int i = 0; i < dids.length; i++) 
                {
                if (dins[i] == null) continue;
                int j[] = dins[i];
                for (int k = 0; k < j.length; k++)
                    din[t++] = j[k];
                }
            deleteMessages(din);
            }
        else
            {
            // Rows are grouped by source inbox, each key collecting a growing String array, so
            // every inbox deletes its set in a single call.
            Hashtable ht = new Hashtable();
            for (int i = 0; i < dids.length; i++)
                {
                Object o = sentVia.get(dids[i]);
                // One row without a known inbox ends the whole call before any inbox is asked to
                // delete.
                if (o == null)
                    {
                    NCaseUI.trace("MailServer", "sent log, delete entry, no inbox for " + dids[i], 2);
                    return;
                    }
                else
                    {
                    Object o2 = ht.get(o);
                    if (o2 == null)
                        {
                        String ss[] = new String[1];
                        ss[0] = dids[i];
                        ht.put(o, ss);
                        }
                    else
                        {
                        String ss[] = (String[]) o2;
                        String nss[] = new String[ss.length + 1];
                        System.arraycopy(ss, 0, nss, 0, ss.length);
                        nss[ss.length] = dids[i];
                        ht.put(o, nss);
                        }
                    }
                }
            Enumeration e = ht.keys();
            Enumeration ems = ht.elements();
            while (e.hasMoreElements())
                {
                MailServer mserve = (MailServer) e.nextElement();
                String mdids[] = (String[]) ems.nextElement();
                mserve.deleteMessages(mdids);
                }
            }  
        }
        
    /**
     * Deletes under queryLock in one POP3 session, skipping numbers below 1. A logout failure is
     * ignored; any other failure closes the session, clears isBusy and is rethrown as
     * QueryException wrapping the cause.
     */
    public void deleteMessages(int dins[]) throws QueryException
        { 
        
        POP3 pops = null;
        if (getUpdating())
            System.out.println("Delete in list update...");
            
        isBusy = true;
        try {
                synchronized (queryLock)
                    {
                    pops = new POP3(mailHost, mailPort);
                    pops.setTimeout(defaultTimeOut * 1000);
                        
                    pops.connect();
                    pops.login(mailAccount, password);
                
                    // Walks the array from its end, so the numbers are sent to the server in
                    // reverse of their order in the array.
                    for (int i = dins.length - 1; i >= 0; i--)
                        {
                        if (dins[i] > 0)
                            pops.deleteMessage(dins[i]);
                            
                        }
                        
                    
                    // Logout and disconnect failures after the deletes don't turn a finished
                    // delete into an error.
                    try {
                        pops.logout();
                        pops.disconnect();
                        }
                    catch (Exception ex)
                        {}
                        
                    isBusy = false;
                    }
                }
        catch (Exception ex)
            {
            try {
                pops.logout();
                pops.disconnect();
                }
            catch (Exception ex2)
                {}
            isBusy = false;
            
           
            throw new QueryException ("MailServer.deleteMessages", ex);
            }
        
        }
        
    
    /**
     * Numbers below 1 are ignored without contacting the server.
     */
    public void deleteMessage(int din) throws QueryException
        { 
        if (din < 1) return;
        
        int ddins[] = new int[1];
        ddins[0] = din;
        deleteMessages(ddins);
        }
    
    /**
     * Removes each row's cached files under cache/accession/uid, with a leading R stripped from
     * the accession, and its line in messages.hd. The index is loaded once up front and flushed
     * once at the end, and only when a line was removed. An error on one row is traced and the
     * next row is still handled.
     */
    protected void deleteLocalMessages(String dids[])
        {
        if (dids == null) return;
        String dir = getMailCachePath();
        String path = dir + "/messages.hd";
        Hdr h = null;
        boolean hf = false;
        try {
            File lc = new File(path);
            if (lc.exists())
                h = new Hdr(path); 
            }
        catch (Exception ex)
           { }  
           
        for (int i = 0; i < dids.length; i++)
            {
            String s = dids[i];
            String uid = fields.getFieldValue(s, "UID");
            String ua = fields.getFieldValue(s, "Accession");
            if (ua.startsWith("R"))
                ua = ua.substring(1);
          
            String fullDir = dir + "/" + ua + "/" + uid;
            try {
                File ld = new File(fullDir);
                // The directory is removed only when its canonical path lies inside the cache
                // directory, so accession or UID text containing '..' cannot reach elsewhere.
                if (ld.isDirectory() && ld.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator))
                    deleteDirs(fullDir, true);
                    
                if (h != null && h.containsKey(uid))
                    {
                    h.remove(uid);
                    hf = true;
                    }
                }
            catch (Exception ex)
                {
                NCaseUI.trace("MailServer", "deleteLocalMessages >" + ex, 2);
                }  
            }
            
        if (hf)
            {
            try {
                h.flush();
                }
            catch (Exception ex)
                {
                NCaseUI.trace("MailServer", "deleteLocalMessages flush failed >" + ex, 2);
                }
            }
        }
    
    /**
     * Rows without an accession expand this list itself; otherwise the thread sub-list for the
     * accession, with R stripped, is expanded in its place, and nothing happens when none exists.
     */
    public void expand(DefaultMutableTreeNode node, int level)
        { 
        if (fields == null)
            {
            NCaseUI.trace("MailServer", "expand no fields", 2);
            return;
            }
            
        if (node == null)
            {
            NCaseUI.trace("MailServer", "expand null node", 2);
            return;
            }
 
        String ne = node.toString();
        String key = fields.getFieldValue(ne, "Accession");
        
        
        if (key == null)
            {
            expanding(this, node, level);
            return;
            }
        
        if (key.startsWith("R"))
            key = key.substring(1);
        
        if (reports == null)
            {
            NCaseUI.trace("MailServer", "expand null reports", 2);
            return;
            }
            
        MailServer ms = (MailServer) reports.get(key);
        if (ms != null)
            {
            expanding(ms, node, level);
            }
        }
    
    
    public boolean isDataList()
        { return true; }
    
    public boolean isSeriesList()
        { return true; }

    public DataFile[] getDataFiles(int index)
        { return getDataFiles(index, null); }
        
    /**
     * Resolves a row to its server numbers and fetches them. Logs refuse rows with no recorded
     * inbox and return null, but fetch the others through getMessageDfl with this log's own
     * connection settings. Inbox and report-log rows are marked read after the fetch, and isBusy
     * is cleared on every return path shown.
     */
    public DataFile[] getDataFiles(int index, ProgressInfo pi)
        {
        if (getUpdating())
            System.out.println("Fetch in list update...");
            
        isBusy = true;
        String entry = (String) getElementAt(index);
        
        
        
        // N may hold a list such as '3-5', which becomes every number in between.
        int din[] = expandList(getFieldValue(entry, "N"));
        
        String ud = getFieldValue(entry, "UID");
        
        DataFile jds[] = null;
        if (!isSentLog && !isReportLog)
            {
            jds = getMessageDfl(din, ud, pi);
            hasBeenRead(index);
            }
        else
            {
            Object o = sentVia.get(entry);
            if (o == null)
                {
                if (isReportLog)
                    NCaseUI.trace("MailServer", "report log, no inbox for " + entry, 2);
                else 
                    NCaseUI.trace("MailServer", "sent log, no inbox for " + entry, 2);
                
                isBusy = false;
                return null;
                }
                
            jds = getMessageDfl(din, ud, pi);
            
            if (isReportLog) hasBeenRead(index);
            }
        
      
        
        
        isBusy = false;
        
        return jds;
        }
    
    /**
     * Forms '<query>/<N list>', which getDataFiles(String, ProgressInfo) takes apart again at the
     * last slash; any failure is traced and gives null.
     */
    public String[] getDataURLs(int index) 
        {
        try {
            String s = (String) elementAt(index);
            String n = fields.getFieldValue(s, "N");
            String urls[] = new String[1];
            urls[0] = getLastQuery() + "/" + n;
            return urls;
            }
        catch (Exception ex)
            {
            NCaseUI.trace("MailServer", "getDataURLs - Exception @" + index + " =" + ex, 2);
            return null;
            }
        }
    
    /**
     * Finds the row whose N column equals the text after the last slash, so a list like '3-5' must
     * match as a whole. No match or any exception is traced and gives null.
     */
    public DataFile[] getDataFiles(String u, ProgressInfo pi) throws IOException
        {
        try {
            int slash = u.lastIndexOf("/");
            String num = u.substring(slash + 1);
            int index = findEntryWithValue("N", num);       

            if (index >= 0)
                {
                return getDataFiles(index, pi);
                }
            else
                NCaseUI.trace("MailServer", "getDataFiles - Not Found[" + num + "] @ " + u, 2);
            }
        catch (Exception ex)
            {
            NCaseUI.trace("MailServer", "getDataFiles - Exception @" + u + " =" + ex, 2);
            }
            
        return null;
        
        }
    
    /**
     * Fetches one mail's data, first from the local cache by UID, then over POP3 message by
     * message. Each message's header is gathered into h, checked against the cache again, and its
     * body parts are sorted by MIME type into text reports stored in h, DICOM files, fragments and
     * a JPEG. Without images it searches this list, the sent log and the report log for the mail
     * the accession refers to. The result is data files carrying h's values, or a single TextFile
     * carrying a notice.
     */
    private DataFile[] getMessageDfl(int din[], String ud, ProgressInfo pi)
        {
        mailPI = pi;
        // A cached copy wins without contacting the server; with auto download on, it is written
        // back, which only adds files and index lines still missing.
        DataFile cached[] = getLocalMailCopy(ud);    
        if (cached != null)
            {
            if (isAutoDownLoad())
                writeLocalCopy(cached);
                
            return cached;
            }
            
        Hdr h = new Hdr();
        Image jpeg = null;
        Vector dvs = null;
        Vector pdps = null;
            
        // Tells listeners the fetch has started before the connection is opened.
        informDataFileListeners(new DataFileEvent(this,
            pi, 0, 7, 0, 1));
        
        POP3 pops = null;
        // numMails and mailNum feed the per-byte progress in pop3Status while each message
        // downloads.
        numMails = din.length;
        try {
            synchronized (queryLock)
                {
                pops = new POP3(mailHost, mailPort);
                pops.setTimeout(defaultTimeOut * 1000);
                
                pops.connect();
                pops.login(mailAccount, password);
                
                for (int i = 0; i < din.length; i++)
                    {
                    mailNum = i + 1;
                    informDataFileListeners(new DataFileEvent(this,
                        pi, 4, 8, mailNum, numMails));
                    
                    // h is replaced by each message's header, so with several numbers only the
                    // last message's header reaches the result.
                    h = pops.listHeader(din[i]);
            
                    // A cache hit for this header ends the session and returns the cached files,
                    // even partway through a set of several messages.
                    DataFile dfs[] = getLocalMailCopy(h);
                    if (dfs != null)
                        {
                        try {
                            pops.logout();
                            pops.disconnect();
                            }
                        catch (Exception ex) {}
                        
                        if (isAutoDownLoad())
                            writeLocalCopy(dfs);
                            
                        return dfs;
                        }
                    
                    // Registered for byte progress only after the header is in, so pop3Status
                    // reports the body download.
                    pops.addStatusListener(this);
                    String s;
                    String cs[];
                    
                    // Copies key headers under the lower-case names the data files use.
                    h.put("MailedFrom", getFrom(h)[0].toString());
                    
                    cs = getHeader(h, "pj-uid");
                    if (cs != null && cs.length > 0)
                        h.put("accession number", cs[0]);
                        
                    cs = getHeader(h, "pj-mid");
                    if (cs != null && cs.length > 0)
                        h.put("uid", cs[0]);
                        
                    cs = getHeader(h, "Reply-To");
                    if (cs != null && cs.length > 0)
                       h.put("replyto", cs[0]);  
                       
                    s = getSubject(h);
                    if (s != null)  
                        h.put("subject", s);
                               
                    try {
                        // Every header is also stored under a 'mailheader.' prefix so all mail
                        // headers travel with the images; any failure here is ignored.
                        Enumeration e = h.keys();
                        Enumeration el = h.elements();
                        
                        while (e.hasMoreElements())
                            h.put("mailheader." + e.nextElement(), el.nextElement());
                        }
                    catch (Exception ex) {}
                    
                    // Listeners get the header before the body download starts.
                    informDataFileListeners(new DataFileEvent(this,
                        h, 6, 6,  0, 0));
                        
                    POP3MailMessage mm = pops.retrieveMessage(din[i], this);
                    
                    MessagePart mps[] = mm.getBody();
                    String text;
                    String st;
                    // Separate counters number untitled parts, delivery reports and returned
                    // mails; sections supplies titles for the first untitled HTML parts.
                    int parts = 1;
                    int statuses = 1;
                    int reports = 1;
                    int pages = 0;
                    String sections[] = { "Demographics", "Clinical History", "Diagnosis", "Consultants Report", "Technical Advice" };
                    for (int j = 0; j < mps.length; j++)
                        {
                        st = mps[j].getContentType();
                        text = mps[j].getText();
                        
                        // Parts with no text or without their own header are skipped.
                        if (text == null || text.length() < 1) continue;
                        
                        Hdr dicomh = mps[j].getHdr();
                        if (dicomh == null) continue;
                        
                           
                        String pjtitle = dicomh.getString("pj-title");
                        int pjtype = dicomh.getInteger("pj-type");
                        
                        
                        byte tb[] = text.getBytes();

                        
                        // When Encoding finds encoded data after some offset, the text before it
                        // is dropped; a part declaring quoted-printable transfer encoding is
                        // decoded from that offset instead.
                        int boff = Encoding.getOffsetToEncoding(tb, tb.length);
                        if (boff > 0)
                            {
                            String cte = dicomh.getString("content-transfer-encoding");
                            if ((cte != null) && cte.startsWith("quoted-printable"))
                                text = new String(QuotedPrintable.decode(tb, boff, tb.length - boff));
                            else
                                text = text.substring(boff);
                            }
                        
                        
                        
                        // Parts whose content type starts with 'encrypted' get one more
                        // Encoding.decode pass, undoing the extra encode pass applied in send.
                        if (st.startsWith("encrypted"))
                            text = new String(Encoding.decode(text.getBytes()));
                        
                        
                        // Delivery reports and returned mails are kept as numbered text entries in
                        // h, such as 'Message Status 1' and 'Failed Email 1'.
                        if ((st.indexOf("message/delivery-status") >= 0))
                            {
                            if (text != null && text.length() >= 1)
                                addReport("Message Status " + statuses++, h, text);
                            }
                        else if ((st.indexOf("message/rfc822") >= 0))
                            {
                            if (text != null && text.length() >= 1)
                                addReport("Failed Email " + reports++, h, text);
                            }
                        else if ((st.indexOf("text/html") >= 0))
                            {
                            // The first untitled HTML part is forced to type 1 and parsed into the
                            // header rather than kept as a report; later untitled parts take the
                            // section names, then 'Part n'. Three untitled HTML parts thus give
                            // header lines, 'Clinical History' and 'Diagnosis'.
                            if (pjtitle == null)
                                {
                                if (pages == 0)
                                    pjtype = 1;
                                if (pages < sections.length)
                                    pjtitle = sections[pages++];
                                else
                                    pjtitle = "Part " + parts++;
                                }
                            
                            // Type 1 text is header lines merged into h; any other type is stored
                            // in h under its title by addReport.
                            if (pjtype == 1)
                                h.copy(createDicomHdr(text));
                            else  
                                addReport(pjtitle, h, text);
                            }
                        else if ((st.indexOf("text/plain") >= 0))
                            {
                            if (pjtitle == null)
                                pjtitle = "Part " + parts++;
                           
                            if (pjtype == 1)
                                h.copy(createDicomHdr(text));
                            else  
                                addReport(pjtitle, h, text);
                            
                        
                            }
                        else
                            {
                            if ((st.indexOf("image/jpeg") >= 0))
                                {
                                // Only one JPEG is kept; a later JPEG part replaces an earlier one
                                // after a trace.
                                if (jpeg != null)
                                     NCaseUI.trace("MailServer", "getMessageDfl - multiple jpegs", 2);
                                    
                                // Only the decoded image is kept; its base64 text is first turned
                                // back into bytes.
                                jpeg = JPegDataFile.decodeJpeg(Encoding.decode(text.getBytes()));
                                }
                            else if ((st.indexOf("image/dicom") >= 0))
                                {
                                if (dvs != null)
                                     NCaseUI.trace("MailServer", "getMessageDfl - multiple sets", 2);
                                    
                                byte xbuf[] = Encoding.decode(text.getBytes());
                                
                                // A whole image set arrives as one gzipped serialized Vector, read
                                // through the class filter in readMailObject.
                                dvs =  (Vector) readMailObject(xbuf);
                                }
                                
                            else if ((st.indexOf("image/dcm") >= 0))
                                {

                                if (dvs == null)
                                    dvs = new Vector();
                                    
                                byte xbuf[] = Encoding.decode(text.getBytes());
                               
                                // Each image/dcm part is one DICOM file.
                                DicomFile dicomfil = new DicomFile(xbuf, true);
                                dicomfil.setDefaultTransferSyntax();
            
                                dvs.addElement(dicomfil);
            
                                // While further messages remain, listeners receive the list
                                // collected so far.
                                if (i < din.length - 1)
                                    informDataFileListeners(new DataFileEvent(this,
                                        dvs, 100, 5,  
                                        mailNum, numMails));

                                }
                            else if ((st.indexOf("image/pdcm") >= 0))
                                {

                                if (dvs == null)
                                    dvs = new Vector();
                                    
                                if (pdps == null)
                                    pdps = new Vector();
                                    
                                // image/pdcm parts are fragments, held until combineFrags joins
                                // them after the session.
                                byte xbuf[] = Encoding.decode(text.getBytes());
                                ByteSubArray pdp = new ByteSubArray(xbuf);
                                
                                pdps.addElement(pdp); 
                                if (i < din.length - 1)
                                    informDataFileListeners(new DataFileEvent(this,
                                        pdps, 100, 5,  
                                        mailNum, numMails));


                                }
                            else
                                NCaseUI.trace("MailServer", "getMessageDfl - unsupported mime type:" + st, 3);
                                
                              }
                        }
                    }
                }
            }
        catch (Exception ex) 
            {
            // A failure ends the loop but keeps what was gathered, so a partial result can still
            // be returned.
            ex.printStackTrace();
            }
        
        // Runs after both success and failure; a session that never opened makes this throw, which
        // is ignored.
        try {
            pops.logout();
            pops.disconnect();
            }
        catch (Exception exx) {}
           
        // Fragments are joined only after the POP3 session is closed; a join failure is printed
        // and the files already in dvs remain.
        if (pdps != null && pdps.size() > 0)
            {
            try {
                combineFrags(dvs, pdps);
                }
            catch (Exception ex) { ex.printStackTrace(); }
            }
            
        // No image arrived. A header without an accession can't be linked, so a notice that the
        // mailbox changed is returned instead of data.
        if (dvs == null && jpeg == null && h != null)
            {
            String accession = h.getString("accession number");
            if (accession ==  null)
                {
                TextFile mailChanged = new TextFile();
                mailChanged.setText("Mailbox has changed state!");
                DataFile cmscds[] = new DataFile[1];
                cmscds[0] = mailChanged;
                return cmscds;
                }
            
            // The accession is searched here first, then in the sent log and the report log, and
            // the first hit is used.
            Object o = findReferencedImage(accession, pi);
            if (o == null && sentLog != null)
                o = sentLog.findReferencedImage(accession, pi);
            
            if (o == null && reportLog != null)
                o = reportLog.findReferencedImage(accession, pi);
                
            if (o != null)
                {
                // A Vector holds data files that each take h's values; an Image becomes the JPEG.
                if (o instanceof Vector)
                    {
                    dvs = (Vector) o;
                    for (int i = 0; i < dvs.size(); i++)
                        ((DataFile) dvs.elementAt(i)).copy(h);
                    }
                else if (o instanceof Image)
                    jpeg = (Image) o;
                }
            }
        
        // DICOM files come first and the JPEG, wrapped together with h, last.
        if ((dvs != null) || ((jpeg != null) && (h != null)))
            {
            JPegDataFile mj = null;
                   
            if (h != null && jpeg != null)
                mj = new JPegDataFile(h, jpeg);
             
            int len = 0;
            if (dvs != null)
                len = dvs.size();
            if (mj != null)
                len++;
              
            // Sized for all DICOM files plus one slot when a JPEG was found.
            DataFile jds[] = new DataFile[len];
            
            if (dvs != null)
                {
                for (int j = 0; j < dvs.size(); j++)
                    {
                    jds[j] = (DataFile) dvs.elementAt(j);
                    if (h != null) jds[j].copy(h);
                    }
                }
            if (mj != null)
                jds[len - 1] = mj;
            
            // Cached only when auto download is on; the notices built below are never cached.
            if (isAutoDownLoad())
                writeLocalCopy(jds);

            return jds;
            }
        else    
            {
            // Neither images nor a linked image were found, so the header is returned on a
            // TextFile carrying a notice.
            TextFile msgd = new TextFile();
            msgd.setText("No Attached Dicom File");
            if (h != null)
                msgd.copy(h);
            DataFile cmscds[] = new DataFile[1];
            cmscds[0] = msgd;
            return cmscds;
            }
        }


    /**
     * Rebuilds DICOM files from fragments. The first fragment takes in every later one with the
     * same reference number and is then decoded into a DicomFile and dropped from the list.
     * Fragments with references 7, 8, 7 give two files, the one for 7 first.
     */
    protected void combineFrags(Vector dvs, Vector pdps) throws IOException
        {
        ByteSubArray nuO;
        while (pdps.size() > 0)
            {
            nuO = (ByteSubArray) pdps.elementAt(0);
            nuO.reconstruct();
        
            // Scanning from the back lets matched fragments be removed without skipping the next
            // index.
            for (int k = pdps.size() - 1; k > 0; k--)
                {
                ByteSubArray uB = (ByteSubArray) pdps.elementAt(k);
                if (uB.getReferenceNum() == nuO.getReferenceNum())
                    {
                    nuO.reconstruct(uB);
                    pdps.remove(k);
                    }
                }
            DicomFile dicomfil = new DicomFile(nuO.getData(), true);
            dicomfil.setDefaultTransferSyntax();
            
            dvs.addElement(dicomfil);

            // The head fragment is dropped last, after its matches, so the loop ends when every
            // reference group has produced one file.
            pdps.remove(0);
            }
        }
    
    /**
     * Turns every U into r, or appends r when neither letter is present, and writes the row back.
     * The row is saved to the inbox database on every call, while listeners are told only when the
     * status changed.
     */
    protected void hasBeenRead(int index)
        {
        String status = getStatus(index);
        boolean write = false;
        
        // A row already holding r keeps its status and write stays false.
        int i = status.indexOf("U");
        if (i >= 0)
            {
            status = status.replace('U', 'r');
            write = true;
            }
        else  if ((i = status.indexOf("r")) < 0)
            {
            status += "r";
            write = true;
            }
        
        String entry = (String) getElementAt(index);
        String od = fields.getFieldValue(entry, "UID");
        
        // UID added on every call, even for rows already read.
        viewed.addElement(od);
        
        Object o = null;
        if (write)
            {
            // Logs fetch the inbox link before rewriting, because sentVia is keyed by the whole
            // row and the old key stops matching after the status changes.
            if (isReportLog || isSentLog)
                o = sentVia.get(entry);
               
            setElementAt(entry = setStatus(entry, status), index);
            
            if (o != null)
                sentVia.put(entry, o);
            }
        
        // The read state persists in inbox.hd, so it survives the next listing.
        Hdr h = getInBoxDb();
        dbput(h, od, entry);
        
        if (write)
            {
            informQueryResultListeners();
            }
        }
        
    /**
     * Looks the UID up in messages.hd and rebuilds a minimal header from the stored line, which
     * supplies the accession needed to find the cache directory.
     */
    protected DataFile[] getLocalMailCopy(String u)
        {
        Hdr dir = getLocalMailDir();
        if (!dir.containsKey(u))
            return null;
        else
            {
            Hdr h = hdrFromString(u, (String) dir.get(u));
            return getLocalMailCopy(h);
            }
        }
    
    /**
     * A missing or unreadable index gives an empty Hdr whose path points at where messages.hd
     * belongs, so writes go to that file.
     */
    protected Hdr getLocalMailDir()
        {
        Hdr dir = null;
        String dpath;
        dpath = getMailCachePath();
        String path = dpath + "/messages.hd";
        
        try {
            File lc = new File(path);
            if (lc.exists())
                dir = new Hdr(path);
                
            }
        catch (Exception ex)
           {}   
               
        if (dir == null)
            {   
            dir = new Hdr();
            dir.path = path;
            }
        
        return dir;
        }
    
    /**
     * The cache layout is <cache>/<accession without R>/<uid>/iN.msg, each a gzipped serialized
     * DataFile. The header must carry pj-uid or 'accession number', else null is returned. Every
     * loaded file takes the header's values.
     */
    protected DataFile[] getLocalMailCopy(Hdr mid)
        {
        String dir = getMailCachePath();
        Vector v = new Vector();
        try {
            // Live mail headers carry pj-uid, and headers that getMessageDfl has prepared carry
            // 'accession number'.
            String ua = mid.getString("pj-uid");
            if (ua == null)
                {
                ua = mid.getString("accession number");
                if (ua == null)
                    return null;
                }
                
            if (ua.startsWith("R"))
                ua = ua.substring(1);
                
          
            MessageId uid = getUID(mid);
            String fullDir = dir + "/" + ua + "/" + uid.uid;
            File ld = new File(fullDir);
            if (ld.isDirectory())
                {
                // reads i0.msg, i1.msg, ... until the next file is missing
                int i = 0;
                // A missing i0.msg leaves the list empty, which reports a cache miss.
                while (true)
                    {
                    FileInputStream fis = new FileInputStream(
                        new File(fullDir + "/i" + (i++) + ".msg"));
                    DataFile df = (DataFile) new ObjectInputStream(
                        new GZIPInputStream(fis)).readObject();
                    fis.close();
                    
                    v.addElement(df);
                    }
                }
            }
        catch (FileNotFoundException fe)
            { }
        catch (Exception ex)
            { NCaseUI.trace("MailServer", "getLocalMailCopy: " + ex, 2); }   
               
        // Files read before an error are still returned; only an empty list means a miss.
        if (v.size() == 0)
            return null;
            
        DataFile rv[] = new DataFile[v.size()];
        for (int i = 0; i < rv.length; i++)
            {
            rv[i] = (DataFile) v.elementAt(i);
            rv[i].copy(mid);
            }
        
        return rv;
        }
        
    /**
     * Writes each data file to iN.msg, where N is its position in the array, so getLocalMailCopy
     * can read them back in order. Files already present are left alone, and every file also adds
     * the mail to messages.hd. A file with no accession stops the rest of the write.
     */
    protected void writeLocalCopy(DataFile jds[])
        {
        String dir = getMailCachePath();
        String lastUA = null;
        for (int i = 0; i < jds.length; i++)
            {
            try {
                String ua = jds[i].getString("pj-uid");
                if (ua == null)
                    {
                    ua = jds[i].getString("accession number");
                    if (ua == null)
                        return;
                    }
                
                if (ua.startsWith("R"))
                    ua = ua.substring(1);
                    
                MessageId uid = getUID(jds[i]);
                String fullDir = dir + "/" + ua + "/" + uid.uid;
                
                // The directory is created only when the accession differs from the previous
                // file's, not once per file.
                if ((lastUA == null) || !lastUA.equals(ua))
                    {
                    lastUA = ua;
                    File ld = new File(fullDir);
                    if (!ld.isDirectory())
                        ld.mkdirs();
                    }
                 
                // The name follows the array position, matching the i0, i1, ... sequence the
                // reader stops at.
                File msg = new File(fullDir + "/i" + i + ".msg");
                if (!msg.exists())
                    {
                    
                    FileOutputStream fos = new FileOutputStream(msg);
                    ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(fos));
                    oos.writeObject(jds[i]);
                    oos.close();
                    fos.close();
                    }
                    
                // Called for every file, but writeLocalHdr adds only the first line for a UID.
                writeLocalHdr(dir + "/messages.hd", uid.uid, jds[i]);
                    
                }
            catch (Exception ex)
                { NCaseUI.trace("MailServer", "writeLocalCopy: " + ex, 2); }
            }
        }
    
    /**
     * Adds one line for a UID to the cache index unless the UID is already there, joining all
     * senders and all recipients with commas. Semicolons in the subject become spaces so the line
     * still splits into five fields in hdrFromString. A failed flush is only traced.
     */
    protected void writeLocalHdr(String path, String uid, Hdr h)
        {
        Hdr dir = null;
        try {
            File lc = new File(path);
            if (lc.exists())
                dir = new Hdr(path);
            }
        catch (Exception ex)
            {
            NCaseUI.trace("MailServer", "writeLocalHdr check cache @" + path + " >" + ex, 2);
            }
            
        if (dir == null)
            {
            dir = new Hdr();
            dir.path = path;
            }
            
        // An existing line for this UID is kept as it is, so later files of the same mail don't
        // rewrite it.
        if (dir.containsKey(uid))
            return;
        
        String from[] = getFrom(h);
        String froms = "";
        if (from != null && from.length > 0)
            {
            froms = from[0];
            for (int i = 1; i < from.length; i++)
                froms += "," + from[i];
            }
            
        String to[] = getAllRecipients(h);
        String tos = "";
        if (to != null && to.length > 0)
            {
            tos = to[0];
            for (int i = 1; i < to.length; i++)
                tos += "," + to[i];
            }
        
        // subject;date;accession;senders;recipients
        dbput(dir, uid, getSubject(h).replace(';', ' ') + ";" + Utilities.getFormattedDate(getSentDate(h)) + ";"
                + getAccession(h) + ";" + froms + ";" + tos);
        
        try {
            dir.flush();
            }
        catch (Exception ex)
            {
            NCaseUI.trace("MailServer", "writeLocalHdr flush cache @" + path + " >" + ex, 2);
            }
        }
    
    /**
     * Rebuilds one minimal header per cached mail, or returns null when the index is empty. It
     * pairs the i-th key with the i-th element of the index's two enumerations.
     */
    protected Hdr[] listLocalHeaders()
        {
        Hdr dir = getLocalMailDir();
        if (dir.size() == 0)
            return null;
            
        Hdr hs[] = new Hdr[dir.size()];
        Enumeration e = dir.keys();
        Enumeration ee = dir.elements();
        for (int i = 0; i < hs.length; i++)
            hs[i] = hdrFromString((String) e.nextElement(), (String) ee.nextElement());
            
        return hs;
        }
    
    /**
     * Reverses writeLocalHdr: splits 'subject;date;accession;senders;recipients' and keeps only
     * the first sender and the first recipient as From[0] and To[0]. A line with fewer fields
     * leaves the remaining keys unset, and pj-mid is always set to the UID.
     */
    private Hdr hdrFromString(String uid, String line)
        {
        Hdr h = new Hdr();
        h.put("pj-mid", uid);
        try {
            StringTokenizer st = new StringTokenizer(line, ";");
            h.put("Subject", st.nextToken());
            h.put("Date", st.nextToken());
            h.put("pj-uid", st.nextToken());
            
            StringTokenizer fst = new StringTokenizer(st.nextToken(), ",");
            try {
                h.put("From[0]", fst.nextToken());
                }
            catch (Exception ex) {}
            
            StringTokenizer tst = new StringTokenizer(st.nextToken(), ",");
            try {
                h.put("To[0]", tst.nextToken());
                }
            catch (Exception ex) {}
            }
        catch (Exception ex) {}
        
        return h;
        }
    
    /**
     * First file of the fetch, or null when there is none.
     */
    public DataFile getDataFile(int index)
        {
        return getDataFile(index, null);
        }
        
    /**
     * Runs the full fetch and returns only its first file.
     */
    public DataFile getDataFile(int index, ProgressInfo pi)
        {
        DataFile jds[] = getDataFiles(index, pi);
        if (jds != null && jds.length > 0)
            return jds[0];
        else
            return null;
        }

    /**
     * A report log given ssmi 1 only aborts its running qm and keeps its lists; every other case
     * disposes everything.
     */
    public void dispose(int ssmi)
        {
        
            
        if ((isReportLog) && (ssmi == 1))
            {
            
            if (qm != null)
                {
                qm.abort();
                qm = null;
                }
                
            return;
            }
            
        dispose();
        }
   
    /**
     * Stops a running listing by closing its connection, and the thread then skips error
     * reporting. The downloader is dropped, so getFailure falls back to the inherited failure;
     * with no downloader the exception is ignored.
     */
    public void abort()
        {
        try {
            downloader.abortQuery();
            }
        catch (Exception ex) 
            {
            }
        
        downloader = null;
        }

    /**
     * Clears all rows, links and maps and drops the sibling logs and the cached inbox database;
     * getInBoxDb reloads it from disk on next use.
     */
    public void dispose()
        {
        abortQuery();
        removeAllElements();
        inboxes.removeAllElements();
        sentVia.clear();
        reports.clear();
        dbi.clear();
        sentLog = null;
        reportLog = null;
        inboxdb = null;
        }
    
    
    /**
     * Feeds each line of the text to Hdr.addLine; the tokenizer's exception after the last line
     * ends the loop and returns the header. StringTokenizer skips empty lines.
     */
    private Hdr createDicomHdr(String data)
        {
        Hdr h = new Hdr();
        StringTokenizer st = new StringTokenizer(data, "\n");
        while (true)
            {
            try {
                h.addLine(st.nextToken());
                }
            catch (Exception ex)
                {
                return h;
                }
            }
        
        }  
        
    /**
     * Fetches every number in one session under queryLock, each message in its own try, so one bad
     * message leaves a null slot. Slot i holds a decoded JPEG Image or the object read from a
     * DICOM set part, whichever part comes last.
     */
    private Object[] getMessageImage(int din[], ProgressInfo pi)
        {
        mailPI = pi; 
        POP3 pops = null;
        Object oba[] = new Object[din.length];
        synchronized (queryLock)
            {
            try {
               
                pops = new POP3(mailHost, mailPort);
                pops.setTimeout(defaultTimeOut * 1000);
                
                pops.connect();
                pops.login(mailAccount, password);

                for (int i = 0; i < oba.length; i++)
                    {
                    try {
                        // Progress scales by position: message index 1 of 4 gives 25, reported as
                        // 29 before the header and 31 after it.
                        int pcInc = (100 * i) / oba.length;
                        
                        informDataFileListeners(new DataFileEvent(this,
                            pi, pcInc + 4, 0, 1, 1));
                        Hdr h = pops.listHeader(din[i]);
                        informDataFileListeners(new DataFileEvent(this,
                            pi, pcInc + 6, 0, 1, 1));
                        pops.addStatusListener(this);
                        POP3MailMessage mm = pops.retrieveMessage(din[i], this);
                        // The listener is removed after each body, so one message's bytes are not
                        // reported during the next message's header.
                        pops.removeStatusListener(this);
                    
                        MessagePart mps[] = mm.getBody();
                        String text;
                        String st;
                        byte buf[];
                        for (int j = 0; j < mps.length; j++)
                            {
                            st = mps[j].getContentType();
                            text = mps[j].getText();
                    
                            // Unlike getMessageDfl, empty text is kept here and only null text is
                            // skipped.
                            if (text == null) continue;
                    
                            Hdr dicomh = mps[j].getHdr();
                            if (dicomh == null) continue;
                       
                            int pjtype = dicomh.getInteger("pj-type");
                            if ((st.indexOf("image/jpeg") >= 0))
                                {
                                if (st.startsWith("encrypted"))
                                    text = new String(Encoding.decode(text.getBytes()));
                                
                                oba[i] = JPegDataFile.decodeJpeg(Encoding.decode(text.getBytes()));
                                }
                            else if ((st.indexOf("image/dicom") >= 0))
                                {
                                // Encrypted set parts get an extra decode before the base64 decode
                                // that every set part receives.
                                if (st.startsWith("encrypted"))
                                    buf = Encoding.decode(text.getBytes());
                                else
                                    buf = text.getBytes();
                                
                                    
                                // The decoded bytes go through readMailObject, so only the
                                // permitted classes can be read.
                                byte xbuf[] = Encoding.decode(buf);
                                oba[i] = readMailObject(xbuf);        
                                }
                            }
                    
            
                        }
                    catch (Exception ex)
                        { NCaseUI.trace("MailServer", "getMessageImage not Found:" + ex, 3); }
                    }
                }
            catch (Exception exx) 
                {
                NCaseUI.trace("MailServer", "getMessageImage terminated:" + exx, 2);
                }
            }
            
        // The session is closed outside the lock; a session that never opened makes this throw,
        // which is ignored.
        try {
            pops.logout();
            pops.disconnect();
            }
        catch (Exception exy) {}
            
        return oba;
        }
        
    /**
     * Looks up the images for an accession, with any leading R removed. Report logs first ask the
     * thread sub-list. Otherwise the first row whose Accession column equals it is served from the
     * local cache as a Vector of data files. Failing that, it is fetched through getMessageImage,
     * by the source inbox for log rows, giving an Object array with one slot per message.
     */
    public Object findReferencedImage(String ua, ProgressInfo pi)
        {
        if (ua.startsWith("R"))
            ua = ua.substring(1);
            
        // A report log with a thread sub-list answers from it alone, even when the sub-list finds
        // nothing.
        if (isReportLog)
            {
            MailServer ms = (MailServer) reports.get(ua);
            if (ms != null)
                return ms.findReferencedImage(ua, pi);
            }
            
        String entry;
        String uidf;
        for (int i = 0; i < getSize(); i++)
            {
            entry = (String) getElementAt(i);
            
            uidf = fields.getFieldValue(entry, "Accession");
            
            // The Accession column is compared as stored, so a row whose accession begins with R
            // does not match the stripped ua.
            if (uidf != null && ua.equals(uidf))
                {
                // A cache hit returns the data files without contacting the server.
                DataFile dfls[] = getLocalMailCopy(fields.getFieldValue(entry, "UID"));
                if (dfls != null)
                    {
                    Vector v = new Vector();
                    for (int j = 0; j < dfls.length; j++)
                         v.addElement(dfls[j]);
                    return v;
                    }
                 
                try {
                    int din[] = expandList(getFieldValue(entry, "N"));
                
                    // A log row is fetched by the inbox it came from; a log row with no recorded
                    // inbox gives null.
                    if (isSentLog || isReportLog)
                        {
                        Object so = sentVia.get(entry);
                        if (so == null)
                            {
                            NCaseUI.trace("MailServer", "no inbox for " + entry, 2);
                            return null;
                            }
                            
                        MailServer ir = (MailServer) so;
                        return ir.getMessageImage(din, pi);
                        }

                    return getMessageImage(din, pi);
                    }
                catch (Exception ex)  
                    { 
                    System.out.println("MailServer: unreferencable = " + ua); 
                    return null; 
                    }
                }
            }
            
        return null;
        }
 
    /**
     * Empty text is ignored; a later part with the same title replaces the text stored earlier.
     */
    private void addReport(String name, Hdr h, String text)
        {
        if (text == null || text.length() < 1) return;
        h.put(name, text);
        }
    
    // reads a gzipped image set, limited to the program's own classes and core value/collection types
    private static Object readMailObject(byte buf[]) throws IOException, ClassNotFoundException
        {
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(buf)))
            {
            // Array class names lose their '[' prefixes; primitive arrays such as '[B' pass at
            // once, and object arrays '[Lname;' are checked by their element class.
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                String name = desc.getName();
                int dim = 0;
                // dim counts the dimensions, so '[[B' gives 2 and the base 'B'.
                while (name.startsWith("[", dim))
                    dim++;
                String base = name.substring(dim);
                if (dim > 0 && base.length() == 1)
                    return super.resolveClass(desc);
                if (dim > 0 && base.startsWith("L") && base.endsWith(";"))
                    base = base.substring(1, base.length() - 1);
                if (!isMailClass(base))
                    throw new InvalidClassException(name, "class not permitted in mail content");
                return super.resolveClass(desc);
                }
            
            // Any dynamic proxy in the stream fails the read.
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                {
                throw new InvalidClassException("proxy", "class not permitted in mail content");
                }
            };
        // The stream is closed even when reading throws.
        try {
            return ois.readObject();
            }
        finally
            {
            ois.close();
            }
        }
    
    /**
     * Both 'java.lang.' and 'java.util.' are 10 characters long, so no further dot from index 10
     * on means a class directly in that package; classes in subpackages such as java.util.zip are
     * refused.
     */
    private static boolean isMailClass(String name)
        {
        if (name.startsWith("ncase."))
            return true;
        if (name.startsWith("java.lang.") && name.indexOf('.', 10) < 0)
            return true;
        if (name.startsWith("java.util.") && name.indexOf('.', 10) < 0)
            return true;
        return false;
        }
    

    
    /**
     * Sends and then schedules a listing, letting send make a new set id.
     */
    public  void send(String subject, String[] sendTo, String[] copyTo, String[] hiddenTo, MailedImageContent content) throws QueryException
        {
        send(subject, sendTo, copyTo, hiddenTo, content, null, true);
        }

    /**
     * Same as the full form with a caller-chosen set id and a listing afterwards.
     */
    public  void send(String subject, String[] sendTo, String[] copyTo, String[] hiddenTo, MailedImageContent content, String suid) 
    	throws QueryException
        {
        send(subject, sendTo, copyTo, hiddenTo, content, suid, true);
        }

    /**
     * Builds one SMTP session with sender, subject, reply-to and every recipient, then sends one
     * mail per content chunk, each with pj-uid, pj-mid and one attachment per page layer. The
     * first recipients and headers are mirrored into firstHdr, so the sent log can show the mail
     * as pending at once. Any failure closes the session and is rethrown as QueryException.
     */
    public  void send(String subject, String[] sendTo, String[] copyTo, String[] hiddenTo, MailedImageContent content, String suid,
                                boolean isquery) 
        throws QueryException
        {
        // At least one To address is required; Cc and Bcc may be null.
        if (sendTo == null || sendTo.length < 1)
            throw new QueryException("MailServer.send: No destination");
        
        SMTP msmtp = null;
        String str;
                   
        
        
    
        String replyTo = null;
        String myAccount = mailAccount;
    
        // The reply-to address defaults to the account, and a Reply-To header is added only when
        // the setting differs from it.
        replyTo = NCaseUI.getString("Mail.to.replyto", myAccount);
    
        // Port from the settings, 25 when missing or not numeric.
        int smtpPort = 25;
        try {
            str = NCaseUI.getString("Mail.to.port", "25");
            smtpPort = Integer.parseInt(str);
            }
        catch (Exception ex) {}
        
        Hdr firstHdr = new Hdr();
        Object lock = null;
        try {
            msmtp = new SMTP (mailHost, smtpPort);
            
            // SMTP login and sender may differ from the POP3 ones; a blank sender setting falls
            // back to the account.
            String susvUser = NCaseUI.getString("Mail.to.user", mailUser);
            String susvPass = NCaseUI.getString("Mail.to.pw", password);
            String userx = NCaseUI.getString("Mail.to.account", mailAccount);

            if (userx.trim().length() < 1)
                userx = myAccount;

            msmtp.setUser(susvUser, susvPass);
            msmtp.addStatusListener(this);
            
            msmtp.setFrom(null, userx);
            firstHdr.putString("From", 0, userx);
            
            msmtp.setSubject(subject);
            firstHdr.putString("Subject", 0, subject);

            // meonlist records whether the reply-to address is already among To or Cc, so the
            // copy-to-self option doesn't add it twice; Bcc is not checked.
            boolean meonlist = false;
            if (!replyTo.equals(myAccount))
                {
                msmtp.addReplyTo(null, replyTo);
                firstHdr.putString("Reply-To", 0, replyTo);
                }
            
            // With this option on, the reply-to address is copied in as an extra Cc after the
            // explicit ones, at index cn.
            boolean addingme = NCaseUI.getBoolean("Mail.to.ccMe", false);
            
            for (int i = 0; i < sendTo.length; i++)
                {
                msmtp.addTo(null, sendTo[i]);
                if (sendTo[i].equals(replyTo))
                    meonlist = true;
                firstHdr.putString("To", i, sendTo[i]);
                }
            
            int cn = 0;
            if (copyTo != null)
                {
                cn = copyTo.length;
                for (int i = 0; i < copyTo.length; i++)
                    {
                    msmtp.addCc(null, copyTo[i]);
                    if (copyTo[i].equals(replyTo))
                        meonlist = true;
                    firstHdr.putString("Cc", i, copyTo[i]);
                    }
                } 
                
            if (addingme && !meonlist)
                {
                msmtp.addCc(null, replyTo);
                firstHdr.putString("Cc", cn, replyTo);
                }
                
            if (hiddenTo != null)
                {
                for (int i = 0; i < hiddenTo.length; i++)
                    {
                    msmtp.addBcc(null, hiddenTo[i]);
                    firstHdr.putString("Bcc", i, hiddenTo[i]);
                    }
                } 
                       
          
            
            
            // Without a caller id, a new instance id based on the account names the whole set.
            if (suid == null)
                suid = DicomDict.uniqueInstanceID(myAccount);
            
            MailedImageContent ccols[];
            
            // Splitting by series or into chunks yields several mails, each with its own accession
            // and place in the set.
            if (NCaseUI.getBoolean("Mail.to.series") || NCaseUI.getBoolean("Mail.to.chunk"))   
            	{
                ccols = content.separateImages(NCaseUI.getBoolean("Mail.to.chunk"));
            	}
            else
                {
                ccols = new MailedImageContent[1];
                ccols[0] = content;
                }
                
                
            
            // Feeds the 'Mail i of n' text in smtpStatus.
            sendJobMails = ccols.length;
            for (int i = 0; i < ccols.length; i++)
                {
                sendJobMail = i + 1;
                // A content accession gains an R prefix, which makeEntry and hasBeenRepliedTo read
                // as a reply to that accession; content without one gets a fresh accession and no
                // R.
                String jUID =  ccols[i].getAccession();
                
                String interJID;
                if (jUID == null)
                    jUID = DicomDict.uniqueAccessionNumber(myAccount);
                else if (!jUID.startsWith("R"))
                    jUID = "R" + jUID;
                    
                    
                msmtp.addHeaderField("pj-uid", jUID);
                firstHdr.put("pj-uid", jUID);
            
                // The id 'suid-i-n' places this mail in its set: with suid 'S-1-X', mail 0 of 2
                // gets 'S-1-X-0-2', which MessageId reads as base 'S', mail 1, index 0 and two
                // components.
                interJID = suid + "-" + i + "-" + ccols.length;
                msmtp.addHeaderField("pj-mid", interJID);
                firstHdr.put("pj-mid", interJID);
            
                    
            
                // With auto age on, a maximum age is sent in milliseconds: 2 days give
                // 2*24*60*60*1000 = 172800000. Any unit setting other than 0 means hours, and a
                // missing or unparsable age sends no header.
                if (NCaseUI.getBoolean("Mail.to.autoAge"))
                    {
                    boolean days = true;
                    if (NCaseUI.getInteger("Mail.to.ageUnits") != 0)
                        days = false;
                    
                    try {
                        double maxAge = new Double(NCaseUI.getString("Mail.to.maxAge")).doubleValue();
                        long longAge = 0;
                        
                        // maximum age in milliseconds
                        if (days)
                            longAge = (long) (maxAge *  24 *  60 *  60 *  1000);
                        else
                            longAge = (long) (maxAge *  60 *  60 *  1000);
                        
                        msmtp.addHeaderField("pj-maxage", "" + longAge);
                        }
                    catch (Exception ex)  {}
                    }
                
                
                
                        
    
                // The Message-Id pairs the set id with this machine's host name.
                msmtp.addHeaderField("Message-Id", "<" + interJID + "@" + getSourceHost() + ">");
                                                                                        
                
                // Rewritten for each mail, so firstHdr keeps the time of the last one.
                firstHdr.putString("Date", 0, Utilities.getFormattedDate(new Date()));
                
                // Page count is sent as a header; each page then yields layers until getContent
                // returns null.
                int pages = ccols[i].getPages();
                msmtp.addHeaderField("pj-pages", "" + pages);
                    
                
                
                for (int j = 0; j < pages; j++)
                    {
                    int layer = 0;
                    Object content1;
                    
                    while ((content1 = ccols[i].getContent(j, layer)) != null)
                        {
                        Hdr h = new Hdr();
                        int ptype = ccols[i].getContentType(j, layer);
                        String ttitle = ccols[i].getContentName(j, layer);    
                        // Encryption is chosen per content type by the content object.
                        boolean encrypted = ccols[i].getEncryptionPreference(ptype);
                        
                        h.put("pj-type", "" + ptype);
                        h.put("pj-title", ttitle);



                        byte encb[];
                        byte encbs[][];
                        String theText = null;   
                        String enc = "7bit";
                        String ct;
                        
                        String en = "";
                        if (encrypted)
                            en = "encrypted-";
                            
            
                        // Types 0 and 1 are HTML text, 2 a JPEG and 3 a serialized image set, the
                        // binary ones sent as base64.
                        switch (ptype)
                            {
                            case 0:
                            case 1:
                                theText = (String) content1;
                                ct = en + "text/html";
                                break;  
                            case 2:
                                enc = "base64";
                                encb = (byte[]) content1;
                                theText = new String(Encoding.encode(encb));
                                ct = en + "image/jpeg";
                                break;                    
                            case 3: 
                                {
                                enc = "base64";
                                encb = (byte[]) content1;
                                theText = new String(Encoding.encode(encb));
                                ct = en + "image/dicom";  
                                break;
                                }        
                            // Type 4 is either one fragment sent as image/pdcm or an array of
                            // DICOM files, each sent as its own image/dcm part. These attachments
                            // are added inside this branch and it continues straight to the next
                            // layer, so its encryption pass is applied here and not in the shared
                            // step below.
                            case 4: 
                                {
                                enc = "base64";
                                if (content1 instanceof ByteSubArray)
                                    {
                                    ct = en + "image/pdcm"; 
                                    encb = ((ByteSubArray) content1).toByteArray();
                                    theText = new String(Encoding.encode(encb));
                                    if (encrypted)
                                        theText = new String(Encoding.encode(theText.getBytes()));
                                    
                                    msmtp.addAttachment(new MessagePart(theText, ct, h, enc));
                                    }
                                else
                                    {
                                    ct = en + "image/dcm"; 
                                    encbs = (byte[][]) content1;
                                    for (int k = 0; k < encbs.length; k++)
                                        {
                            
                                        theText = new String(Encoding.encode(encbs[k]));
                                        if (encrypted)
                                            theText = new String(Encoding.encode(theText.getBytes()));
                                        msmtp.addAttachment(new MessagePart(theText, ct, h, enc));
                                        }
                                    }
                                layer++;
                                continue;
                                }
                            // Unknown types abort the whole send with QueryException.
                            default: throw new QueryException("MailServer.send: type=" + ptype);
                            }
                               
            
                        // Encryption is one more Encoding pass over the text, after which the part
                        // is always marked base64; getMessageDfl undoes it when the content type
                        // starts with 'encrypted'.
                        if (encrypted)
                            {
                            theText = new String(Encoding.encode(theText.getBytes()));
                            enc = "base64";
                            }
    
                        msmtp.addAttachment(new MessagePart(theText, ct, h, enc));
                        
                        layer++;
                        }        
                    }
    
        
                // The lock returned by one send is passed to the next, together with a flag saying
                // whether more mails follow.
                lock = msmtp.send(lock, i < ccols.length -  1);
             
    
                
                // Per-mail headers and attachments are cleared before the next chunk adds its own.
                msmtp.clearHeaders();
                msmtp.clearAttachments();  
                }
            }
        catch (Exception ex) 
            { 
            // Failure closes the session with the lock held so far before rethrowing.
            try {
                msmtp.close(lock);
                }
            catch (Exception exx) 
                {}
            
            throw new QueryException("MailServer<" + mailHost + ">.send", ex);
            }
    
        // A sent log records the mail itself, while an inbox hands the row to its sent log; either
        // way it shows as pending with status W until the downloader sees the copy on the server.
        // Errors here are printed and don't fail the send.
        if (firstHdr.size() > 0 && (isSentLog || sentLog != null))
            {  
            try {
                if (isSentLog)
                    {
                    addPendingMessage(makeEntry(firstHdr));
                    informQueryResultListeners();
                    }
                else
                    {
                    String sentEntry = sentLog.makeEntry(firstHdr);
                    sentLog.addPendingMessage(sentEntry);
                
                    sentLog.informQueryResultListeners();
                    }
                }
            catch (Exception ex)
                {
                ex.printStackTrace();
                }
            }
        // With isquery set a new listing is scheduled so the sent copy can be picked up; failures
        // there are only printed.
        if (isquery)
        	{
        	try { 
            	scheduleQuery(); 
            	} 
        	catch (QueryException qx) 
           		{ 
           		System.out.println("MailServer.send then query: " + qx); 
           		}
        	}
        }
    
    /**
     * The status becomes W, and the row goes both to pending and to the visible list.
     */
    public void addPendingMessage(String entry)
        {
        entry = setStatus(entry, "W");
        pending.addElement(entry);
        addElement(entry);
        }
    
    
    private String expandURL(String peye)
        {
        if (peye == null) return peye;
        
        // Only a password given as '*' triggers expansion.
        int p = peye.indexOf(":*");
        
        if (p < 0) return peye;
        
        String basicproto = peye.substring(0, p);
        
        String lox;
        // With no star in the user part, the user is kept and the password comes from NCaseUI.
        int curs = basicproto.indexOf("*");
        if (curs >= 0)
            {
            if (basicproto.endsWith("*"))
                lox = basicproto.substring(0, curs) + getLoginName() + ":" + getPassword();
            else if (getLoginName().indexOf("@") >= 0)
                lox = basicproto.substring(0, curs) + getLoginName() + ":" + getPassword();
            else
                lox = basicproto.substring(0, curs) + getLoginName() + basicproto.substring(curs + 1) + ":" + getPassword();
            }
        else
            lox = basicproto + ":" + NCaseUI.getPassword();
        
        // The host is taken from after the last '@' of the input, so anything between the star
        // password and the host is dropped.
        return lox + "@" + peye.substring(peye.lastIndexOf("@") + 1);
        }

    /**
     * Linear scan under queryLock for the first row whose UID column equals uid; -1 when absent.
     */
    protected int getUIDIndex(String uid)
        {
        synchronized (queryLock)
            {
            for (int i = 0; i < getSize(); i++)
                {
                String entry = (String) getElementAt(i);
                if (fields.getFieldValue(entry, "UID").equals(uid))
                    return i;
                }
                
            return -1;
            }
        }

    /**
     * First row at or after ri whose accession matches ignoring a leading R on either side, so
     * 'R12' finds '12'; a null accession gives -1.
     */
    protected int nextAccessionIndex(String accession, int ri)
        {
        if (accession == null)
            return -1;
        
        if (accession.startsWith("R"))
            accession = accession.substring(1);
        
        for (int i = ri; i < getSize(); i++)
            {
            String entry = (String) getElementAt(i);
            String ea = fields.getFieldValue(entry, "Accession");           
            if (ea.startsWith("R"))
                ea = ea.substring(1);
                
            if (accession.equals(ea))
                return i;
            }
            
        return -1;
        }
        
     
    /**
     * One cache directory per mail host and user, below the NCaseUI mail cache path.
     */
    protected String getMailCachePath()
        {
        String osFileSeparator =  NCaseUI.getFileSeparator();
       
       
        return NCaseUI.getMailCache() + mailHost + osFileSeparator + mailUser;
        }
    
    
    /**
     * Loaded once and then reused. An existing inbox.hd is read; otherwise the cache directory is
     * created and an empty Hdr bound to that path is returned.
     */
    protected Hdr getInBoxDb()
        {
        if (inboxdb != null)
            return inboxdb;

        String dir;
        dir = getMailCachePath();
        String path = dir + "/inbox.hd";
        
        try {
            File lc = new File(path);
            if (lc.exists())
                {
                inboxdb = new Hdr(path);
                return inboxdb;
                }
            
            File da = new File(getMailCachePath());
            if (!da.isDirectory())
                da.mkdirs();
                
            inboxdb = new Hdr();
            inboxdb.path = path;
            return inboxdb;
            
            }
        catch (Exception ex)
            {
            NCaseUI.trace("MailServer", "no local cache getInBoxDb @" + path + " >" + ex, 2);
            }
            
        // Any failure leaves an empty Hdr with no path.
        inboxdb = new Hdr();
        return inboxdb;
        }   
        
        

    
    /**
     * During a fetch, turns the bytes received into a percentage between 6 and 99: half the
     * message transferred gives 6 + 46 = 52.
     */
    public void pop3Status(MailStatusEvent me)
        {
        if (mailPI == null) return;
        if (me.getType() == 2)
            informDataFileListeners(new DataFileEvent(this,
                mailPI, 6 + (93 * me.getTotalBytes()) / me.getMessageSize(), 0, mailNum, numMails));
            
        }

    /**
     * Forwards only byte progress events with a non-negative count, and only when a MailListener
     * is set, as text naming the mail and the bytes sent.
     */
    public void smtpStatus(MailStatusEvent me)
        {
        if (me.getType() != 2) return;
        if (listener == null) return;
        
        // Negative counts are dropped before any text is built.
        if (me.getTotalBytes() < 0) return;
        listener.mailUpdate(new MailEvent(7, this,
                                    "Mail " + sendJobMail + " of " + sendJobMails + " Sent " + me.getTotalBytes() + " of " + me.getMessageSize()));
        }

    
    /**
     * A log with no listeners of its own forwards events to its first inbox; when it has no inbox
     * the error is printed and the inherited path runs anyway.
     */
    public void informDataFileListeners(DataFileEvent e)
        {
        if (dataListeners.size() <= 0 && (isSentLog || isReportLog)) 
            {
            try {
                ((MailServer) inboxes.elementAt(0)).informDataFileListeners(e);
                return;
                }
            catch (Exception ex)
                { System.out.println("MailServer: no data file listeners"); ex.printStackTrace(); }
            }
        
        super.informDataFileListeners(e);
        }
    
    /**
     * A listener added to a log is also added to every inbox it holds, so fetches through those
     * inboxes reach it.
     */
    public void addDataFileListener(DataFileListener dfl)
        {
        super.addDataFileListener(dfl);
        
        if (!isSentLog && !isReportLog) return;
        
        for (int i = 0; i < inboxes.size(); i++)
            {
            ((MailServer) inboxes.elementAt(i)).addDataFileListener(dfl);
            }
        }
        
    /**
     * Local host name, or 'localhost' when the lookup fails.
     */
    private String getSourceHost()
        {   
        String sourceHost = "localhost";
        try {
            InetAddress local = InetAddress.getLocalHost();
            sourceHost = local.getHostName();
            }
        catch (Exception ex) {}
        
        return sourceHost;
        }

    // merges message number mn into the comma separated list of numbers and ranges
    private String includeN(String oldn, int mn, int mni[][])
        {
        // A blank list just becomes the new number.
        if (oldn == null || oldn.trim().length() == 0)
            return "" + mn;
        
        String rv = null;
        // Neighbours are judged by their slot in dbi as well as by value: a number joins a range
        // only when both its slot and its value are adjacent. With dbi [[3,4,5]], '3-4' plus 5
        // gives '3-5'; with [[7,0,9]], '7' plus 9 gives '7,9'.
        int ri = getRealIndex(mni, mn);
        try {
            StringTokenizer st = new StringTokenizer(oldn, ",");
            boolean done = false;
            while (st.hasMoreTokens())
                {
                String tok = st.nextToken();
                // Once the number is placed, the rest of the list is copied as it is.
                if (done)
                    {
                    rv = rv + "," + tok;
                    continue;
                    }
                    
                int dash = tok.indexOf("-");
                if (dash > 0)
                    {
                    int first = Integer.parseInt(tok.substring(0, dash));
                    int last = Integer.parseInt(tok.substring(dash + 1));
                    int rfirst = getRealIndex(mni, first);
                    int rlast = getRealIndex(mni, last);
                    
                    if (ri >= rfirst && ri <= rlast)
                        {
                        rv = appendN(rv, tok);
                        done = true;
                        }
                    else if (ri == rfirst - 1 && mn == first - 1)
                        {
                        // One below the range in both slot and value extends it downward.
                        rv = appendN(rv, mn + "-" + last);
                        done = true;
                        }
                    else if (ri == rlast + 1 && mn == last + 1)
                        {
                        // One above the range in both slot and value extends it upward.
                        rv = appendN(rv, first + "-" + mn);
                        done = true;
                        }
                    else if (ri < rfirst)
                        {
                        // A slot before the range inserts the number ahead of it, keeping the list
                        // in slot order.
                        rv = appendN(rv, mn + "," + tok);
                        done = true;
                        }
                    else
                        rv = appendN(rv, tok);
                    continue;
                    }
                
                // Single numbers follow the same rules as ranges, and a number already in the list
                // is kept once.
                int n = Integer.parseInt(tok);
                int rn = getRealIndex(mni, n);
                if (mn == n)
                    {
                    rv = appendN(rv, tok);
                    done = true;
                    }
                else if (ri == rn - 1 && mn == n - 1)
                    {
                    // A neighbouring single number turns into a two-number range such as '4-5'.
                    rv = appendN(rv, mn + "-" + tok);
                    done = true;
                    }
                else if (ri == rn + 1 && mn == n + 1)
                    {
                    rv = appendN(rv, tok + "-" + mn);
                    done = true;
                    }
                else if (ri < rn)
                    {
                    rv = appendN(rv, mn + "," + tok);
                    done = true;
                    }
                else
                    rv = appendN(rv, tok);
                }
                
            // A number that belongs after every token is appended at the end.
            if (!done)
                rv = appendN(rv, "" + mn);
                
            return rv;
            }
        catch (Exception ex)
            {
            // An unparsable list keeps its text and has the number appended.
            return oldn + "," + mn;
            }
        }
    
    // position of message number n over all parts, or -1
    private int getRealIndex(int mni[][], int n)
        {
        // Walks the non-null part arrays in order, adding each one's length, so in
        // [[3,4],null,[9]] number 9 sits at position 2.
        int base = 0;
        for (int i = 0; i < mni.length; i++)
            {
            int part[] = mni[i];
            if (part == null) continue;
            
            for (int j = 0; j < part.length; j++)
                {
                if (part[j] == n)
                    return base + j;
                }
            base += part.length;
            }
            
        return -1;
        }
    
    private String appendN(String list, String item)
        {
        if (list == null)
            return item;
        return list + "," + item;
        }
    
    /**
     * Expands a list such as '3-5,9' into 3, 4, 5 and 9. Non-numeric text throws
     * NumberFormatException, which callers catch or pass on.
     */
    private int[] expandList(String list)
        {
        StringTokenizer st = new StringTokenizer(list, ",");
        Vector v = new Vector();
        while (st.hasMoreTokens())
            {
            String tok = st.nextToken();
            int dash = tok.indexOf("-");
            // A dash at position 0 is read as a sign, so '-3' is taken as the single number -3.
            if (dash > 0)
                {
                int first = Integer.parseInt(tok.substring(0, dash));
                int last = Integer.parseInt(tok.substring(dash + 1));
                for (int i = first; i <= last; i++)
                    v.addElement(Integer.valueOf(i));
                continue;
                }
            v.addElement(Integer.valueOf(tok));
            }
            
        int rv[] = new int[v.size()];
        for (int i = 0; i < rv.length; i++)
            rv[i] = (Integer) v.elementAt(i);
            
        return rv;
        }
    
    /**
     * Stores the row in the originalFields layout and flushes at once, so each change reaches
     * disk; flush failures are ignored.
     */
    protected void dbput(Hdr h, String key, String entry)
        {
        h.put(key, convertToOriginalFields(entry, getFields()));
        try {
            h.flush();
            }
        catch (Exception ex) {}
        }
    
    /**
     * Stores the array as given for use by store.
     */
    public void setSendTo(String to[])
        {
        sendTo = to;
        }
    
    /**
     * Sends DICOM data files as one encrypted mail to the recipients set by setSendTo. Each file
     * is optionally recompressed, serialized and gzipped, and all go as one type 4 content under
     * the open store channel's accession and instance id. Send failures come back as IOException.
     */
    public void store(DataFile dfs[], String dest) throws IOException
        {
        // Without recipients nothing is built and an IOException is thrown.
        if (sendTo == null)
            throw new IOException("MailServer: store, no destinations");
            
        MailedImageContent mic = new MailedImageContent();
        mic.setEncryptAll();
        byte images[][] = new byte[dfs.length][];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new GZIPOutputStream(bos);
        // Image type and quality come from the mail settings.
        int imageType = NCaseUI.getInteger("Mail.to.imagetype");
        double quality = NCaseUI.getDouble("Mail.to.quality", 1.0);
        double ratio = NCaseUI.getDouble("Mail.to.ratio", 0.0);
        // Compression ratio: a ratio setting of 8 gives 16 / 8 = 2.0; without one, quality up to
        // 0.95 gives 0.8 and up to 0.975 gives 1.6. Otherwise it stays at the largest double.
        double compression = Double.MAX_VALUE;
        if (ratio > 0.0)
            compression = 16.0 / ratio;
        else if (quality <= 0.95)
            compression = 0.8;
        else if (quality <= 0.975)
            compression = 1.6;
            
        String subject = "Ref:";
        // Non-DICOM data files are wrapped as DicomFile before they are serialized.
        for (int i = 0; i < dfs.length; i++)
            {
            DicomFile df;
            if (dfs[i] instanceof DicomFile)
                df = (DicomFile) dfs[i];
            else
                df = new DicomFile(dfs[i]);
                
            // The subject is 'Ref:' followed by two header values of the first file, read by tag
            // with empty defaults.
            if (i == 0)
                subject += df.getString("[0x0010][0x0020]", "") + " " + df.getString("[0x0008][0x0020]", "");
                
            // Image types 2 and 3 select one of two transfer syntaxes, the first with the
            // configured quality and the second with the computed compression; other types keep
            // the file's own syntax.
            if (imageType == 2)
                df.setTransferSyntax("1.2.840.10008.1.2.4.50", quality);
            else if (imageType == 3)
                df.setTransferSyntax("1.2.840.10008.1.2.4.90", 0.99, compression);
                
            // Each file is serialized and gzipped on its own, giving one byte array per image.
            byte iod[] = df.serializeIOD(true);
            ByteArrayOutputStream zbos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(zbos);
            zos.write(iod, 0, iod.length);
            zos.close();
            images[i] = zbos.toByteArray();
            }
            
        // With no open store channel the accession and instance id are null, and send then makes
        // fresh ones.
        mic.setAccession(mailSetAccession);
        mic.addContent("images", images, 4, 0, 0);
        try {
            send(subject, sendTo, null, null, mic, mailSetInstanceUID);
            }
        catch (QueryException qe)
            {
            throw new IOException("Mailserver store:" + qe);
            }
            
        NCaseUI.gc();
        }
    
    public void store(DataFile df, String dest) throws IOException
        {
        DataFile dfs[] = new DataFile[1];
        dfs[0] = df;
        store(dfs, dest);
        }
    
    /**
     * The first call after closeStoreChannel creates a set UID and accession, and every call
     * counts one more instance: a set 'U' gives 'U-1-X', then 'U-2-X'. It always returns true.
     */
    public boolean openStoreChannel(String dest)
        {
        if (mailSetUID == null)
            {
            mailSetUID = DicomDict.uniqueInstanceID(this);
            mailSetAccession = DicomDict.uniqueAccessionNumber(this);
            mailSetInstance = 0;
            }
            
        mailSetInstance++;
        mailSetInstanceUID = mailSetUID + "-" + mailSetInstance + "-X";
        return true;
        }
    
    /**
     * Ends the set, so the next openStoreChannel starts new ids at instance 1.
     */
    public void closeStoreChannel()
        {
        mailSetUID = null;
        mailSetInstanceUID = null;
        mailSetAccession = null;
        mailSetInstance = 0;
        }

        
    /**
     * Background listing thread. It gathers cached and server headers, turns them into rows
     * through addMessages, prunes rows of mails the server no longer lists and sorts the owner and
     * its logs. doQuery passes the same MailServer as owner and parent, and parent is what logs
     * record as the source inbox.
     */
    private static class DownLoader extends Thread implements POP3StatusListener
        {
        private Hdr db;
        private boolean autoFetch;
        private QueryException error;
        
        private final MailServer owner;
        private MailServer parent;
        private boolean localIsLoaded;
        
        private POP3 pops;
        private boolean aborted;
        
        /**
         * Takes the inbox database to update and an earlier error that stays visible until this
         * run ends.
         */
        public DownLoader(MailServer msi, MailServer parent, Hdr db, boolean autoFetch, QueryException error)
            {
            this.owner = msi;
            this.db = db;
            this.autoFetch = autoFetch;
            this.parent = parent;
            this.error = error;
            }
            
        public QueryException getLastError()
            { return error; }
        /**
         * Runs one listing under the owner's queryLock. Success clears the error and notifies the
         * owner and both logs. A failure becomes the thread's error unless abortQuery caused it.
         * Progress and timing are finalized and the updating flag is cleared in every case.
         */
        public void run()
            {
            aborted = false; 
            owner.setUpdating(true);
            long tn = System.currentTimeMillis();
            try {
                    // runQ also synchronizes on the same lock; Java monitors are reentrant, so the
                    // nested lock is taken without waiting.
                    synchronized (owner.queryLock)
                        {
                        runQ();
                        }
                // Listeners of both logs are told too, because rows may have moved into them.
                error = null;
                owner.informQueryResultListeners();
                if (owner.sentLog != null)
                    owner.sentLog.informQueryResultListeners();
                if (owner.reportLog != null)
                    owner.reportLog.informQueryResultListeners();
                }
            catch (Exception ex)
                {   
                // An abort disconnects on purpose, so the resulting failure is not reported.
                if (!aborted)
                    {
                    error = new QueryException("MailServer[" + owner.mailAccount + "]:", ex);
                    NCaseUI.trace("MailServer", "run:" + error, 2);
                    owner.informQueryResultListeners();
                    }
                }
                
            owner.percentThru = 100;
            owner.lastQueryTook = (System.currentTimeMillis() - tn) / 1000.0;
            owner.setUpdating(false);
            }
            
        /**
         * Lists cached headers once per thread, then the server's headers in a short POP3 session,
         * turns both into rows and prunes vanished ones. Ordering by date is applied to the owner
         * and both logs afterwards.
         */
        private void runQ()
            throws IOException, POP3Exception
            {
            Vector uids = new Vector();
            // Server message numbers can change between sessions, so every stored N list is
            // blanked first.
            resetAllMessageNums();
            
            synchronized (owner.queryLock)
                {

                Hdr nkbd[] = null; 
                
                // Cached headers are turned into rows before the server answers, giving an early
                // list from the cache, and only once per thread.
                if (!localIsLoaded)
                    {
                    nkbd = owner.listLocalHeaders();

                    if (nkbd != null && nkbd.length > 0)
                        {
                        addMessages(nkbd, uids);
                            owner.informQueryResultListeners();
                        }
                    
                    localIsLoaded = true;
                    }
                
                // percentThru rises from 2 to 10 across connect and login.
                owner.percentThru = 2;
                
                pops = new POP3(owner.mailHost, owner.mailPort);
                pops.setTimeout(owner.defaultTimeOut * 1000);
                owner.percentThru = 4;
                
                pops.connect();
                
                owner.percentThru = 6;
                pops.login(owner.mailAccount, owner.password);
                // From here the thread's pop3Status turns header bytes into progress from 10 to
                // 79.
                pops.addStatusListener(this);
                
                owner.percentThru = 10;
                // Only headers are fetched, and the session ends at once; bodies are fetched later
                // per row.
                Hdr nkd[] = pops.listHeaders();
                try {
                    pops.logout();
                    pops.disconnect();
                    }
                catch (Exception ex)
                    {}
                // When the server lists messages, uids is rebuilt from the server headers alone,
                // so mails seen only in the cache are pruned next.
                if (nkd != null && nkd.length > 0)
                    {
                    uids.clear();
                    if (nkbd != null && nkbd.length >= 1)
                        {
                        Hdr nk[] = new Hdr[nkbd.length + nkd.length];
                        System.arraycopy(nkbd, 0, nk, 0, nkbd.length);
                        System.arraycopy(nkd, 0, nk, nkbd.length, nkd.length);
                    
                        addMessages(nkd, uids);
                        }
                    else
                        addMessages(nkd, uids);
                    }
                
                // With nothing on the server, uids holds only cached mails and those rows survive.
                removeOldMessages(uids);
                
                }
            // Without a chosen order, the rows sort by Date with order 2.
            if (owner.order == 0)
                {
                owner.order = 2;
                owner.orderField = "Date";
                }
        
            // The owner and both logs always share one sort field and direction.
            owner.setOrder(owner.orderField, owner.order, true);
            if (owner.sentLog != null)
                owner.sentLog.setOrder(owner.orderField, owner.order, true);
            if (owner.reportLog != null)
                owner.reportLog.setOrder(owner.orderField, owner.order, true);
                
            }
        
        /**
         * Rewrites every stored row with an empty N column and clears dbi, so numbers from a
         * previous session can't linger.
         */
        private void resetAllMessageNums()
            {
            owner.dbi.clear();
            Enumeration e =  db.elements();
            String ne;
            String ue;
            while (e.hasMoreElements())
                {
                ne = (String) e.nextElement();
                // Converting to the current layout first lets setFieldValue and getFieldValue
                // address columns by name; dbput converts back before storing.
                ne = owner.convertOriginalFields(ne, owner.getFields());
                ne = owner.fields.setFieldValue(ne, "N", "");
                ue = owner.fields.getFieldValue(ne, "UID");
                owner.dbput(db, ue, ne);
                }
            }
        
        /**
         * Turns headers into rows and decides where each belongs: the inbox, the sent log or the
         * report log. A stored row is reused when its length matches the stored layout, and its N
         * list absorbs the new server number. UIDs of mails that stay in the inbox are added to
         * uids for pruning, and the database is flushed once at the end.
         */
        private void addMessages(Hdr mds[], Vector uids)
            {
            Hdr mi;
            Object o;
                
            for (int i = 0; i < mds.length; i++)
                {
                mi = mds[i];
                // Progress runs from 80 to 98 across the list: item 5 of 10 gives 80 + 90 / 10 =
                // 89.
                owner.percentThru = 80 + ((i *  18) / mds.length);
    
                // A null header is only traced and skipped.
                if (mi == null)
                    NCaseUI.trace("MailServer", "addMessages possible mixing component " + i, 3);
                else if (!owner.validDicomPost(mi))
                    {
                    // Mails failing validDicomPost are traced with sender and subject and left
                    // out.
                    String ip[] = owner.getFrom(mi);
                    String ips = "Unknown";
                    if (ip != null && ip.length > 0)
                        ips = ip[0];
                    NCaseUI.trace("MailServer", "Ignore spam< Sender: " + ips + " Subject:" + owner.getSubject(mi) + " >", 3);
                    }
                else
                    {
                    // getUID never returns null, since it makes an id when none is found, so the
                    // null branch below is not reached from here.
                    MessageId uid = owner.getUID(mi);
                    if (uid == null)
                        NCaseUI.trace("MailServer", "POP3 message with no uid", 2);
                    else
                        {
                        String ip[] = owner.getFrom(mi);
                        o = db.get(uid.uid);
                        // A stored row is reused only if its length equals the full originalFields
                        // width of 405, so rows in any other layout are rebuilt below.
                        if (o != null && ((String) o).length() == owner.originalFields.getTotalWidth())
                            {
                            o = owner.convertOriginalFields((String) o, owner.getFields());
                        
                            // Cached headers carry no number, so they skip the merge and keep an
                            // empty N.
                            int mn = owner.getMessageNumber(mi);
                            if (mn > 0)
                                {
                                int mni[][] = (int[][]) owner.dbi.get(uid.uid);
                                if (mni == null)
                                    {
                                    mni = new int[uid.mail + 1][];
                                    owner.dbi.put(uid.uid, mni);
                                    }
                                else if (uid.mail >= mni.length)
                                    {
                                    int tmp[][] = new int [uid.mail + 1][];
                                    for (int j = 0; j < mni.length; j++)
                                        tmp[j] = mni[j];
                                        
                                    mni = tmp;
                                    owner.dbi.put(uid.uid, mni);
                                    }
                                if (mni[uid.mail] == null)
                                    {
                                    if (uid.index >= uid.components)
                                        mni[uid.mail] = new int[uid.index + 1];
                                    else    
                                        mni[uid.mail] = new int[uid.components];
                                    }
                                else if (uid.index >= mni[uid.mail].length)
                                    {
                                    int tmp[] = new int[uid.index + 1];
                                    System.arraycopy(mni[uid.mail], 0, tmp, 0, mni[uid.mail].length);
                                    mni[uid.mail] = tmp;
                                    }
                        
                        
                                // slot already taken by another message number: use the next free one
                                if (mni[uid.mail][uid.index] > 0 &&  mni[uid.mail][uid.index] != mn)
                                    {
                                    int k;
                                    boolean found = false;
                                    
                                    // Searches from the part's own index to the end for a zero
                                    // slot and moves the number there.
                                    find:
                                    for (k = uid.index; k < mni[uid.mail].length; k++)
                                        {
                                        if (mni[uid.mail][k] == 0)
                                            {
                                            
                                            uid.index = k;
                                            found = true;
                                            break find;
                                            }
                                        
                                        if (mni[uid.mail][k] == 0)
                                            {
                                            uid.index = k;
                                            found = true;
                                            break find;
                                            }
                                        
                                        }
                                        
                                    // With no free slot the part array grows by one and the number
                                    // takes the new last slot.
                                    if (!found)
                                        {
                                        int tmp[] = mni[uid.mail];
                                        mni[uid.mail] = new int[tmp.length + 1];
                                        System.arraycopy(tmp, 0, mni[uid.mail], 0, tmp.length);
                                        uid.index = mni[uid.mail].length - 1;
                                        }
                                    }
                                
                                // The slot is filled before includeN runs, because includeN orders
                                // the list by slot.
                                mni[uid.mail][uid.index] = mn;
                                String ns = owner.fields.getFieldValue((String) o, "N");
                                String mn2 = owner.includeN(ns, mn, mni);
                                o = owner.fields.setFieldValue((String) o, "N", mn2);

                                owner.dbput(db, uid.uid, (String) o);
                                }
                        
                            String mid = (String) o;
                    
                            // Seeing the mail on the server ends its pending state in the sent
                            // log.
                            if (owner.sentLog != null)
                                owner.sentLog.removePending(mid);
                            
                            // Same UID already listed: an identical row stays and is not added
                            // again, while a changed one is removed here so it can be added again
                            // later.
                            boolean add = true;
                            int k = owner.getUIDIndex(uid.uid);
                            if (k >= 0)	
                                {
                                if (!((String) owner.getElementAt(k)).equals(mid))	
                                    {
                                    owner.removeElementAt(k);
                                    owner.dbput(db, uid.uid, mid);
                                    }
                                else
                                    add = false;
                                }
                    
                            String age = owner.getAccession(mi);
                                
                            // A mail whose accession already has a thread in the report log moves
                            // there and leaves the sent log.
                            if (owner.reportLog != null && owner.reportLog.nextAccessionIndex(age, 0) >= 0)
                                {
                                
                                owner.sentLog.removeReportedElement(mid);
                                try {
                                    owner.reportLog.addReportElement(mid, parent);
                                    }
                                catch (Exception ex)
                                    { NCaseUI.trace("MailServer", "addReportElement " + mid + " TO " + owner.reportLog, 2); }
                                continue;
                                }
                                
                            // A reply found later in this batch also moves the mail into the
                            // report log.
                            if (hasBeenRepliedTo(mi, mds, i) && owner.reportLog != null)
                                {
                                owner.sentLog.removeReportedElement(mid);
                                owner.reportLog.addReportElement(mid, parent);
                                continue;
                                }
                            
                            // A mail already in the sent log only gets its row rebuilt with the
                            // new numbers and stays there.
                            if (owner.sentLog != null && owner.sentLog.containsEntry(mid))
                                {
                                if (mn > 0)
                                    {   
                                    String um = owner.sentLog.makeEntry(mi, owner.fields.getFieldValue(mid, "N"));
                                    owner.dbput(db, uid.uid, um);
                                    owner.sentLog.addSentElement(um, parent);
                                    }
                                continue;
                                }
                            
                            // Mail from others, or from an unknown sender, stays in the inbox and
                            // its UID is marked as still present; mail from this account falls
                            // through to the routing below.
                            if (ip == null || !owner.isMe(ip[0]))
                                {
                                if (add) owner.addElement(mid);		
                                uids.addElement(uid.uid);
                                continue;
                                }
                            }
                        
                        // Routes mail sent from this account: it joins a report thread, refreshes
                        // or settles a sent-log row, moves to the report log when answered, or
                        // else is recorded in the sent log.
                        if ((ip != null) && owner.isMe(ip[0]))
                            {
                                
                            String age = owner.getAccession(mi);
                            
                            // Report threads take precedence over the sent log.
                            if (owner.reportLog != null && owner.reportLog.nextAccessionIndex(age, 0) >= 0)
                                {
                                String mid = owner.makeEntry(mi);
                                owner.dbput(db, uid.uid, mid);
                                owner.sentLog.removeReportedElement(mid);
                                owner.reportLog.addReportElement(mid, parent);
                                continue;
                                }
                            else if (owner.sentLog != null && owner.sentLog.nextAccessionIndex(age, 0) >= 0)
                                {
                                String mid = owner.makeEntry(mi);
                                // A send still waiting as pending becomes a settled sent row
                                // carrying this mail's numbers.
                                if (owner.sentLog.isPending(mid))
                                    {
                                    String um = owner.sentLog.makeEntry(mi);
                                    owner.dbput(db, uid.uid, um);
                                    owner.sentLog.addSentElement(um, parent);
                                    }
                                else if (owner.sentLog.containsEntry(mid))
                                    {
                                    String um = owner.sentLog.makeEntry(mi, owner.fields.getFieldValue(mid, "N"));
                                    owner.dbput(db, uid.uid, um);
                                    owner.sentLog.addSentElement(um, parent);
                                    }
                                else
                                    {
                                    owner.dbput(db, uid.uid, mid);
                                    owner.sentLog.removeReportedElement(mid);
                                    owner.reportLog.addReportElement(mid, parent);
                                    }
                                continue;
                                }
                            else if (hasBeenRepliedTo(mi, mds, i) && owner.reportLog != null)
                                {
                                // A reply later in this batch moves the mail from the sent log
                                // into the report log.
                                String mid = owner.makeEntry(mi);
                                owner.dbput(db, uid.uid, mid);
                                owner.sentLog.removeReportedElement(mid);
                                owner.reportLog.addReportElement(mid, parent);
                                continue;
                                }
                            else
                                {
                                // Otherwise the mail goes to the sent log as a new row.
                                if (owner.sentLog != null)
                                    {
                                    String mid = owner.sentLog.makeEntry(mi);
                                    
                                    owner.sentLog.addSentElement(mid, parent);
                                    }
                                // Mail sent only to others stays out of the inbox; mail also
                                // addressed to this account goes on to become an inbox row too.
                                boolean onlyToOthers = true;
                                String rs[] = owner.getRecipients(mi);
                                if (rs != null)
                                    {
                                    for (int j = 0; j < rs.length; j++)
                                        {
                                        if (owner.isMe(rs[j]))
                                            {
                                            onlyToOthers = false;
                                            break;
                                            }
                                        }
                                    }
                                    
                                
                                // A mail with no recipient matching this account ends here,
                                // without adding its UID to uids.
                                if (onlyToOthers)
                                    continue;
                                }
                            }
                        // A fresh row is built for everything not handled above: new mail from
                        // others, and own mail that was also sent to this account.
                        String nentry = owner.makeEntry(mi);
                        owner.dbput(db, uid.uid, nentry);
                        
                        // Answered mails go to the report log rather than the inbox.
                        if (hasBeenRepliedTo(mi, mds, i) && owner.reportLog != null)
                            {
                            owner.sentLog.removeReportedElement(nentry);
                            owner.reportLog.addReportElement(nentry, parent);
                            }
                        else
                            {
                            String age = owner.getAccession(mi);
                            
                            // An inbox row is added only when the report log has no thread for its
                            // accession; these UIDs join uids.
                            if (owner.reportLog == null || owner.reportLog.nextAccessionIndex(age, 0) < 0)
                                {
                                uids.addElement(uid.uid);
                                owner.addNewEntry(nentry);
                                }
                            else
                                {
                                owner.sentLog.removeReportedElement(nentry);
                                owner.reportLog.addReportElement(nentry, parent);
                                }  
                            }                          
                        
                        }
                    }
                }
                
            // One flush after the whole batch; errors are ignored.
            try {
                db.flush();
                }
            catch (Exception ex) {}  
            }
        
        /**
         * Removes list rows whose UID was not collected in this run, from the end so indices stay
         * valid. The inbox.hd record of a removed row is kept at this stage only when a report log
         * still holds that row. Database keys missing from uids are then removed along with their
         * dbi entries, and the database is flushed.
         */
        private void removeOldMessages(Vector uids)
            {
            String entry;
            String deluid;
            for (int i = owner.getSize() - 1; i >= 0; i--)
                {
                entry = (String) owner.getElementAt(i);
                deluid = owner.fields.getFieldValue(entry, "UID");
                // uids holds the UIDs kept during this run.
                if (!uids.contains(deluid))
                    {
                    owner.removeElementAt(i);
                    
                    // containsReportEntry is false on non-report logs, so only a report log can
                    // keep the record here.
                    if ((owner.sentLog == null || !owner.sentLog.containsReportEntry(entry)) && 
                            (owner.reportLog == null || !owner.reportLog.containsReportEntry(entry)))
                        db.remove(deluid);
                    }
                }
            
            Object uid;
            // Second pass over the database itself, removing every key not kept in this run.
            Enumeration e = db.keys();
            while (e.hasMoreElements())
                {
                uid = e.nextElement();
                if (!uids.contains(uid))
                    {
                    String s = (String) uid;
                    db.remove(s);
                    owner.dbi.remove(s);
                    }
                }
        
            try {
                db.flush();
                }
            catch (Exception ex) {}  
        
            }
        
        
       
        /**
         * Maps header-listing bytes onto 10 to 79: half of the bytes gives 10 + 34 = 44 after
         * integer division.
         */
        public void pop3Status(MailStatusEvent me)
            {
            if (me.getType() == 2)
                owner.percentThru = 10 + ((me.getBytes() * 69) / me.getTotalBytes());
            }
            
        /**
         * Tells whether a later header in the same batch is a reply to this one.
         */
        private boolean hasBeenRepliedTo(Hdr mdi, Hdr[] mds, int ri)
            {
            String repm[];
            try { repm = owner.getHeader(mdi, "pj-uid"); }
            catch (Exception ex) 
                {
                return false;
                }
            
            // Only a mail with exactly one pj-uid can have a reply.
            if (repm == null || repm.length != 1)
                {
                return false;
                }
                
            // A mail whose accession already begins with R is a reply itself and is not searched
            // for replies.
            if (repm[0].startsWith("R"))
                {
                return false;
                }
            
            // a later message whose accession is this one prefixed with "R" is a reply
            String ss[];
            // Only headers after position ri are checked, so a reply listed earlier than its mail
            // is not found.
            for (int i = ri + 1; i < mds.length; i++)
                {
                ss = owner.getHeader(mds[i], "pj-uid");
                if (ss != null && (ss.length == 1) &&  ss[0].startsWith("R") && repm[0].equals(ss[0].substring(1))) 
                    return true;
                }
                
            return false;
            }
        
        /**
         * Closing the connection makes the blocked POP3 call fail, and aborted keeps run from
         * reporting that failure; with no session yet, the exception is ignored.
         */
        public void abortQuery()
            {    
            aborted = true;
            try {
                pops.disconnect();
                }
            catch (Exception ey) {}
            }
            
        }
        
    
    
    
    /**
     * Splits a message id on '-' into a base id and set counters. With more than three tokens it
     * reads base-mail-mails-index-components: 'S-1-X-0-2' gives base 'S', mail 1, mails left at -1
     * because 'X' isn't a number, index 0 and components 2. With three or fewer tokens it reads
     * base-index-components. Tokens that fail to parse keep their defaults.
     */
    private class MessageId
    	{
    	/**
    	 * After parsing, uid holds only the base id that rows, caches and dbi key on.
    	 */
    	public String uid;
    	/**
    	 * Defaults describe a single mail with one part: mail 0, index 0, one component, and an
    	 * unknown set size.
    	 */
    	public int mail = 0;
    	public int mails = -1;
    	public int index = 0;
    	public int components = 1;
    	
    	/**
    	 * An empty id makes nextToken throw, and the whole string is then kept as uid with all
    	 * defaults.
    	 */
    	public MessageId(String uid)
    		{
    		this.uid = uid;
    		try {
    			StringTokenizer st = new StringTokenizer(uid, "-");
    			// More than three tokens: the set-aware form with mail number and set size.
    			if (st.countTokens() > 3)
    				{
    				this.uid = st.nextToken();
    				try {
    					mail =  Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) 
    					{}
    					
    				try {
    					mails =  Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) {}
    				
    				try {
    					index = Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) {}
    				
    				try {
    					components = Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) {}
    				}
    			else 
    				{
    				// The short form carries no mail number, which stays 0.
    				this.uid = st.nextToken();
    				try {
    					index = Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) {}
    					
    				try {
    					components = Integer.parseInt(st.nextToken());
    					}
    				catch (Exception ex) {}
    				}
    			}
    		catch (Exception ex) {}
    		}
    	
    	/**
    	 * Rebuilds the long form; an unknown or zero set size is written as 'X', so 'S-1-X-0-2'
    	 * reads back unchanged.
    	 */
    	public String toString()
    		{
    		if (mails < 1)
    			return uid + "-" + mail + "-X-" + index + "-" + components;
    		
    		return uid + "-" + mail + "-" + mails + "-" + index + "-" + components;
    		}
    	}
    
    
    
   

    }
