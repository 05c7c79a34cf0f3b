/*
 * Builds a patient registration panel: the upper area holds the editable registration form, and
 * the lower area holds a RIS query pane with a button bar and a results tree. Each edit to a form
 * field arrives through the DocumentListener methods. These recompute which buttons are enabled,
 * may check a GB NHS number against a demographics service, and re-run the RIS search as the form
 * fills. Picking a tree result copies that patient into the form and records those values in
 * dbValues, and later edits are compared against them to choose between Save and Update. Button
 * commands return to actionPerformed, which saves or updates the patient (an update runs on a
 * worker thread behind a modal progress dialog) and reports the outcome to form listeners as
 * FORM_COMPLETED events. The title field is null until the DbQuery constructor creates the button
 * bar and stores it there.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.tree.TreePath;

import ncase.query.ListModelRenderer;
import ncase.query.QueryFactory;
import ncase.swing.ImageSelectionListener;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.Address;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomName;
import ncase.util.EmptyStringTokenizer;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;

/**
 * The Patient registration form, with database query window
 */
public class AddPatientToDBForm extends GenericForm
		implements DocumentListener, ActionListener, LocaleListener {

/** areaName for the registration form */
	public final static String InputData = "Patient Information";
/** areaName for the database matches list */
	public final static String DbData = "Database Matches";

	/**
	 * Registration form shown in the input area; when its getPatId is non-null, the bar shows
	 * Update and a save sends an update instead of adding a new patient.
	 */
	private PatientRegistrationForm regForm;
	/**
	 * Button bar shared by this form and DbQuery; it is assigned inside the DbQuery constructor,
	 * not here.
	 */
	private CheckerTitle title;
	private Object backLocation;
	private Object forwardLocation;
	/**
	 * True only while selectionChanged pushes a picked record into the form, so the document
	 * events that fill causes turn Save off and skip re-querying.
	 */
	private boolean queryLocked;
	/**
	 * Null until the first tree pick; formHasChanged compares the current form against it.
	 */
	private Hdr dbValues;  /// values from last db query
	/**
	 * Command and values kept for a later "EditDone" action; they are read only when that action
	 * arrives and editDoneResults is non-null.
	 */
	private String editDoneAction;
	private Hdr editDoneResults;
	/**
	 * When non-null as an update finishes, dataUpdate sends it to the RIS and then clears it.
	 */
	private Hdr editDetails; /// if edit update needed
	/**
	 * Query pane; it also owns the construction of the button bar stored in title.
	 */
	private DbQuery dbquery;

	/**
	 * Allocate the form
	 */
	public AddPatientToDBForm() {
		// bColor paints the panel and the database area; tColor is passed for the input area.
		Color bColor = new Color(232, 233,254);
		Color tColor = new Color(202, 202, 254);
		setFormLayout("1*N"); // single column
		setBackground(bColor);
		addFormArea(InputData, tColor, false);
		regForm = new PatientRegistrationForm(this);
		addComponent(InputData, regForm);
		addFormArea(DbData, bColor, true);
		// Title font comes from the PatRegFormTitle.Font setting, falling back to Arial bold 14.
		getFormArea(DbData).setTitleFont(
				NCaseUI.getFont("PatRegFormTitle.Font",
				                new Font("Arial", Font.BOLD, 14)));
		// Creating DbQuery also creates the CheckerTitle and stores it in title. This instance
		// serves both as its owner and as the action listener for every button and for the
		// EditDone event.
		dbquery = new DbQuery(this, this, regForm);
		addComponent(DbData, dbquery);
	}

	/**
	 * Width and height come from the input area plus insets, with a fixed 180 pixels added for the
	 * database pane; for example, a 600 by 400 input area with zero insets gives 600 by 580.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getFormArea(InputData).getPreferredSize();
		Insets ins = getInsets();
		return new Dimension(d.width + ins.left + ins.right,
		                     d.height + ins.top + ins.bottom + 180);
	}

	/**
	 * Sets data for the registration/update dbquery
	 */
	public void setRisConnection(RisListModel ris, ListModelRenderer renderer) {
		// The pane keeps the connection and takes its own renderer instance from the given
		// renderer.
		dbquery.setRisConnection(ris,renderer);
	}
	/**
	 * DocumentListener method
	 */
	public void removeUpdate(DocumentEvent e) {
		// Insert, remove and attribute changes all go through the same check, so every kind of
		// edit is handled alike.
		checkQueryUpdateRequired(e.getDocument());
	}

	/**
	 * DocumentListener method
	 */
	public void insertUpdate(DocumentEvent e) {
		checkQueryUpdateRequired(e.getDocument());
	}

	/**
	 * DocumentListener method
	 */
	public void changedUpdate(DocumentEvent e) {
		checkQueryUpdateRequired(e.getDocument());
	}



	/** decides if form update interesting */
	private void checkQueryUpdateRequired(Document doc) {
		// Sets the shared NCaseUI.notDead flag on every edit before any other check.
		ncase.util.NCaseUI.notDead = true;
		if (queryLocked) {
			title.enableSave(false);
			return;
		}
		// One snapshot of the form feeds both the save-button logic and the query step below.
		Hdr formvalues = getFormValues();
		// Save-related buttons are considered only when the registration form reports itself
		// complete; otherwise Save and Add Request are turned off in the else branch.
		if (dbquery.hasMinimumSaveInfo(formvalues)) {
			if (formHasChanged(formvalues)) {
				String who = getFormDocumentOwner(doc);
				// The NHS number check runs only in GB mode with nhs.number.mandatory on, and then
				// only for a patient with no id yet or when the edited field is the NHS Number
				// field; editing other fields of a loaded patient skips it.
				if (NCaseUI.isGB()
						&& (regForm.getPatId() == null
						    || "NHS Number".equals(who))
						&&  NCaseUI.getBoolean("nhs.number.mandatory",false)) {
					String nhsnumber = formvalues.getString(
							"Patient Information.NHS Number");
					// new nhsnumber or updated
					try {
						// A null result means the service knows no one with this number, which is
						// accepted; a record with a different name or date of birth blocks saving.
						Hdr h = new PDS().getDemographics(nhsnumber);
						if (h != null && !samePatient(h, formvalues)) {
							NCaseUI.trace("AddPatientToDBForm",
							              "PDS found "+nhsnumber+":"+h, 2);
							String name = DicomName.getFormattedName(
									h.getString("[0x0010][0x0010]",
									            "NO-ONE"));
							JOptionPane.showMessageDialog(
									NCaseUI.getParentFrame(this),
									"Patient Demographics Service Error\n"
									+"NHS Number belongs to "+name,
									"NHS Number Conflict",
									JOptionPane.WARNING_MESSAGE);
							// Save and Add Request are disabled before returning, so a
							// conflicting NHS number cannot be saved.
							title.enableSave(false);
							title.enableAddReq(false);
							return;
						}
					}
					catch (Exception e) {
						// Any service failure (a blank number, no service, several matches, or a
						// failed query) shows a warning and returns, leaving the buttons as they
						// were before this edit and skipping the query step.
						NCaseUI.trace("AddPatientToDBForm",
						              "PDS error for "+nhsnumber+":"+e, 2);
						JOptionPane.showMessageDialog(
								NCaseUI.getParentFrame(this),
								"Patient Demographic Service Error\n"+e,
									"NHS Number Problem",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				// A complete form that differs from the picked record can be saved but not
				// selected, because it no longer matches a database entry.
				title.enableSelect(false);
				title.enableSave(true);
				title.enableAddReq(true);
			}
			else {
				// The form is unchanged since the last tree pick, so Select and Add Request stay
				// available only if a patient id is loaded.
				title.enableSelect(regForm.getPatId() != null);
				title.enableAddReq(regForm.getPatId() != null);
				title.enableSave(false);
			}
			// The save button's label follows whether an id is loaded; both setters also rebuild
			// the Add Request label through enableSelect.
			if (regForm.getPatId() != null) {
				title.setUpdateTitle();
			}
			else {
				title.setSaveTitle();
			}
		}
		else {
			title.enableSave(false);
			title.enableAddReq(false);
		}
		// The query step runs after the button updates, even for an incomplete form, so the
		// results narrow as the user types; without enough query info, Select is turned off.
		if (dbquery.hasMinimumQueryInfo(formvalues)) {
			if (dbquery.hasBetterQueryInfo(formvalues)) {
				dbquery.queryUpdate(formvalues);
			}
		}
		else {
			title.enableSelect(false);
		}
	}


	/**
	 * Compares the service record's name and date of birth with the form. Surname and first name
	 * are compared ignoring case, and the form's date is normalized before comparison; any
	 * exception during the checks counts as a different patient.
	 */
	private boolean samePatient(Hdr pds, Hdr gui) {
		DicomName db = new DicomName(pds.getString("[0x0010][0x0010]"));
		try {
			if (!db.getSurname().equalsIgnoreCase(
					gui.getString("Patient Information.Surname"))) return false;
			if (!db.getFirstName().equalsIgnoreCase(
					gui.getString("Patient Information.First Name"))) {
				return false;
			}
			if (!pds.getString("[0x0010][0x0030]").equals(
					NCaseUI.getNormalizedDate(
							gui.getString("Patient Information.Date of Birth"),
					     null))) {
				return false;
			}
			return true;
		}
		catch (Exception e) { }
		return false;
	}
	/**
	 * checks formvalues to see if changed since we got the db values
	 * @param formvalues from the form
	 * @return true if differ
	 */
	protected boolean formHasChanged(Hdr formvalues) {
		// No tree pick yet, so any non-empty form counts as changed.
		if (dbValues == null) return formvalues.size() > 0;
		// A different number of keys means a change without comparing values.
		if (dbValues.size() != formvalues.size()) return true;
		String key = null;
		String db = null;
		String gui = null;
		try {
			// Walks the stored keys only, returning true at the first value that differs; any
			// exception while comparing also counts as a change.
			for (Enumeration e = dbValues.keys(); e.hasMoreElements();) {
				key = (String)e.nextElement();
				db = dbValues.getString(key);
				gui = formvalues.getString(key);
				if (db.equals(gui)) continue;
				return true;
			}
		}
		catch (Exception ee) {
			return true;
		}
		return false;
	}

	/**
	 * Handles button selection from the button window and treeleaf selection
	 */
	public void actionPerformed(ActionEvent e) {
		String source = e.getActionCommand();
		// Every command sets the wait cursor here and restores it at the end; the early returns in
		// the save branch restore it themselves.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if ("refresh".equals(source)) {
			dbquery.queryUpdate(getFormValues());
			title.enableSelect(false);
		}
		else if (source.startsWith("save")) {
			try {
				Hdr formValues = getFormValues();
				/// fix the dob
				String dob = formValues.getString("Patient Information.Date of Birth", "");
				// An empty DOB is passed on untouched; a non-empty one must normalize to a
				// recognized date, otherwise the save is abandoned with a message showing today's
				// date as an example.
				if (dob.trim().length() > 0) {
					String date = NCaseUI.getNormalizedDate(dob, "dd MMM yyyy");
					if (!NCaseUI.isNormalizedDate(date)) {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						JOptionPane.showMessageDialog(
								NCaseUI.getParentFrame(this),
								"The Patient DOB is not a recognized date format:" + dob +
								"\nPlease use DD Month Year eg \"" + NCaseUI.getFormattedDate(new Date()) + "\"",
								"Date Error",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
					// The normalized date replaces the typed value in the values that are saved
					// and sent to listeners.
					formValues.put("Patient Information.Date of Birth", date);
				}
				// convertFormToDicom builds the tag-keyed copy of the form values that copy then
				// combines with formValues.
				Hdr hdr = convertFormToDicom(formValues);
				formValues.copy(hdr);
				String id = regForm.getPatId();
				// A loaded id means an update of that patient; no id means a new registration.
				if (id != null) { /// update
					// Update requests carry the loaded id under the patient id tag, the same tag
					// getTreeSelection fills from the "Patient ID" field.
					formValues.put("[0x0010][0x0020]", id);
					// updatePatient always returns true or throws, so this branch never runs; the
					// "EditDone" action that dataUpdate sends after the update thread ends only
					// notifies when this branch has stored results.
					if (!dbquery.updatePatient(formValues)) {
						editDoneAction = source;
						editDoneResults = formValues;
						title.disableAll();
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						return;
					}
				}
				else {
					// addPatient writes the id the RIS assigns into formValues, so listeners
					// receive it.
					dbquery.addPatient(formValues);
				}
				// After a save, New stays enabled, while Save and Add Request stay off until the
				// next edit turns them back on.
				title.enableReset(true);
				title.enableSave(false);
				title.enableAddReq(false);
				// The extra "addreq" argument on the event tells listeners that a request should
				// follow the save.
				if ("saveandaddreq".equals(source))
					notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,formValues,"addreq"));
				else
					notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,formValues));
			}
			catch (Exception ee) {
				// Catches failures from date handling, conversion, add and update, including those
				// rethrown by updatePatient; the form keeps its values so the user can retry.
				NCaseUI.trace("AddPatientToDBForm","Save Patient:"+ee,2);
				JOptionPane.showMessageDialog(
						NCaseUI.getParentFrame(this),
						"The patient could not be saved\n"+ee,
						"Save Error",
						JOptionPane.WARNING_MESSAGE);
			}

		}
		else if ("EditDone".equals(source) && editDoneResults != null) {
			if ("saveandaddreq".equals(editDoneAction))
				notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,editDoneResults,"addreq"));
			else
				notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,editDoneResults));
		}
		else if ("select".equals(source)) {
			// Select sends the tree selection, which is an empty Hdr unless exactly one item is
			// selected.
			notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,dbquery.getSelectionValues()));
		}
		else if ("addreq".equals(source)) {
			notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,dbquery.getSelectionValues(),"addreq"));
		}
		else if ("quit".equals(source)) {
			// Cancel completes the form with null values.
			notifyFormListeners(new FormEvent(this,FormEvent.FORM_COMPLETED,null));
		}
		else if ("reset".equals(source)) {
			// Clearing the form and its id makes the next edits lead to Save rather than Update.
			clearForm();
			regForm.setPatId(null);
			title.enableReset(false);
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}


	/**
	 * Dicomise a values object eg PID not NHSNumber
	 */
	protected Hdr convertFormToDicom(Hdr formvalues) {
		// Name parts are joined with ^ in the order surname, first, middle, title; for example
		// Smith, John, no middle name and Mr give Smith^John^^Mr.
		Hdr dicom = new Hdr();
		dicom.put("[0x0010][0x0010]",formvalues.getString(InputData+".Surname","") + "^" +
				formvalues.getString(InputData+".First Name","") + "^" +
				formvalues.getString(InputData+".Middle Name(s)","") + "^" +
				formvalues.getString(InputData+".Title",""));
		String id = "";
		// The other-id tag gets the NHS number in GB mode, the BSN Number in Holland mode, and an
		// empty string otherwise.
		if (NCaseUI.isGB()) {
			id = formvalues.getString(InputData+".NHS Number","");
		}
		else if (NCaseUI.isHolland()) {
			id = formvalues.getString(InputData+"."+"BSN Number","");
		}
		dicom.put("[0x0010][0x1000]", id);
		// Sex is reduced by its first letter after upper-casing: "male" becomes M and "Female"
		// becomes F; any other non-empty text, such as "Select", becomes O; empty stays empty.
		id = formvalues.getString(InputData+".Sex","").toUpperCase().trim();
		if (id.startsWith("M")) {
			id = "M";
		}
		else if (id.startsWith("F")) {
			id = "F";
		}
		else if (id.length() > 0) {
			id = "O";
		}
		dicom.put("[0x0010][0x0040]",  id);
		// The three phone numbers are joined with backslashes, keeping empty slots; for example
		// home 123, no work number and mobile 789 give 123, an empty slot and 789.
		dicom.put("[0x0010][0x2154]",
		          formvalues.getString("Phone Numbers.Home","") + "\\" +
		          formvalues.getString("Phone Numbers.Work","") + "\\" +
		          formvalues.getString("Phone Numbers.Mobile",""));
		String postcode = formvalues.getString("Address Information.Post Code","");
		// The postcode is stored under its own POSTCODE key and also as the last address part.
		dicom.put("POSTCODE", postcode);
		// Seven address parts are comma-joined in a fixed order, the same order getTreeSelection
		// reads back through address components 0 to 6.
		dicom.put("[0x0010][0x1040]",
		          formvalues.getString("Address Information.House Name or Number","")+","+
		          formvalues.getString("Address Information.Address 1","")+","+
		          formvalues.getString("Address Information.Address 2","")+","+
		          formvalues.getString("Address Information.Postal Town","")+","+
		          formvalues.getString("Address Information.County/State","")+","+
		          formvalues.getString("Address Information.Country","")+","+
		          postcode);
		// A missing DOB defaults to "0" before normalizing, and a blank normalized result is also
		// replaced by "0".
		String dob = NCaseUI.getNormalizedDate(formvalues.getString(InputData+
				".Date of Birth","0"),null);
		if (dob.trim().length() < 1) dob = "0";
		dicom.put("[0x0010][0x0030]",dob);
		// The comments tag is carried through from the values (getTreeSelection fills it), and is
		// empty when absent.
		dicom.put("[0x0010][0x4000]",formvalues.getString("[0x0010][0x4000]", ""));
		return dicom;
	}

	/**
	 * Set the back location object
	 * @param s
	 */
	public void setBackLocation(Object s) {
		backLocation = s;
	}

	/**
	 * Set the forward location object
	 * @param s
	 */
	public void setForwardLocation(Object s) {
		forwardLocation = s;
	}

	/**
	 * @return the back location object
	 */
	public Object getBackLocation() {
		return backLocation;
	}

	/**
	 * @return the forward location object
	 */
	public Object getForwardLocation() {
		return forwardLocation;
	}

	/**
	 * Sets the font used in the registered form
	 * @param name fontname as java.awt.Font convention
	 */
	public void setFormFont(String name) {
		// The decoded font is pushed to the registration form, the query pane and the base form.
		Font f = Font.decode(name);
		if (f != null) {
			regForm.setFormFont(f);
			dbquery.setFormFont(f);
			super.setFormFont(f);
		}
	}

	/**
	 * Sets the font used in the form titles
	 * @param name fontname as java.awt.Font convention
	 */
	public void setFormTitleFont(String name) {
		Font f = Font.decode(name);
		if (f != null) {
			regForm.setFormTitleFont(f);
			dbquery.setFormTitleFont(f);
			// The database area's title font is taken from configuration, not from the decoded
			// font.
			getFormArea(DbData).setTitleFont(NCaseUI.getFont("PatRegFormTitle.Font",
			                                               new Font("Arial", Font.BOLD, 14)));
		}
	}

	/**
	 * Enables or disables the text fields for mouse editing
	 */
	public void setEditEnabled(boolean enabled) {
		regForm.setEditEnabled(enabled);
		dbquery.setEditEnabled(enabled);
	}

	/**
	 * @return true if edit is enabled
	 */
	public boolean getEditEnabled() {
		// dbquery is null after dispose, which yields false.
		if (dbquery != null) return dbquery.getEditEnabled();
		else return false;
	}

	/**
	 * delete objects
	 */
	public void dispose() {
		// Each release has its own try, so a null field, such as dbValues before any tree pick,
		// does not stop the remaining releases.
		try { dbValues.clear(); } catch (Exception ex) { }
		dbValues = null;
		editDoneAction = null;
		editDetails = null;
		try { editDoneResults.clear(); } catch (Exception ex) {}
		editDoneResults = null;
		try { dbquery.dispose(); } catch (Exception een) {}
		dbquery = null;
		try { regForm.dispose(); } catch (Exception e) {}
		regForm = null;
		title = null;
		backLocation = null;
		forwardLocation = null;
		removeAll();
	}

	///* methods implementing localeListener */

	/** update language */
	public void updateUILocale() {
		// The null tests let a locale change arrive after dispose without failing.
		if (title != null) title.updateUILocale();
		if (regForm != null) regForm.updateUILocale();
		super.updateUILocale();
	}

	/*====================================================================*/
	/** the patient history database query pane */
	private static class DbQuery extends JPanel
			implements ImageSelectionListener, DataFileListener {

		/**
		 * Per-pane renderer instance created in setRisConnection; while it is null,
		 * getSelectionValues returns an empty Hdr.
		 */
		private ListModelRenderer myLmr;
		private Component renderer;
		/**
		 * Null until setRisConnection; while it is null, queryUpdate, addPatient, refresh and
		 * hasBetterQueryInfo do no RIS work.
		 */
		private RisListModel risConnection;
		private PatientRegistrationForm theForm;
		private Font treeFont;
		private ActionListener editListener;
		/**
		 * Owning form, whose title, dbValues, queryLocked and editDetails fields this pane reads
		 * and writes directly.
		 */
		private final AddPatientToDBForm owner;

		/** 
		 * Allocates the dbquery window
		 * @param owner
		 * @param al action listener reference for events
		 * @param form
		 * 
		 **/
		public DbQuery(AddPatientToDBForm owner, ActionListener al,PatientRegistrationForm form) {
			this.owner = owner;
			theForm = form;
			setOpaque(true);
			setBackground(NCaseUI.getColor("PatientHistory.tree.bg",
			                               new Color(232, 233,254)));
			// No layout manager; doLayout places the button bar and the renderer.
			setLayout(null);
			// Creates the owner's button bar, with al receiving every button command.
			owner.title = new CheckerTitle(owner, al);
			add(owner.title);
			treeFont = NCaseUI.getFont("PatRegForm.Font",
					new Font("Arial", Font.BOLD, 14));
			// The same listener later receives the EditDone action from dataUpdate.
			editListener = al;
		}

		/** override for size */
		public Dimension getPreferredSize() {
			// Width is the bar's preferred width but at least 512, and height is the bar's height
			// plus 200 for the results.
			Dimension d = owner.title.getPreferredSize();
			if (d.width < 512) d.width = 512;
			d.height += 200;
			return d;
		}

		/** free objects */
		public void dispose() {
			myLmr = null;
			renderer = null;
			// theForm is the owner's registration form, passed in by the owner's constructor.
			try { risConnection.dispose(); } catch (Exception ex) { }
			risConnection = null;
			try { theForm.dispose(); } catch (Exception e) {}
			theForm = null;
			treeFont = null;
			editListener = null;
			removeAll();
		}

		/**
		 * Sets the font used in the tree
		 * @param font the instance to  set it to
		 */
		public void setFormFont(Font font) {
			// The font is stored so that a renderer added later by setRisConnection also gets it.
			treeFont = font;
			if (renderer != null) renderer.setFont(font);
			owner.title.setFont(font);
	}

		/**
		 * Sets the font used in the form titles (ignored)
		 * @param font the instance to  set it to
		 */
		public void setFormTitleFont(Font font) {
		}

		/**
		 * Enables edit of the form arrays
		 * @param enabled true if editing allowed
		 */
		public void setEditEnabled(boolean enabled) {
			owner.title.setEditEnabled(enabled);
	}


		/**
		 * @return if edit allowed boolean
		 */
		public boolean getEditEnabled() {
			if (owner.title != null) {
				return owner.title.getEditEnabled();
			}
			else {
				return false;
			}
		}

		/** 
		 * Sets the ris connection and the renderer for its results
		 * @param ris  a listmodel for data
		 * @param lmr  the listmodelrenderer to take an instance from
		 * 
		 **/
		public void setRisConnection(RisListModel ris, ListModelRenderer lmr) {
			// lmr serves as a template: getInstance gives this pane its own renderer, which
			// listens for query results and reports tree picks back to selectionChanged.
			risConnection = ris;
			if (lmr != null) {
				myLmr = lmr.getInstance();
				myLmr.addImageSelectionListener(this);
				myLmr.setResultsStyle(2);
				renderer = myLmr.getRenderer();
				renderer.setBackground(NCaseUI.getColor(
						"PatientHistory.tree.bg",
						new Color(232, 233,254)));
				// The pane takes the renderer's background so no seam shows around it.
				setBackground(renderer.getBackground());
				((JComponent)renderer).setBorder(null);
				renderer.setFont(treeFont);
				add(renderer);
				/** listen to the model for data */
				risConnection.addQueryResultListener(myLmr);
				/** tell them where to leaf the results */
				PatientTreeNode root = new PatientRootNode("", null, 0);
				// The tree has an empty top node with one "Search RIS..." node tied to the
				// connection, and the connection is told to place its results under that node.
				root.setAllowsChildren(true);
				PatientTreeNode pacsnode = new PatientRootNode(NCaseUI.getTranslation("Search RIS") + "...", risConnection, 0);
				pacsnode.setAllowsChildren(true);
				root.add(pacsnode);
				risConnection.setNode(pacsnode);
				myLmr.setRoot(root, false, true, false);
			}
		}

		/** refreshes the db window from the form */
		public void queryUpdate(Hdr query) {
			if (risConnection != null) {
				// Name pattern uses * as wildcard: surname Smi with first name Jo gives *Smi*Jo*,
				// while blank first and middle names add nothing.
				String param = "*"+ query.getString("Patient Information.Surname", "") + "*";
				String fn = query.getString("Patient Information.First Name", "");
				if (fn.trim().length() > 0) param += fn + "*";
				String fm = query.getString("Patient Information.Middle Name(s)", "");
				if (fm.trim().length() > 0) param += fm + "*";
				risConnection.setParameter("[0x0010][0x0010]", param);
				String dob = query.getString("Patient Information.Date of Birth", "");
				risConnection.setParameter("[0x0010][0x0030]", ""); // force refresh
				// A DOB of at least 8 characters is normalized and used only if it parses as an
				// integer of at least 19000000; otherwise the date parameter stays empty from the
				// line above.
				if (dob.length()>=8) {
					dob = NCaseUI.getNormalizedDate(dob, null);
					try {
						if (Integer.parseInt(dob) >= 19000000) {
							risConnection.setParameter("[0x0010][0x0030]", dob);
						}
					}
					catch (Exception ee) {}
				}
				String patid = "";
				// GB only: a parsable NHS number is written back into the form in its standard
				// form and searched that way, while an unparsable one is searched with a trailing
				// *.
				if (NCaseUI.isGB()) {
					patid = query.getString("Patient Information.NHS Number", "");
					if (patid.trim().length() > 0) {
						try { /// fix the value always w dashes
							NHSNumber nhs = new NHSNumber(patid);
							String stdform = nhs.getStandardForm();
							if (!stdform.equals(patid)) {
								owner.setFormValue("Patient Information.NHS Number",stdform);
							}
							patid = stdform;
						}
						catch (Exception nx) {
							patid += "*";
						}
					}
				}
				// Outside GB mode, the id parameter is always empty.
				risConnection.setParameter("[0x0010][0x1000]", patid);
				patid = query.getString("Address Information.Post Code", "");
				if (patid != null && patid.trim().length() > 0) {
					// A postcode such as AB1 becomes [AB1*] in the address parameter; a blank
					// postcode clears it.
					risConnection.setParameter("[0x0010][0x1040]", "["+patid+"*]");
				}
				else {
					risConnection.setParameter("[0x0010][0x1040]", "");
				}
				refresh();
			}
		}

		/** check we have enough in form to allow save */
		public boolean hasMinimumSaveInfo(Hdr query) {
			// Save eligibility depends only on the registration form being complete; the query
			// values are not read.
			return theForm.isCompletedOK();
		}

		/**
		 * decides whether a new query is worthwhile
		 * @param query from form
		 * @return boolean if this is sufficient
		 */
		public boolean hasBetterQueryInfo(Hdr query) {
			// With more than one result showing, any edit re-queries. With no results, a form
			// holding more than patreg.autoquery.maxterms values (default 6) stops re-querying;
			// for example, 7 values and zero results give false.
			if (risConnection == null) return false;
			if (risConnection.size() > 1) return true; /// scrolling
			int maxx =
					NCaseUI.getInteger("patreg.autoquery.maxterms",6);
			if (query.size() > maxx && risConnection.size()== 0) return false;
			return true;
		}
		/** sufficient for any query ? */
		public boolean hasMinimumQueryInfo(Hdr query) {
			// Any one of these is enough: a surname of at least 4 characters after trimming, a GB
			// NHS number of at least 4, a DOB that normalizes to a recognized date, or a postcode
			// of at least 4; for example, "Lee" alone is not enough but "Leeds" is.
			if (query == null || query.size() < 1) return false;
			String id = query.getString("Patient Information.Surname");
			if (id != null && id.trim().length() >= 4) return true;
			id = null;
			if (NCaseUI.isGB()) {
				id = query.getString("Patient Information.NHS Number");
				if (id != null && id.trim().length() >= 4)  return true;
			}
			id = query.getString("Patient Information.Date of Birth");
			if (NCaseUI.isNormalizedDate(NCaseUI.getNormalizedDate(id,null))) {
				return true;
			}
			id = query.getString("Address Information.Post Code");
			if (id != null && id.trim().length() >= 4)  return true;
			return false;
		}

		/**
		 * Add new patient to mpi
		 * @param hdr values to add
		 * @throw MessageException if failed (duplicate etc)
		 */
		public void addPatient(Hdr hdr) throws MessageException {
			if (risConnection != null) {
				// A null id from the RIS leaves the values without a patient id; failures arrive
				// as the declared MessageException.
				String id = risConnection.registerPatient(hdr);
				if (id != null) hdr.put("[0x0010][0x0020]", id);
				refresh();
			}
		}


		/**
		 * Update patient in mpi on a separate thread
		 * @param hdr values to update
		 * @return true
		 * @throw MessageException if failed (duplicate etc)
		 */
		public boolean updatePatient(Hdr hdr) throws MessageException {
			if (risConnection != null) {
				/// forks this as can be v slow
				UpdateProgressDialog upd = new UpdateProgressDialog(owner, NCaseUI.getParentFrame(this),
						NCaseUI.getTranslation("Update Study Data") + "...",
						risConnection, hdr, this);
				// show starts the worker and then blocks on the modal dialog until the worker
				// hides it, so failure is read only after the update has ended.
				upd.show();
				// MessageException failures are rethrown as they are, and any other failure is
				// wrapped in a RuntimeException; both reach the catch in actionPerformed.
				if (upd.failure instanceof MessageException) throw (MessageException)upd.failure;
				if (upd.failure != null) throw new RuntimeException(upd.failure);
			}
			// After a successful update, the bar returns to Save mode with Select and Add Request
			// on, and the list is queried again; this also runs when there is no connection.
			owner.title.enableSave(false);
			owner.title.setSaveTitle();
			owner.title.enableSelect(true);
			owner.title.enableAddReq(true);
			refresh();
			return true;
		}

		/** called on mpi update completed */
		public void dataUpdate(DataFileEvent dfe) {
			// Event id 15 is what the progress dialog's worker sends once it finishes, whether or
			// not the update failed; this method runs on that worker thread.
			if (dfe.eventId == 15) {
				if (risConnection != null && owner.editDetails != null) {
					try { risConnection.updatePatient(owner.editDetails); }
					catch (Exception e) {
						NCaseUI.trace("AddPatientToDBForm",
								"dataUpdate - update RIS:"+e,2);
					}
					owner.editDetails = null;
				}
				// The EditDone action goes to the listener given at construction, normally the
				// owner form.
				editListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"EditDone"));
			}
		}



		/** count images in pacs */
		private int countImagesInPacs(QueryListModel pacspan, String patid) {
			// Blank ids or ids containing * return -1, as does any query error; otherwise "Total
			// Images" is summed over all result rows, skipping blanks, so rows with 12, blank and
			// 3 give 15.
			if (patid == null || patid.trim().length() < 1
					|| patid.indexOf("*") >= 0) {
				return -1;
			}
			try {
				pacspan.setParameter("[0x0010][0x0020]",patid);
				pacspan.doQuery();
				ListFields info = pacspan.getFields();
				int count = 0;
				for (int i = 0; i < pacspan.size(); ++i) {
					String v = info.getFieldValue((String)pacspan.elementAt(i), "Total Images");
					if (v != null && v.length() > 0) {
						count += Integer.parseInt(v);
					}
				}
				return count;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return -1;
			}
		}

		/** re-runs the query, used by refresh button */
		public void refresh() {
			if (risConnection != null) {
				try {
					// Scheduling failures are only traced, so a failed refresh leaves the old
					// results showing.
					risConnection.scheduleQuery(0);
				} catch (Exception e) {
					NCaseUI.trace("AddPatientToDBForm","reschedule failed:"+e,3);
				}
			}
		}

		/**
		 * force selection to form on form or pacs tree select
		 * @param Object origin
		 * @param slist Vector selection list
		 */
		public void selectionChanged(Object origin, Vector slist) {
			// Only picks from a JTree with exactly one selected path fill the form. Other picks
			// turn Select off, and a single pick that yields nothing also clears the form.
			if (origin instanceof JTree) {
				TreePath[] selpaths = ((JTree)origin).getSelectionPaths();
				if (selpaths != null && selpaths.length == 1) {
					Hdr hdr = getTreeSelection(selpaths);
					if (hdr.size() > 0) {
						owner.queryLocked = true; // blocks docListener from requerying pacs
						theForm.putFormValues(hdr);
						// dbValues is read back from the form after filling, so later comparisons
						// use the form's own representation of the picked record.
						owner.dbValues = theForm.getFormValues();
						owner.title.enableSelect(true);
						owner.title.enableAddReq(true);
						owner.title.enableSave(false);
						owner.title.enableReset(true);
						owner.queryLocked=false;
						return;
					}
					else {
						theForm.clearForm();
					}
				}
				owner.title.enableSelect(false);
			}
		}

		/**
		 * Gets the values of the single selected tree item
		 * @return the Hdr values of the selection, empty if not unique
		 */
		public Hdr getSelectionValues() {
			Hdr hdr = new Hdr();
			if (myLmr != null) {
				TreePath paths[] = myLmr.getSelection();
				// Zero or several selected items are traced and give an empty Hdr.
				if (paths.length != 1) {
					NCaseUI.trace("AddPatientToDBForm","getSelectionValues:Non Unique selection!",2);
				}
				else {
					hdr = getTreeSelection(paths);
				}
			}
			return hdr;
		}

		/** centralised method to extract data from a tree path selection */
		private Hdr getTreeSelection(TreePath[] paths) {
			// Reads only the first path. Each named field of the picked result row is stored under
			// both its tag key and its form key, so the Hdr can fill the form directly.
			Hdr hdr = new Hdr();
			try {
				Object obj = paths[0].getLastPathComponent();
				if (!(obj instanceof PatientTreeNode)) {
					return hdr;
				}
				PatientTreeNode pn = (PatientTreeNode)obj;
				QueryListModel pacs = pn.getListModel();
				String key = obj.toString();
				String patid = pacs.getFields().getFieldValue(key, "Patient ID");
				// A missing id, or one longer than 24 characters, returns an empty Hdr, which
				// callers treat as no usable selection.
				if (patid == null) {
					NCaseUI.trace("AddPatientToDBForm","getTreeSelection - Patient id is Missing",3);
					return hdr;
				}
				else if (patid.length() > 24) {
					NCaseUI.trace("AddPatientToDBForm","getTreeSelection - Patient id is too long, "+patid, 3);
					JOptionPane.showMessageDialog(
							NCaseUI.getParentFrame(this),
							"Patient ID "+patid+"\nIs Too Long (Max is 16 Characters)",
							"Patient ID Error",
							JOptionPane.WARNING_MESSAGE);
					return hdr;
				}
				hdr.put("[0x0010][0x0020]", patid);
				String pid = pacs.getFields().getFieldValue(key, "Patient Name");
				if (pid != null) {
					DicomName dn = new DicomName(pid);
					hdr.put("[0x0010][0x0010]", pid);
					hdr.put("Patient Information.Surname", dn.getSurname());
					hdr.put("Patient Information.First Name", dn.getFirstName());
					hdr.put("Patient Information.Middle Name(s)", dn.getMiddleName());
					hdr.put("Patient Information.Title", dn.getTitle());
				}
				// NHS number is taken from "Other Patient IDs" only in GB mode.
				if (NCaseUI.isGB()) {
					pid = pacs.getFields().getFieldValue(key, "Other Patient IDs");
					if (pid != null) {
						hdr.put("[0x0010][0x1000]", pid);
						hdr.put("Patient Information.NHS Number", pid);
					}
				}
				pid = pacs.getFields().getFieldValue(key, "DOB");
				if (pid != null) {
					hdr.put("[0x0010][0x0030]", pid);
					// The tag keeps the stored DOB, while the form gets it formatted for display.
					hdr.put("Patient Information.Date of Birth", NCaseUI.getFormattedDate(pid,null));
				}
				pid = pacs.getFields().getFieldValue(key, "Sex");
				// Sex is mapped by its first letter in either case; any other value gives O and
				// Other, and a missing value gives an empty tag and "Select".
				if (pid != null) {
					if (pid.startsWith("M") || pid.startsWith("m")) {
						hdr.put("[0x0010][0x0040]","M");
						hdr.put("Patient Information.Sex", "Male");
					}
					else if (pid.startsWith("F") || pid.startsWith("f")) {
						hdr.put("[0x0010][0x0040]","F");
						hdr.put("Patient Information.Sex", "Female");
					}
					else {
						hdr.put("[0x0010][0x0040]","O");
						hdr.put("Patient Information.Sex", "Other");
					}
				}
				else {
					hdr.put("[0x0010][0x0040]","");
					hdr.put("Patient Information.Sex", "Select");
				}
				pid = pacs.getFields().getFieldValue(key, "Address");
				if (pid != null) {
					hdr.put("[0x0010][0x1040]", pid);
					// Address components 0 to 6 match the order in which convertFormToDicom joins
					// them.
					Address addr = new Address(pid);
					hdr.put("Address Information.House Name or Number", addr.getAddressComponent(0));
					hdr.put("Address Information.Address 1", addr.getAddressComponent(1));
					hdr.put("Address Information.Address 2", addr.getAddressComponent(2));
					hdr.put("Address Information.Postal Town", addr.getAddressComponent(3));
					hdr.put("Address Information.County/State", addr.getAddressComponent(4));
					hdr.put("Address Information.Country", addr.getAddressComponent(5));
					hdr.put("Address Information.Post Code", addr.getAddressComponent(6));
				}
				pid = pacs.getFields().getFieldValue(key, "Phone");
				if (pid != null) {
					// The tag gets backslash separators; for the form fields, both separators
					// become commas before splitting, and running out of tokens leaves the
					// remaining phone fields unset.
					hdr.put("[0x0010][0x2154]", pid.replace(',', '\\'));
					EmptyStringTokenizer est = new EmptyStringTokenizer(
					   pid.replace( '\\', ','), ",");
					try {
						hdr.put("Phone Numbers.Home", est.nextToken());
						hdr.put("Phone Numbers.Work", est.nextToken());
						hdr.put("Phone Numbers.Mobile", est.nextToken());
					} catch (Exception ext) {
					}
				}
				pid = pacs.getFields().getFieldValue(key, "Comments");
				if (pid != null) {
					hdr.put("[0x0010][0x4000]", pid);
				}
			}
			catch (Exception ex) {
				// Any error is traced and the values collected so far are returned.
				NCaseUI.trace("AddPatientToDBForm","getTreeSelection:"+ex,2);
			}
			return hdr;
		}

		/** lays out the title bar above the results renderer */
		public void doLayout() {
			// The bar spans the full width at its preferred height, and the renderer fills the
			// area below it.
			Dimension size = getSize();
			Dimension checkSize = owner.title.getPreferredSize();
			owner.title.setBounds(0, 0, size.width, checkSize.height);
			if (renderer != null)
				renderer.setBounds(0, checkSize.height,
				                   size.width, size.height - checkSize.height);
		}
	}


	/*=================================================================*/

	/** class for the pacs tree and lower title bar */

	private static class CheckerTitle extends JPanel implements LocaleListener {
		private JButton save;
		private JButton select;
		private JButton addreq;
		private JButton quit;
		private JButton reset;
		private JButton refresh;
		private JLabel label;
		/**
		 * Gates only the Save and Add Request buttons, through enableSave and enableAddReq.
		 */
		private boolean editAllowed;
		/**
		 * Remembers the current save label so updateUILocale can restore Save or Update after a
		 * language change.
		 */
		private boolean saveMode;
		private final AddPatientToDBForm owner;

		/** construct title objects of the checker test selection pane */
		public CheckerTitle(AddPatientToDBForm owner, ActionListener al) {
			// Component order matters to doLayout: refresh and its label flow from the left, and
			// the five text buttons are anchored to the right.
			this.owner = owner;
			editAllowed = true;
			saveMode = true;
			setOpaque(true);
			Color bg = NCaseUI.getColor("PatientHistory.tree.bg",
			                               new Color(232, 233,254));
			setBackground(bg);
			setLayout(null);
			Thumbnail th = new Thumbnail(
					NCaseUI.getIcon("refresh.gif"));
			th.setPreferredSize(new Dimension(24, 24));
			refresh = new JButton(th);
			refresh.setToolTipText(NCaseUI.getTranslation("Refresh"));
			refresh.setActionCommand("refresh");
			refresh.addActionListener(al);
			refresh.setContentAreaFilled(false);
			refresh.setBorderPainted(false);
			refresh.setFocusPainted(false);
			Thumbnail th1 = new Thumbnail(
					NCaseUI.getIcon("refreshro.gif"));
			th1.setPreferredSize(new Dimension(24, 24));
			refresh.setRolloverIcon(th1);
			refresh.setRolloverEnabled(true);
			refresh.setPreferredSize(new Dimension(26, 26));
			add(refresh);
			label = new JLabel(NCaseUI.getTranslation("Refresh"));
			checkFont(label);
			add(label);
			NCaseUI.getTranslation("Save & Add Request");
			addreq = new JButton(NCaseUI.getTranslation("Save & Add Request"));
			checkFont(addreq);
			addreq.setEnabled(false);
			addreq.setActionCommand("addreq");
			addreq.addActionListener(al);
			add(addreq);
			select = new JButton(NCaseUI.getTranslation("Select"));
			checkFont(select);
			select.setEnabled(false);
			select.setActionCommand("select");
			select.addActionListener(al);
			add(select);
			save = new JButton(NCaseUI.getTranslation("Save"));
			checkFont(save);
			save.setEnabled(false);
			save.setActionCommand("save");
			save.addActionListener(al);
			add(save);
			quit = new JButton(NCaseUI.getTranslation("Cancel"));
			checkFont(quit);
			quit.setActionCommand("quit");
			quit.addActionListener(al);
			add(quit);
			reset = new JButton(NCaseUI.getTranslation("New"));
			checkFont(reset);
			reset.setEnabled(false);
			reset.setActionCommand("reset");
			reset.addActionListener(al);
			add(reset);
		}

		/**
		 * canDisplayUpTo returns -1 when the font can show all of txt; otherwise a capable font is
		 * looked up from PatRegFormTitle.Font, falling back to the owner's formTitleFont.
		 */
		private void checkFont(JComponent comp) {
			String txt = "";
			if (comp instanceof JButton) {
				txt = ((JButton)comp).getText();
			}
			else { /// JLabel
				txt = ((JLabel)comp).getText();
			}
			Font base = owner.formTitleFont;
			if (base.canDisplayUpTo(txt) >= 0) { /// fallback
				base = NCaseUI.getCapableFont("PatRegFormTitle.Font",
				                             txt,
				                             owner.formTitleFont);
			}
			comp.setFont(base);
		}

		/** update language */
		public void updateUILocale() {
			refresh.setToolTipText(NCaseUI.getTranslation("Refresh"));
			label.setText(NCaseUI.getTranslation("Refresh"));
			checkFont(label);
			select.setText(NCaseUI.getTranslation("Select"));
			checkFont(select);
			reset.setText(NCaseUI.getTranslation("New"));
			checkFont(reset);
			quit.setText(NCaseUI.getTranslation("Cancel"));
			checkFont(quit);
			// The save label is restored through the mode setter, which also rebuilds the Add
			// Request label from the new Save text.
			if (saveMode) setSaveTitle(); else setUpdateTitle();
			checkFont(save);
			checkFont(addreq);
		}

		/**
		 * Enables edit (by enabling buttons)
		 * @param enabled true if editing allowed
		 */
		public void setEditEnabled(boolean enabled) {
			editAllowed = enabled;
		}

		/**
		 * @return if edit allowed boolean
		 */
		public boolean getEditEnabled() {
			return editAllowed;
		}

		/**  Lay out the checker upper title bar components */
		public void doLayout() {
			// From the right edge: Cancel, then Save, Select, Add Request and New, with gaps of 4;
			// for example, a width of 800 and a Cancel button 80 wide put Cancel at x 716. Other
			// components flow from x 4.
			Dimension size = getSize();
			int xp = 4; int yp = 4;
			for (int i = 0; i < getComponentCount(); ++i) {
				Component comp = getComponent(i);
				Dimension dim = comp.getPreferredSize();
				if (comp == quit) {
					comp.setBounds(size.width - (dim.width + 4), yp,
					       dim.width, dim.height);
				}
				else if (comp == save) {
					Dimension fl = quit.getPreferredSize();
					comp.setBounds(size.width - (dim.width + 8 + fl.width), yp,
					               dim.width, dim.height);
				}
				else if (comp == select) {
					Dimension m = save.getPreferredSize();
					Dimension fl = quit.getPreferredSize();
					comp.setBounds(size.width - (dim.width + 12 + m.width + fl.width), yp,
					               dim.width, dim.height);
				}
				else if (comp == addreq) {
					Dimension m = save.getPreferredSize();
					Dimension n = select.getPreferredSize();
					Dimension fl = quit.getPreferredSize();
					comp.setBounds(size.width - (dim.width + 16 + m.width + n.width + fl.width), yp,
					             dim.width, dim.height);
				}
				else if (comp == reset) {
					Dimension m = save.getPreferredSize();
					Dimension n = select.getPreferredSize();
					Dimension fl = quit.getPreferredSize();
					Dimension o = addreq.getPreferredSize();
					comp.setBounds(size.width - (dim.width + 20 + m.width + n.width + fl.width + o.width), yp,
					             dim.width, dim.height);
				}
				else {
					comp.setBounds(xp, yp, dim.width, dim.height);
					xp += dim.width + 4;
				}
			}
		}

		/**
		 * Sets the font used in the label
		 * @param font the instance to  set it to
		 */
		public void setFont(Font font) {
			// Only the label follows this font; the buttons keep the fonts chosen by checkFont.
			// The null test covers calls made before the label exists.
			if (label != null) label.setFont(font);
		}

		/**
		 * calculated each time called, ok cos it's reusing objects
		 */
		public Dimension getPreferredSize() {
			// Width is 4 plus each component's width plus 4, and height is the tallest component
			// plus 8; for example, 26 by 26 and 60 by 20 components give 98 by 34.
			Dimension d = new Dimension(4, 0);
			for (int i = 0; i < getComponentCount(); ++i) {
				Dimension m = getComponent(i).getPreferredSize();
				d.width += m.width + 4;
				if (m.height > d.height) d.height = m.height;
			}
			d.height += 8;
			return d;
		}

		/** called for no edit valid */
		public void disableAll() {
			// Cancel is turned off too; this is the only method here that changes Cancel's enabled
			// state.
			reset.setEnabled(false);
			save.setEnabled(false);
			select.setEnabled(false);
			addreq.setEnabled(false);
			quit.setEnabled(false);
		}

		/** allow buttons according to logic */
		public void enableReset(boolean enabled) {
			reset.setEnabled(enabled);
		}

		/** allow buttons according to logic */
		public void enableSave(boolean enabled) {
			// Save can be enabled only while editing is allowed.
			save.setEnabled(editAllowed && enabled);
		}

		/** allow buttons according to logic */
		public void enableAddReq(boolean enabled) {
			addreq.setEnabled(editAllowed && enabled);
		}

		/** set title to save defaults */
		public void setSaveTitle() {
			saveMode = true;
			save.setText(NCaseUI.getTranslation("Save"));
			enableSelect(select.isEnabled()); /// to reset the other buttons
		}
		/** set title to Update */
		public void setUpdateTitle() {
			saveMode = false;
			save.setText(NCaseUI.getTranslation("Update"));
			enableSelect(select.isEnabled()); /// to reset the other buttons
		}

		/** decides whether form can be saved or updated , but not both*/
		public void enableSelect(boolean enabled) {
			// With Select on, a database record is picked and Add Request only adds a request.
			// With Select off, the button reads "<Save or Update> & Add Request" and sends
			// saveandaddreq, so actionPerformed saves first.
			select.setEnabled(enabled);
			if (enabled) {
				addreq.setText(NCaseUI.getTranslation("Add Request"));
				addreq.setActionCommand("addreq");
			}
			else {
				addreq.setText(
						save.getText()+NCaseUI.getTranslation(" & Add Request"));
				addreq.setActionCommand("saveandaddreq");
			}
		}
	}


	/*============================================================*/
	/** class to access the patient demographic service */

	private class PDS {
		/**
		 * Connection cached per PDS instance; checkQueryUpdateRequired creates a new PDS for each
		 * check, so a connection is fetched each time.
		 */
		private QueryListModel query = null;
		/** constructor **/
		public PDS() {
		}

		/** is there a PDS service anywhere ? 
		 * @param nhsnumber
		 * @return Hdr of demographics or null if none
		 * 
		 **/
		public Hdr getDemographics(String nhsnumber) throws PDSException {
			// A blank number or no connection throws. In GB mode, the number is put into standard
			// form where possible. Exactly one row gives an Hdr of all its fields, none gives
			// null, and several rows throw.
			if (nhsnumber == null || nhsnumber.trim().length() < 1) {
				throw new PDSException(AddPatientToDBForm.this,
				      "PDS Service needs an id");
			}
			if (query == null) {
				query = QueryFactory.getRisConnection();
				if (query == null) {
					throw new PDSException(AddPatientToDBForm.this,
					      "No PDS Service");
				}
			}
			if (NCaseUI.isGB()) {
				try {
					nhsnumber = new NHSNumber(nhsnumber).getStandardForm();
				}
				catch (Exception ex) {
				}
			}
			query.setParameter("[0x0010][0x1000]", nhsnumber);
			try {
				query.doQuery();
				if (query.size() < 1) {
					return null;
				}
				else if (query.size() > 1) {
					throw new PDSException(AddPatientToDBForm.this,
					      "PDS Service found multiple identities for "+
					      nhsnumber);
				}
				else {
					ListFields lf = query.getFields();
					return new Hdr(lf.getAllFieldValues((String)
						    query.elementAt(0), true));
				}
			}
			catch (PDSException pdsx) {
				// Rethrown unchanged, so the general catch below does not wrap it a second time.
				throw pdsx;
			}
			catch (Exception ex) {
				throw new PDSException(AddPatientToDBForm.this,
				      "PDS query failed:"+ex);
			}
		}
	}

	/** lightweight in-house exception class */
	private static class PDSException extends Exception {

		private String error;
		private final AddPatientToDBForm owner;

		/** constructor **/
		public PDSException(AddPatientToDBForm owner, String err) {
			super(err);
			this.owner = owner;
			error = err;
		}

		/** public toString method **/
		public String toString() {
			// The "PDSException:" prefix appears in the warning dialogs, which append the
			// exception to their text.
			return "PDSException:"+error;
		}
	}


	/*========================================================*/

	private static class UpdateProgressDialog extends JDialog
			implements Runnable {

		private Hdr details;
		private RisListModel ris;
		private DataFileListener ears;
		private BusyPanel bp;
		/**
		 * Written by the worker thread and read by updatePatient after the modal show returns.
		 */
		private Exception failure;
		private final AddPatientToDBForm owner;

		/**
		 * constructor
		 * @param owner
		 * @param parent -- window frame for parent
		 * @param title -- for window
		 * @param ris -- interface
		 * @param details -- the data
		 * @param ears -- listener
		 */
		public UpdateProgressDialog(AddPatientToDBForm owner, Frame parent,
		                            String title, RisListModel ris, Hdr details,
		                            DataFileListener ears) {
			// Modal, so show blocks the calling thread until the worker hides the dialog.
			super(parent, title, true);
			this.owner = owner;
			this.ris = ris;
			this.details = details;
			this.ears = ears;
			bp = new BusyPanel(owner);
			setContentPane(bp);
			pack();
			Dimension size = getSize();
			// Falls back to 1024 by 768 if the screen size cannot be read; a packed size of 400 by
			// 120 would then be centered at 312, 324.
			Dimension ssize = new Dimension(1024, 768);
			try {
				ssize = Toolkit.getDefaultToolkit().getScreenSize();
			}
			catch (Exception ex) {
			}
			setLocation((ssize.width - size.width) / 2,
			            (ssize.height - size.height) / 2);
			setResizable(false);
			setEnabled(false);
		}

		/** show both the dialog and the ris */
		public void show() {
			// The worker starts before the modal show, because show blocks the caller until the
			// dialog is hidden.
			new Thread(this).start();
			super.show();
		}

		/** inherited runnable run method */
		public void run() {
			bp.setBusy(true);
			try {
				// Any exception is recorded in failure instead of escaping, so hiding the dialog
				// and sending the event always happen.
				ris.updatePatient(details);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				failure = ex;
			}
			bp.setBusy(false);
			// Hiding is queued on the event thread, which ends the blocking show in updatePatient.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
			// Event id 15 is what DbQuery.dataUpdate waits for before sending EditDone.
			ears.dataUpdate(new DataFileEvent(this, null, 100,
			                                  15));
		}
	}

	/** class we bung up for the waiting dialog */
	private static class BusyPanel extends JPanel
			implements ActionListener {

		private JLabel line1;
		private JLabel line2;
		private JLabel line3;
		private JLabel cine;
		private JProgressBar bar;
		private Timer timer;
		private final AddPatientToDBForm owner;
		/**
		 * Current animation image number, cycling through diary/1.png to diary/50.png.
		 */
		private int frame;
		private int progress;

		/** constructor */
		public BusyPanel(AddPatientToDBForm owner) {
			this.owner = owner;
			frame = 1;
			progress = 1;
			setLayout(null);
			setBackground(Color.white);
			line1 = new JLabel(NCaseUI.getTranslation(
					"Updating Patient Data") + "...");
			add(line1);
			line2 = new JLabel(NCaseUI.getTranslation(
							"This can take several minutes if there is a lot of study data") +
					".");
			add(line2);
			line3 = new JLabel(NCaseUI.getTranslation(
					"Please be Patient !"));
			add(line3);
			cine = new JLabel(NCaseUI.getIcon("diary/1.png"));
			add(cine);
			// Horizontal bar with a range of 0 to 200.
			bar = new JProgressBar(0, 0, 200);
			add(bar);
			// Ticks every 100 ms once setBusy(true) starts the timer.
			timer = new Timer(100, this);
			timer.setRepeats(true);
		}

		/** listener action method */
		public void actionPerformed(ActionEvent ae) {
			// Each tick shows the next animation image, and every 50 ticks (about five seconds)
			// the bar moves. Progress goes from 1 straight to 12, climbs by one to 19, jumps to
			// 70, climbs to 200, and after passing 200 drops back to 150.
			++frame;
			if (frame > 50) {
				frame = 1;
				++progress;
				if (progress == 2) {
					progress += 10;
				}
				else if (progress == 20) {
					progress += 50;
				}
				else if (progress > 200) {
					progress = 150;
				}
				bar.setValue(progress);
			}
			cine.setIcon(NCaseUI.getIcon("diary/" + frame + ".png"));
			repaint();
		}

		/** overriden method */
		public void doLayout() {
			// Rows: two text lines at the top, then the animation image with the third line beside
			// it, and the bar beneath that line.
			Dimension size = getSize();
			Dimension d = line1.getPreferredSize();
			line1.setBounds(10, 0, size.width - 20, d.height);
			line2.setBounds(10, d.height + 2, size.width - 20, d.height);
			cine.setBounds(10, 2 * d.height + 14, 32, 32);
			line3.setBounds(44, 2 * d.height + 14, size.width - 54, d.height);
			bar.setBounds(44, 3 * d.height + 16, size.width - 60, 10);
		}

		/** panel method */
		public void setBusy(boolean turnon) {
			// Called from the worker thread at the start and end of the update.
			if (turnon) {
				timer.start();
			}
			else {
				timer.stop();
			}
		}

		/** return default size */
		public Dimension getPreferredSize() {
			// Fixed size used by pack in the dialog's constructor.
			return new Dimension(400, 120);
		}
	}
}
