/*
 * Runs a worklist of studies in which selecting one study opens a report transcription form as an
 * overlay and saving that form turns its fields into a DICOM structured report. A "reportstatus="
 * action from the form builds the report in getSR, stores it through saveSR, may build a report
 * letter in createReportLetter, requeries the list and closes the overlay. The open form in rtf
 * and the inherited stuStatus are shared state. Both are set by displaySelection and must be set
 * before a status action arrives, because actionPerformed uses rtf without a null check.
 */
package ncase.forms;

import com.lt.Letter;
import com.jaltetia.dicom.util.BasicStructuredReport;
import com.jaltetia.dicom.util.SrCode;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomException;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.swing.TvContainer;
import ncase.tree.QueryListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.LetterFile;

public class ReportWorklist extends WorklistForm implements KeyListener
{
  /**
   * The transcription form now overlaid, or null when none is open; keyTyped ignores hotkeys while
   * it is null.
   */
  protected ReportTranscriptionForm rtf = null;
  /**
   * getSR reuses seriesUID only when it is non-null, and reportUID only together with it.
   */
  protected String seriesUID = null, seriesDate = null, seriesTime = null, reportUID = null;

  /**
   * Unlike the no-argument constructor, this one leaves the list menus enabled and registers no
   * key listener.
   */
  public ReportWorklist( String s)
  {super( s);}

  public ReportWorklist()
  {
    super( "Unreported Worklist");
    ppwl.setMenusEnabled( false);
    // Registering itself routes Alt+Shift hotkeys to keyTyped.
    addKeyListener( this);
  }

  protected String getDefaultDateFilter()
  {return( "-");}

  public void actionPerformed(ActionEvent e)
  {
  	String cmd = e.getActionCommand();
  	// The status follows the 13-character prefix, so "reportstatus=VERIFIED" yields "VERIFIED".
  	if( cmd.startsWith( "reportstatus="))
  	{
  		rtf.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
  		String status = cmd.substring( 13);
  		StructuredReport sr = getSR( rtf.getReport(), status);
  		// The outcome letter is what saveSR writes into the study status: VERIFIED gives v,
  		// INTERIM gives p, CPD gives T, and anything else, APPROVED included, gives a.
  		String outcome = "a";
      	if( "VERIFIED".equals( status))
      		outcome = "v";
        else if( "INTERIM".equals( status))
          outcome = "p";
        else if( "CPD".equals( status))
          outcome = "T";
  		try
  		{
  		  saveSR( sr, outcome);
        // A letter is built only for VERIFIED, and only if the setting is true, which it is by
        // default; letter failures are traced inside createReportLetter and never abort the save.
        if( "VERIFIED".equals( status) && NCaseUI.getBoolean( "ris.letteron.report.verified", true))
           createReportLetter( sr, rtf.getStudyDetails());
  		  // A failed requery is only printed, so the overlay is still closed once the report is
  		  // stored.
  		  try {query.scheduleQuery();}
  		  catch( Exception x) {x.printStackTrace();}
  		  removeApplicationOverlay();
  		}
  		catch( Exception x)
  		{
  		  x.printStackTrace();
  		  // On a failed save the form stays open with its cursor restored, so the user can try
  		  // again.
  		  if( rtf != null) rtf.setCursor( Cursor.getDefaultCursor());
  		  JOptionPane.showMessageDialog( null, "The report could not be saved:\n" + x.getMessage(),
  		      "Report", JOptionPane.ERROR_MESSAGE);
  		}
      return;
  	}
  	else if( e.getSource() instanceof TvContainer)
      return;
  	super.actionPerformed( e);
  }

  public void removeApplicationOverlay()
  {
  	if( rtf != null)
  	  rtf.dispose();
  	// Clearing rtf makes later hotkeys and status actions see no open form.
  	rtf = null;
  	super.removeApplicationOverlay();
  }
  
