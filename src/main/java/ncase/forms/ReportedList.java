/*
 * Lists studies from the RIS report query and lets the user review, add an addendum to, or post a
 * letter for the one selected study. Commands from the side-bar option buttons arrive in
 * actionPerformed, which overlays either a transcription form for review or addendum, or a letter
 * panel built from the selected study header and its last report. When the command
 * "reportstatus=AMMENDED" arrives, an approved structured report with fresh series and instance
 * UIDs is saved, then the previously selected series is given a new status and description on the
 * PACS. The fields seriesUID and rtf carry state from the review or addendum step into that amend
 * step, and dataUpdate closes the overlay and reruns the query.
 */
package ncase.forms;

import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ncase.dicom.DicomException;
import ncase.query.DicomSeriesList;
import ncase.query.DicomStudyList;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.swing.LetterCreatorPanel;

public class ReportedList extends ReportWorklist implements DataFileListener {
	
	/**
	 * Letter panel reused across showLetter calls: it is created on the first call, and later
	 * calls only swap its letter context.
	 */
	private LetterCreatorPanel letter = null;
	/**
	 * Side-bar option buttons; stays null when report.enabled is off, so every use is guarded.
	 */
	private ReportOptions options = null;
	/**
	 * Transcription form currently overlaid for review or addendum; its report is read when the
	 * amend command arrives, and it is disposed when the overlay is removed.
	 */
	private ReportTranscriptionForm rtf = null;
	
	public ReportedList() {
		super("Reports");
		// The options panel exists only when the report.enabled setting is true; this list serves
		// as both its owner and its action listener.
		if(NCaseUI.getBoolean("report.enabled")) {
			options = new ReportOptions(this, this);
			addSideBarApplication("Report Options", options, false, 0);
		}
		ppwl.setMenusEnabled(false);
	}
	
	/**
	 * The list opens filtered to today's entries.
	 */
	protected String getDefaultDateFilter() {
		return "TODAY";
	}
	