  private void createReportLetter( Hdr srHdr, Hdr study)
  {
    String err = "cant generate a report letter";
  	//---get the report letter (from template)
    String modList = study.getString( "[0x0008][0x0061]");
    if( modList == null)
    {
      NCaseUI.trace( "ReportWorklist", err + ":Missing Modality", 3);
      return;
    }
    modList = Modality.filterPrimaryModalities(modList);
    if( modList == null || modList.length() < 1)
    {
      NCaseUI.trace( "ReportWorklist", err + ":No Primary Modality", 3);
      return;
    }
    
    //---point the storage URL at the letters AE
    DicomStudyRootList qc = QueryFactory.getPacsConnection();
    // The storage URL falls back to the last query URL, and its called AE is replaced, which
    // changes the shared connection; saveSR resets it to its own AE on every save.
    String storeURL = qc.getStorageURL();
    if( storeURL == null) storeURL = qc.getLastQuery();
    try {
      DicomURL	du = new DicomURL( storeURL);
      du.setCalledAE( "RIS.LETTERS");
      qc.setStorageURL( du.toString());
    }
    catch( Exception e) {NCaseUI.trace( "ReportWorklist", "createReportLetter:No Storage URL!", 2); return;}
    // The template name is looked up per modality list and then generically, so modList "CT" tries
    // "letter.report[CT]", then "letter.report", then "generic.report".
    String stemplate = NCaseUI.getString( "letter.report[" +modList+ "]", NCaseUI.getString( "letter.report", "generic.report"));
    String template = NCaseUI.getString( "Templates.library", NCaseUI.getServer() + "/templates") + "/" + stemplate + ".ltx";
    Letter letter = null;
    LetterCreator lc = new LetterCreator( study);
    lc.setContext( "Report Letter");
    lc.setRefNumber( study.getString( "[0x0008][0x0050]", ""));
    // The letter ID is the study ID (0020,0010), or a fresh accession number when that is absent.
    lc.setLetterID( study.getString( "[0x0020][0x0010]", DicomDict.uniqueAccessionNumber()));
    try {
			BufferedInputStream bis = new BufferedInputStream( (new URL( template)).openConnection().getInputStream());
			byte xml[] = null, newArray[], data[] = new byte[ 4096];
			int cnt;
			// The template is read in 4096-byte chunks and the array grows by copying; a 5000-byte
			// file gives 4096 then 904 bytes, ending as one 5000-byte array.
			while( (cnt = bis.read( data)) > 0)
			{
			  if( xml == null)
			  {
          xml = new byte[cnt];
          System.arraycopy( data, 0, xml, 0, cnt);
			  }
			  else
			  {
          newArray = new byte[xml.length+cnt];
          System.arraycopy( xml, 0, newArray, 0, xml.length);
          System.arraycopy( data, 0, newArray, xml.length, cnt);
          xml = newArray;
        }
			}
			if( xml != null && xml.length > 0)
			{
				bis.close();
		    letter = Letter.newInstance();
		    // If the import fails, no letter is made and nothing is traced.
		    if( letter.importLetter( new String( xml)))
		    {
          BufferedImage page[] = letter.createPages( study, lc.getLetterID(), lc.getRefNumber());
          LetterFile lf = new LetterFile( page);
          // The letter takes over every study attribute, and the series-level fields are then
          // overwritten so it stores as a new secondary capture series with modality OT, dated
          // now.
          lf.copy( study);
          lf.put( "[0x0008][0x103e]", "Report Letter");
          lf.put( "[0x0008][0x0060]", "OT");
          lf.put( "[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7"); // secondary capture
          lf.put( "[0x0008][0x0021]", DateUtil.today());
          lf.put( "[0x0008][0x0031]", DateUtil.currentTime());
          // The series UID is kept because the SQL update below finds the stored series by it.
          String newReportSeriesUid = DicomDict.uniqueInstanceID( lf);
          lf.put( "[0x0020][0x000e]", newReportSeriesUid);
          lf.put( "[0x0008][0x0018]", DicomDict.uniqueInstanceID( lf));
          lf.put( "[0x0032][0x1060]", study.getString( "[0x0010][0x1040]", ""));
          lf.put( "[0x0018][0x0015]", "LETTER");
          lf.put( "[0x0018][0x5101]", study.getString( "[0x0020][0x0010]", ""));
          lf.put( "[0x0009][0x5060]", study.getString( "[0x0010][0x1040]", ""));
          DicomCacheService dcs = new DicomCacheService();
          qc.store( lf, "WEBCLIENT");
          //---now set the Series level priv of the letter to 's'
          String sqlQuery = "UPDATE SeriesLevel SET Priv='s' WHERE SerInsUID='"
              +newReportSeriesUid+ "'";
          // Any row count other than 1 is only traced; the letter stays stored either way.
          int count = QueryFactory.getRisConnection().doEncapsulatedUpdate( sqlQuery);
          if( count != 1)
            NCaseUI.trace( "ReportWorklist", "Set scheduled Letter status, unexpected result:"
                + count + " for " + newReportSeriesUid, 2);
		    }
			}
			else
			  NCaseUI.trace( "ReportWorklist", "createReportLetter:No xml in " + template, 2);
    }
    catch( Exception e) {
      // Any failure in reading, rendering or storing is traced and swallowed, so the caller
      // carries on.
      NCaseUI.trace( "ReportWorklist", "loadTemplate " +stemplate+ " :Failed:" +e, 2);
    }
  }

  
  protected Hashtable getSearchParams()
  {
    Hashtable params = super.getSearchParams();
      // Adds the filter "!*R*" on the study status (0032,000a) to the inherited parameters; saveSR
      // is what appends R to that status.
      params.put( "[0x0032][0x000a]", "!*R*");
      return( params);
  }

  public QueryListModel makeQuery()
  {
    QueryListModel query = null;
    // With no worklisted query from RIS, null is returned; otherwise the named columns are hidden.
    try {query = QueryFactory.getRisConnection().getWorklistedStudyQuery();
    if( query == null)
    {
      NCaseUI.trace( "ReportWorklist", "RIS does not provide a Worklisted Study Query",
              2);
      return( null);
    }
    String hidefields[] = { "Station", "Station AE", "Duration",
                             "Status", "Study UID", "Booked By",
                            "Referral Source", "Study ID"};
    ListFields lf = query.getFields();
    for( int i = 0; i < hidefields.length; ++i)
      lf.setFieldVisible( lf.getFieldIndex( hidefields[i]), false);}
    catch (Exception e) {e.printStackTrace();}
    return( query);
  }

  public void displaySelection()
  {
    Vector items = ppwl.getSelectedDetails();
    // A form opens only when exactly one row is selected and it has a valid study UID.
    if( items == null || items.size() != 1) return;
    Hdr details = (Hdr) items.elementAt(0);
    if( ! DicomDict.isUID( details.getString( "[0x0020][0x000d]")))
    {
      NCaseUI.trace( "ReportWorklist", "No Study UID in selection", 3);
      return;
    }
    stuStatus = details.getString( "[0x0032][0x000a]", "");
    // Dashes become spaces and are trimmed away, so "-p-" becomes "p"; saveSR edits this value.
    stuStatus = stuStatus.replace( '-', ' ').trim();
    rtf = new ReportTranscriptionForm( details);
    // As a report-done listener, this object receives the form's status actions in
    // actionPerformed.
    rtf.addReportDoneListener( this);
    rtf.addHotKeyListener( this);
    setApplicationOverlay( rtf);
  }
  