	/**
	 * Takes the report query from the RIS connection and hides the series-level, other-ID and
	 * modality columns. Returns null when the RIS offers no report query; any other exception is
	 * printed and whatever response was obtained so far is returned.
	 */
	public QueryListModel makeQuery() {
		QueryListModel response = null;
		try {
			response = QueryFactory.getRisConnection().getReportQuery();
			if(response == null) {
				NCaseUI.trace("ReportedList", "RIS does not provide a Report Query", 2);
				return null;
			}
			String[] hiddenFields = {
					"Series UID",
					"Series Status",
					"Series Description",
					"Other Patient IDs",
					"Series Date",
					"Series Time",
					"Modality",
			};
			ListFields elf = response.getFields();
			for( int i = 0; i < hiddenFields.length; i++) {
				elf.setFieldVisible( elf.getFieldIndex(hiddenFields[i]), false );
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Adds a wildcard pattern on Study Status (0032,000A) to the inherited search parameters, so
	 * only studies whose status matches it are requested.
	 */
	protected Hashtable getSearchParams() {
		Hashtable params = super.getSearchParams();
		params.put("[0x0032][0x000a]", "*v*" );
		return params;
	}
	
	/**
	 * Shows the letter for the selected study; it does nothing unless exactly one row is selected,
	 * and stops when that study's last report cannot be retrieved.
	 */
	public void displaySelection() {
		Vector details = ppwl.getSelectedDetails();
		if(details == null || details.size() != 1)
			return;
		Hdr ohdr = (Hdr)details.elementAt(0);
		// Modalities In Study (0008,0061), defaulting to "*" when absent, is filtered down to the
		// primary modality that later picks the letter template.
		String primaryModality = Modality.filterPrimaryModalities( ohdr.getString("[0x0008][0x0061]", "*") );
		Hdr lastReport = ppwl.getSelectedReportDetails();
		if(lastReport == null) {
			NCaseUI.trace("ReportedList", "Report not Retrievable", 2);
			return;
		}
		ohdr.copy(lastReport);
		showLetter(ohdr, primaryModality);
	}
	
	/**
	 * Builds a letter context from the header and overlays the letter panel, sized 25 pixels
	 * smaller than this list in each direction, before loading a template. Exceptions are printed,
	 * so the default cursor is restored after both success and failure.
	 */
	private void showLetter(Hdr ohdr, String primaryModality) {
		this.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
		try {
			LetterCreator lc = new LetterCreator(ohdr);
			lc.setContext("Report Letter");
			// The reference number is the Accession Number (0008,0050). The letter ID is the Study
			// ID (0020,0010), or a newly generated accession number when that tag is absent.
			lc.setRefNumber(ohdr.getString("[0x0008][0x0050]", ""));
			lc.setLetterID(ohdr.getString("[0x0020][0x0010]", DicomDict.uniqueAccessionNumber()));
			Dimension d = this.getSize();
			d.width -= 25; d.height -= 25;
			if(letter == null) {
				letter = new LetterCreatorPanel(d,lc);
				letter.setRis( QueryFactory.getRisConnection() );
			} else
				letter.setLetterContext( lc );
			this.setApplicationOverlay( letter );
			// Template lookup order: letter.report[<modality>] first, for example
			// letter.report[CT] for a CT study, then letter.report, then the built-in default
			// name.
			letter.loadTemplate(
					NCaseUI.getString(
							"letter.report[" + primaryModality + "]",
							NCaseUI.getString("letter.report", "cuk.generic.report.gps")
					)
					);
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
	}
	
	/**
	 * Options are enabled only when exactly one row is selected; the selection argument is ignored
	 * in favour of the worklist's selected details.
	 */
	public void selectionChanged(Object source, Vector selection) {
		Vector details = ppwl.getSelectedDetails();
		if(options != null) {
			options.setEnabled( (details != null && details.size() == 1) );
		}
	}
	
	/**
	 * Dispatches option-button and form commands; any unrecognised command goes to the inherited
	 * handler.
	 */
	public void actionPerformed(ActionEvent ae) {
		String act = ae.getActionCommand();
		// Review and addendum need a single selection with a valid Study Instance UID (0020,000D).
		// Options are disabled before the UID check and stay disabled until the overlay finishes.
		if("AmmendReport".equals( act ) || "ReviewReport".equals( act )) {
			Vector details = ppwl.getSelectedDetails();
			if(details == null || details.size() != 1)
				return;
			if(options != null) options.setEnabled(false);
			Hdr ohdr = (Hdr)details.elementAt(0);
			if(!DicomDict.isUID(ohdr.getString("[0x0020][0x000d]"))) {
				NCaseUI.trace("ReportedList", "No Study UID in selection", 3);
				return;
			}
			// Keeps the study status, Series Instance UID, series date and time, and SOP Instance
			// UID of the selected row in inherited fields; the amend step later reads seriesUID.
			stuStatus = ohdr.getString("[0x0032][0x000a]", "");
			seriesUID = ohdr.getString("[0x0020][0x000e]");
			seriesDate = ohdr.getString("[0x0008][0x0021]");
			seriesTime = ohdr.getString("[0x0008][0x0031]");
			reportUID = ohdr.getString("[0x0008][0x0018]");
			rtf = new ReportTranscriptionForm(ohdr);
			if("AmmendReport".equals(act))
				rtf.setAmmendMode(true);
			else
				rtf.setReviewMode(true);
			rtf.addReportDoneListener( this );
			this.setApplicationOverlay( rtf );
		} else if("SendReport".equals( act )) {
			Vector details = ppwl.getSelectedDetails();
			if(details == null || details.size() != 1)
				return;
			if(options != null) options.setEnabled(false);
			Hdr ohdr = (Hdr)details.elementAt(0);
			String primaryModality = Modality.filterPrimaryModalities( ohdr.getString("[0x0008][0x0061]", "*") );
			Hdr lastReport = ppwl.getSelectedReportDetails();
			if(lastReport == null) {
				NCaseUI.trace("ReportedList", "Post:Report not Retrievable", 2);
				return;
			}
			ohdr.copy(lastReport);
			showLetter(ohdr, primaryModality);
			super.actionPerformed( ae );
		} else if("ReportReviewed".equals( act )) {
			this.removeApplicationOverlay();
			if(options != null) options.setEnabled(true);
			super.actionPerformed( ae );
		} else if("reportstatus=AMMENDED".equals(act)) {
			this.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			Hdr oldr = rtf.getReport();
			StructuredReport sr = getSR(oldr, "APPROVED");
			
			String opParams = "a";
			
			int imageNum = 0;
			// The prior Creator-Version UID (0008,9123) holds a sequence number after a fixed
			// prefix, and the new report gets that number plus one. For example, prefix+"4"
			// becomes prefix+"5". An unparsable suffix gives 1, and without the prefix the tag is
			// read as an integer and incremented.
			String priorReportUID = sr.getString("[0x0008][0x9123]" , "");
			String imageNumBase = "1.2.826.0.1.3680043.2.526.00.";
			
			if(priorReportUID.startsWith(imageNumBase)) {
				try {
					imageNum = Integer.parseInt(priorReportUID.substring(imageNumBase.length())) + 1;
				} catch(Exception e) { e.printStackTrace(); imageNum = 1; }
			} else {
				imageNum = sr.getInteger( "[0x0008][0x9123]" ) + 1;
			}
			// New Series and SOP Instance UIDs make the amended report a separate series from the
			// one selected, and its series date and time are set to now.
			sr.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID( sr ));
			sr.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID( sr ));
			sr.put("[0x0008][0x9123]", imageNumBase + ( imageNum ));
			sr.put("[0x0008][0x0021]", DateUtil.today() );
			sr.put("[0x0008][0x0031]", NCaseUI.getNormalizedTime( new java.util.Date() ) );
			
			try {
				// After saving, the series selected earlier gets status "d" and the description
				// "Superceded Report". On any failure the cursor is reset and an error dialog is
				// shown.
				saveSR(sr, opParams);
				updateStatus(sr.getString("[0x0020][0x000d]"), seriesUID, "d");
				updateSeriesDescription(sr.getString("[0x0020][0x000d]"), seriesUID, "Superceded Report");
			} catch(Exception e) {
				e.printStackTrace();
				this.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
				JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("The report could not be updated."), NCaseUI.getTranslation("Reports"), JOptionPane.ERROR_MESSAGE);
			}

			if(options != null) options.setEnabled(true);
		} else {
			super.actionPerformed( ae );
		}
	}
	
	/**
	 * Queries the PACS for the study's series and edits Series Description (0008,103E) on the
	 * first row whose Series UID equals oldSeriesUID; nothing is edited when no row matches. This
	 * list is registered as a listener, so events from the series list reach dataUpdate.
	 */
	protected void updateSeriesDescription(String stuUid, String oldSeriesUID, String newSeriesDescription) throws DicomException, QueryException {
        DicomStudyList qc = QueryFactory.getPacsConnection( );
        DicomSeriesList dsl = qc.getSeriesExpansion( stuUid );
        dsl.doQuery();
        dsl.addDataFileListener( this );
        Hdr h = new Hdr();
        h.put("[0x0008][0x103e]", newSeriesDescription);
        ListFields elf = dsl.getFields();
        for(int i = 0; i < dsl.size(); i++) {
                if(oldSeriesUID.equals( elf.getFieldValue((String)dsl.elementAt(i), "Series UID") )) {
                        dsl.editSelection("SERIES", h, (String)dsl.elementAt(i), false, null);
                        break;
                }
        }
        qc.dispose();		
    }

	public void dataUpdate(DataFileEvent dfe) {
		// Event 15 disposes the query list that sent it, resets the cursor, removes the overlay
		// and reschedules the main query.
		if(dfe.eventId == 15) {
			if(dfe.eventSource instanceof QueryListModel)
				((QueryListModel)dfe.eventSource).dispose();
			this.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
			this.removeApplicationOverlay();
			try {
				query.scheduleQuery();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Besides removing the overlay, this disposes any transcription form, ignoring its errors, and
	 * reschedules the query.
	 */
	public void removeApplicationOverlay() {
		super.removeApplicationOverlay();
		if(rtf != null) {
			try { rtf.dispose(); } catch(Exception e) {}
			rtf = null;
		}
		try {
			query.scheduleQuery();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each child is disposed in its own try block, so a null or failing child does not stop the
	 * rest.
	 */
	public void dispose() {
		super.dispose();
		try { letter.dispose(); } catch(Exception e) {}
		letter = null;
		try { options.dispose(); } catch(Exception e) {}
		options = null;
		try { rtf.dispose(); } catch(Exception e) {}
		rtf = null;
	}
	
	/**
	 * Column of three option buttons sharing one listener; they all start disabled and are
	 * switched together.
	 */
	private static class ReportOptions extends JPanel {
		
		private JButton review;
		private JButton ammend;
		private JButton letter;
		
		private final ReportedList owner;
		
		public ReportOptions(ReportedList owner, ActionListener l) {
			super();
			this.owner = owner;
			setBackground( Color.white );
			setLayout( null );
			review = makeOptionButton("report", "Review Report", "ReviewReport", l);
			add( review );
			ammend = makeOptionButton("ammend", "Add Addendum", "AmmendReport", l);
			add( ammend );
			letter = makeOptionButton("mailbox", "Post to Referrer", "SendReport", l);
			add( letter );
		}
		
		/**
		 * Builds a button with icon image.gif, rollover icon imagero.gif and a disabled copy of
		 * the normal icon, each 32x32; the button starts disabled.
		 */
		private JButton makeOptionButton(String image, String text, String actcmd, ActionListener l) {
			Dimension td = new Dimension(32, 32);
			Thumbnail _t = new Thumbnail( NCaseUI.getIcon( image + ".gif" ));
			_t.setPreferredSize( td );
			JButton response = new JButton( NCaseUI.getTranslation( text ), _t );
			response.setHorizontalAlignment( JButton.LEFT );
			response.setFocusPainted( false );;
			response.setActionCommand( actcmd );
			response.addActionListener( l );
			_t = new Thumbnail( NCaseUI.getIcon( image + "ro.gif" ));
			_t.setPreferredSize( td );
			response.setRolloverIcon( _t );
			response.setRolloverEnabled( true );
			_t = new Thumbnail( NCaseUI.getIcon( image + ".gif" ));
			_t.setEnabled( false );
			_t.setPreferredSize( td );
			response.setDisabledIcon( _t );
			response.setEnabled( false );
			return response;
		}
		
		/**
		 * Splits the height evenly between the buttons inside a 1-pixel border. For example,
		 * height 98 with three buttons gives 32 each, at y 1, 33 and 65.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int n = getComponentCount();
			int height = (size.height - 2)/n;
			for(int i = 0; i < n; i++)
				getComponent(i).setBounds(1, i*height+1, size.width - 2, height);
		}
		
		public Dimension getPreferredSize() {
			// 32 pixels per button plus 2 for the border, which gives 98 for three buttons.
			return new Dimension(100, 32 * getComponentCount() + 2);
		}
		
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		/**
		 * Switches the three buttons rather than the panel itself.
		 */
		public void setEnabled(boolean enabled) {
			ammend.setEnabled(enabled);
			review.setEnabled(enabled);
			letter.setEnabled(enabled);
		}
		
		public void dispose() {
			removeAll();
			review = null;
			ammend = null;
			letter = null;
		}
	}
	
}