  protected StructuredReport getSR( Hdr report, String status)
  {
    BasicStructuredReport sr = new BasicStructuredReport();
    copyPatientAndStudy( report, sr);
    sr.put( "[0x0008][0x0070]", "ExampleVendor");
    sr.put( "[0x0018][0x1020]", NCaseUI.getVersion());
    //--------- Series Level
    if( ! DicomDict.isUID( report.getString( "[0x0020][0x000d]")))
      sr.put( "[0x0020][0x000d]", DicomDict.uniqueInstanceID( this));
    if( seriesUID != null)
    {
      sr.put( "[0x0020][0x000e]", seriesUID);
      if( reportUID != null)
        sr.put( "[0x0008][0x0018]", reportUID);
    }
    sr.put( "[0x0008][0x103e]", "Structured Report");
    Calendar cal = Calendar.getInstance();
    Date now = cal.getTime();
    // Series and content date and time keep the form's values, falling back to now.
    String sDate = report.getString( "[0x0008][0x0021]", NCaseUI.getNormalizedDate( now));
    String sTime = report.getString( "[0x0008][0x0031]", NCaseUI.getNormalizedTime( now));
    sr.put( "[0x0008][0x0021]", sDate);
    sr.put( "[0x0008][0x0031]", sTime);
    String cDate = report.getString( "[0x0008][0x0023]", NCaseUI.getNormalizedDate( now));
    String cTime = report.getString( "[0x0008][0x0033]", NCaseUI.getNormalizedTime( now));
    sr.put( "[0x0008][0x0023]", cDate);
    sr.put( "[0x0008][0x0033]", cTime);
    //---------
    String inst = NCaseUI.getLocalInstitutionName();
    sr.put( "[0x0008][0x0080]", inst);
    sr.put( "[0x0008][0x0081]", NCaseUI.getLocalInstitutionAddress());
    String foo = report.getString( "[0x0008][0x1060]", "");
    sr.put( "[0x0008][0x1060]", foo);
    // The reporter comes from (0008,1060) and the local institution name.
    sr.setReporter( foo, inst);
    sr.put( "[0x4008][0x010a]", report.getString( "[0x4008][0x010a]", ""));
    foo = report.getString( "[0x4008][0x0300]", "");
    // The impressions text goes both to (0020,4000) and to the report body.
    sr.put( "[0x0020][0x4000]", foo);
    sr.addReportBody( SrCode.IMPRESSIONS.getMeaning(), foo);
    foo = report.getString( "[0x4008][0x4000]", "");
    sr.put( "[0x4008][0x4000]", foo);
    sr.addReportBody( SrCode.FINDINGS.getMeaning(), foo);
    foo = report.getString( "[0x0040][0x1002]", "");
    sr.put( "[0x0040][0x1002]", foo);
    sr.addReportBody( SrCode.HISTORY.getMeaning(), foo);
    //---addendum only if present
    foo = report.getString( "[0x4000][0x4000]");
    // The addendum and its four related fields are copied only when the addendum is non-null; an
    // empty string still counts as present.
    if( foo != null)
    {
      sr.put( "[0x4000][0x4000]", foo);
      sr.addReportBody( SrCode.ADDENDUM.getMeaning(), foo);
      String tf[] = { "[0x300e][0x0004]", "[0x300e][0x0005]",
          "[0x0008][0x9123]", "[0x300e][0x0008]"};
      for( int i = 0; i < tf.length; ++i)
      	sr.put( tf[i], report.getString( tf[i], ""));
    }
    //--------- report status flags
    if( "VERIFIED".equals( status))
    {
      sr.put( "[0x0040][0xa491]", "COMPLETE");
      sr.put( "[0x300e][0x0002]", "APPROVED");
      sr.put( "[0x0040][0xa493]", status);
    }
    else if( "CPD".equals( status))
    {
      sr.put( "[0x0040][0xa491]", "COMPLETE");
      sr.put( "[0x300e][0x0002]", status);
      sr.put( "[0x0040][0xa493]", "VERIFIED");
    }
    else if( "APPROVED".equals( status))
    {
      sr.put( "[0x0040][0xa491]", "COMPLETE");
      sr.put( "[0x300e][0x0002]", status);
      sr.put( "[0x0040][0xa493]", "UNVERIFIED");
    }
    else
    {
      sr.put( "[0x0040][0xa493]", "UNVERIFIED");
      sr.put( "[0x0040][0xa491]",  "PARTIAL");
      sr.put( "[0x300e][0x0002]", "UNAPPROVED");
    }
    return( sr);
  }

  /**
   * Here status is the outcome letter from actionPerformed, not the report status word.
   */
  protected void saveSR( StructuredReport sr, String status) throws
            DicomException, IOException, QueryException
  {
    String uidStudy = (String) sr.get( "[0x0020][0x000d]");
    DicomStudyRootList qc = QueryFactory.getPacsConnection();
    //---point the storage URL at the reports AE
    String storeURL = qc.getStorageURL();
    if( storeURL == null) storeURL = qc.getLastQuery();
    try {
      DicomURL	du = new DicomURL( storeURL);
      du.setCalledAE( "RIS.REPORTS");
      qc.setStorageURL( du.toString());
    }
    catch( Exception e) {NCaseUI.trace( "ReportWorklist", "saveSR:No Storage URL!", 2); throw new IOException( "No Storage URL");}
    // The store comes before the status update, so if it throws, the study status is left
    // unchanged.
    qc.store( sr, "WEBCLIENT");
    //---now update the status
    if( stuStatus != null)
    {//---remove the previous report status letters
      // Removes the first occurrence of each of p, T, a and v from stuStatus; the three branches
      // cover a letter at the start, end or middle, so "aR" becomes "R".
      String toRemove = "pTav";
      int idx;
      for( int i = 0; i < toRemove.length(); ++i)
      {
        idx = stuStatus.indexOf( toRemove.charAt( i));
        if( idx == 0)
          stuStatus = stuStatus.substring( 1);
        else if( idx > 0 && idx == stuStatus.length()-1)
          stuStatus = stuStatus.substring( 0, idx);
        else if( idx > 0)
          stuStatus = stuStatus.substring( 0, idx)
                    + stuStatus.substring( idx+1);
      }
    }
    // R is appended unless stuStatus already has it: with stuStatus "" the outcome "v" becomes
    // "vR", while "Rv" strips to "R" and ends as "Rv".
    if( ! "R".equals( status) && (stuStatus == null || stuStatus.indexOf( "R") < 0))
      status += "R";
    if( stuStatus == null)
      updateStatus( uidStudy, status);
    else if( stuStatus.indexOf( status) < 0)
      updateStatus( uidStudy, stuStatus + status);
    else
      updateStatus( uidStudy, stuStatus);
  }
  
  /**
   * Alt+Shift plus a letter moves focus to a named field or button of the open form; with no form
   * open, nothing happens.
   */
  public void keyTyped(KeyEvent e)
  {
  	if( (e.getModifiers() & KeyEvent.ALT_MASK) != 0 && (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0)
  	{
      // The octal escape \117 is the character 'O'.
      if( '\117' == e.getKeyChar())   //----alt shift O
      {
        if( rtf != null) rtf.requestFocus( "OBS");
      }
      else if( 'H' == e.getKeyChar()) //----alt shift H
      {
        if( rtf != null) rtf.requestFocus( "HIST");
      }
      else if( 'C' == e.getKeyChar()) //----alt shift C
      {
        if( rtf != null) rtf.requestFocus( "IMP");
      }
      else if( 'A' == e.getKeyChar()) //----alt shift A
      {
        if( rtf != null) rtf.requestFocus( "ADD");
      }
      else if( 'R' == e.getKeyChar()) //----alt shift R
      {
        if( rtf != null) rtf.requestFocus( "RB");
      }
      else if( 'T' == e.getKeyChar()) //----alt shift T
      {
        if( rtf != null) rtf.requestFocus( "TB");
      }
      else if( 'D' == e.getKeyChar()) //----alt shift D
      {
        if( rtf != null) rtf.requestFocus( "AB");
      }
      else if( 'I' == e.getKeyChar()) //----alt shift I
      {
        if( rtf != null) rtf.requestFocus( "INT");
      }
      else if( 'P' == e.getKeyChar()) //----alt shift P
      {
        if( rtf != null) rtf.requestFocus( "APP");
      }
      else if( 'L' == e.getKeyChar()) //----alt shift L
      {
        if( rtf != null) rtf.requestFocus( "CPD");
      }
      else if( 'V' == e.getKeyChar()) //----alt shift V
      {
        if( rtf != null) rtf.requestFocus( "VER");
      }
  	}
  }
  public void keyPressed(KeyEvent e)
  {}
  public void keyReleased(KeyEvent e)
  {}

  public void dispose()
  {
    // Unlike removeApplicationOverlay, this leaves rtf set after disposing the form.
    if (rtf != null) rtf.dispose();
    super.dispose(); 
  }
}
