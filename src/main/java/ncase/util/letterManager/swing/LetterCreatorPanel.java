/*
 * Builds the letter screen for one patient. The constructor creates the child panels, starts the
 * template library and fills the template list from it, then setLetterContext copies the patient's
 * address, phone and dispatch preferences into the dispatch fields, asking the RIS when the
 * address is missing. Choosing a template runs loadTemplate, which fills its replacement fields
 * and sends one RefreshEvent to the renderer and to both field choosers. The loaded letter and the
 * page on show are shared by the button actions; Send checks the dispatch details, hands the
 * letter to the LetterManager and tells the LetterSentListeners.
 */
package ncase.util.letterManager.swing;

import com.lt.ReplacementEngine;
import com.lt.gui.LetterPanel;
import com.ralvovio.LTM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.tree.RisListModel;
import ncase.util.Address;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.letterManager.Letter;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.LetterManager;
import ncase.util.letterManager.LetterSentListener;

/**
 * The letter screen for one patient: a letter template is chosen from the template library, its
 * replacement fields are filled from the patient's details and can be edited, and the letter is
 * handed to the LetterManager for dispatch by post, e-mail, SMS or fax.
 */
public class LetterCreatorPanel extends JPanel implements ActionListener, ListSelectionListener
{
	/**
	 * The letter details being built; setLetterContext replaces null with a new LetterCreator, and
	 * send writes the dispatch choices into it.
	 */
	private LetterCreator lc;
	/**
	 * Optional; only used to read a missing address and the phone numbers.
	 */
	private RisListModel ris;
	private Vector listeners = new Vector();
	private LTM ltm;
	/**
	 * The loaded template, or null before any choice, after a failed load or after dispose; only
	 * Send works while it is null.
	 */
	private LetterPanel letter;
	/**
	 * Zero-based page on show; reset to 0 on each load and changed only by showPage, within the
	 * letter's page count.
	 */
	private int page;

	protected LabelledTemplateChooserPanel ltcpTemplates;
	protected LabelledTemplateTextFieldChooserPanel lttfcpFields;
	protected TemplateImageFieldChooserPanel tifcpImages;
	protected JScrollPane scpImages;
	protected LabelledLetterRenderer llrLetter;
	protected JTabbedPane jtpDetails;
	protected LetterFieldsPanel lfpLetter;
	protected SpecificDetailsPanel sdpDispatch;
	protected LabelledSubjetField lsfSubject;
	protected LabelledBodyArea lbaBody;
	protected LabelledSMSContentPanel lscpSMS;
	protected JButton btnUpdate, btnPrev, btnNext, btnPrint, btnSend;

	public LetterCreatorPanel(LetterCreator lc)
	{
		this(new Dimension(1000, 700), lc);
	}

	public LetterCreatorPanel(Dimension d, LetterCreator lc)
	{
		// With no layout manager, children get their bounds only in doLayout; a child added here
		// without bounds there stays zero-sized.
		setLayout(null);
		setBackground(new Color(202, 202, 254));
		setPreferredSize(d);
		setSize(d);

		ltcpTemplates = new LabelledTemplateChooserPanel();
		ltcpTemplates.chooser.lstTemplates.addListSelectionListener(this);
		lttfcpFields = new LabelledTemplateTextFieldChooserPanel();
		tifcpImages = new TemplateImageFieldChooserPanel();
		scpImages = new JScrollPane(tifcpImages);
		llrLetter = new LabelledLetterRenderer();
		lfpLetter = new LetterFieldsPanel();
		sdpDispatch = new SpecificDetailsPanel();
		lsfSubject = new LabelledSubjetField();
		lbaBody = new LabelledBodyArea();
		lscpSMS = new LabelledSMSContentPanel();
		// The Email tab has the subject on top and the body filling the rest.
		JPanel email = new JPanel(new java.awt.BorderLayout());
		email.add(lsfSubject, java.awt.BorderLayout.NORTH);
		email.add(lbaBody, java.awt.BorderLayout.CENTER);
		jtpDetails = new JTabbedPane();
		jtpDetails.addTab(NCaseUI.getTranslation("Letter"), lfpLetter);
		jtpDetails.addTab(NCaseUI.getTranslation("Dispatch"), sdpDispatch);
		jtpDetails.addTab(NCaseUI.getTranslation("Email"), email);
		jtpDetails.addTab(NCaseUI.getTranslation("SMS"), lscpSMS);
		add(ltcpTemplates);
		add(lttfcpFields);
		add(scpImages);
		add(llrLetter);
		add(jtpDetails);
		btnUpdate = addButton("Update Letter");
		btnPrev = addButton("<");
		btnNext = addButton(">");
		btnPrint = addButton("Print");
		btnSend = addButton("Send");

		// The library is started before the list is filled from it, and setLetterContext comes
		// last because it writes into the panels created above.
		ltm = LTM.newInstance();
		ltm.run();
		ltcpTemplates.chooser.setTemplates(ltm.getTemplateList());
		setLetterContext(lc);
	}

	private JButton addButton(String text)
	{
		// actionPerformed tells the buttons apart by identity, so the translated label does not
		// matter.
		JButton b = new JButton(NCaseUI.getTranslation(text));
		b.addActionListener(this);
		add(b);
		return b;
	}

	public void addLetterSentListener(LetterSentListener l)
	{
		listeners.addElement(l);
	}

	/** The RIS fills in the patient's address and phone numbers when the details lack them. */
	public void setRis(RisListModel ris)
	{
		this.ris = ris;
		// Runs again with the same details, so a RIS given after construction can still fill in a
		// missing address.
		setLetterContext(lc);
	}

	/** Shows the letter details and the recipient of a new letter. */
	public void setLetterContext(LetterCreator lc)
	{
		this.lc = (lc == null) ? new LetterCreator() : lc;
		Hdr h = this.lc.getDemographics();
		// (0010,1040) is the DICOM patient's address; the RIS is asked only when it is absent.
		if (ris != null && h.getString("[0x0010][0x1040]") == null)
			readContact(h);
		lfpLetter.lcdLetterID.txfEntryField.setText(this.lc.getLetterID());
		lfpLetter.lcdRefNo.txfEntryField.setText(this.lc.getRefNumber());
		lfpLetter.lcdContext.cboEntryField.setSelectedItem(this.lc.getContext());
		// Field i of the postal panel gets address component i, so the field order must follow the
		// components.
		Address a = new Address(h.getString("[0x0010][0x1040]"));
		Vector f = sdpDispatch.lpfpPanel.pfpPanel.vctAddFields;
		for (int i = 0; i < f.size(); i++)
			((LetterCreationField)f.elementAt(i)).txfEntryField.setText(a.getAddressComponent(i));
		String phones = h.getString("[0x0010][0x2154]", "");
		// The pattern matches one backslash, the DICOM multi-value separator, so only the first
		// number is shown: 0123\0456 gives 0123; with no phones the field is emptied.
		sdpDispatch.lsfpPanel.sfpPanel.lcdSMSNumber.txfEntryField.setText(phones.split("\\\\")[0]);
		lsfSubject.txfSubject.setText(NCaseUI.getTranslation(this.lc.getContext() == null ? "Letter" : this.lc.getContext()));
		String[] prefs = this.lc.getDispatchPrefs();
		for (int i = 0; prefs != null && i < prefs.length; i++)
		{
			// doClick rather than setSelected, so the box's action listeners run as for a user
			// click; ticked boxes are left alone so nothing is unticked, and unknown methods are
			// skipped.
			javax.swing.JCheckBox chk = chooserFor(prefs[i]);
			if (chk != null && !chk.isSelected())
				chk.doClick();
		}
	}

	private void readContact(Hdr h)
	{
		try
		{
			// Any failure is only traced at level 3 and leaves the details as they were.
			Connection c = ris.openConnection();
			PreparedStatement s = c.prepareStatement("SELECT PatAddr,Phones FROM PatientLevel WHERE PatID=?");
			// Looked up by patient ID (0010,0020); an absent ID queries with "".
			s.setString(1, h.getString("[0x0010][0x0020]", ""));
			ResultSet r = s.executeQuery();
			if (r.next())
			{
				// Only non-null columns are copied, so an empty column keeps what the details had.
				if (r.getString(1) != null) h.put("[0x0010][0x1040]", r.getString(1));
				if (r.getString(2) != null) h.put("[0x0010][0x2154]", r.getString(2));
			}
			c.close();
		}
		catch (Exception e)
		{
			NCaseUI.trace("LetterCreatorPanel", "no contact details from the RIS:" + e, 3);
		}
	}

	private javax.swing.JCheckBox chooserFor(String method)
	{
		DispatchChooserPanel d = sdpDispatch.ldcpFields.disChoo;
		if (Letter.POST.equals(method)) return d.chkPost;
		if (Letter.EMAIL.equals(method)) return d.chkEmail;
		if (Letter.SMS.equals(method)) return d.chkSMS;
		if (Letter.FAX.equals(method)) return d.chkFax;
		return null;
	}

	/**
	 * Loads a template of the library and fills its replacement fields from the patient's details.
	 */
	public void loadTemplate(String name)
	{
		llrLetter.showIsLoading(true);
		// Lets the previous letter go before the new one replaces it.
		dispose();
		letter = ltm.loadTemplate(name);
		llrLetter.showIsLoading(false);
		page = 0;
		// A failed load clears the renderer and leaves letter null, so only Send still responds.
		if (letter == null)
		{
			llrLetter.letterRenderer.refreshImage(new RefreshEvent(null, 0, null, null));
			return;
		}
		HashMap text = letter.getReplaceText();
		if (text != null)
		{
			// The replacement map goes through the engine with the letter ID, reference number and
			// demographics, and is then set back on the letter.
			new ReplacementEngine(lc.getLetterID(), lc.getRefNumber()).runEngine(text, lc.getDemographics());
			letter.setReplaceText(text);
		}
		HashMap images = letter.getReplaceImage();
		// One event carries the page images, page 0 and both maps, so the renderer and the two
		// choosers show the same letter.
		RefreshEvent re = new RefreshEvent(LetterPanel.getLetterImages(letter), page, text, images);
		llrLetter.letterRenderer.refreshImage(re);
		lttfcpFields.chooser.refreshImage(re);
		tifcpImages.refreshImage(re);
		revalidate();
		showPage(page);
	}

	/** Closes the hidden window that lays out the loaded letter and lets the letter go. */
	public void dispose()
	{
		if (letter != null && SwingUtilities.getWindowAncestor(letter) != null)
			SwingUtilities.getWindowAncestor(letter).dispose();
		letter = null;
	}

	/** Puts the edited replacement text and images into the letter and shows it again. */
	private void updateLetter()
	{
		HashMap text = lttfcpFields.chooser.getUpdatedFields();
		// No edited text leaves the letter's text as it was; the images are set either way.
		// Reached only with a letter loaded.
		if (!text.isEmpty()) letter.setReplaceText(text);
		letter.setReplaceImage(tifcpImages.getUpdatedFields());
		// Only the renderer is refreshed, with no maps, so the choosers keep the user's edits.
		llrLetter.letterRenderer.refreshImage(new RefreshEvent(letter.generatePageImages(), page, null, null));
		showPage(page);
	}

	private void showPage(int p)
	{
		// Out-of-range pages are ignored, so "<" on the first page and ">" on the last do nothing.
		if (letter == null || p < 0 || p >= letter.getNumPages()) return;
		page = p;
		letter.changePage(this, p);
		llrLetter.selectPage(p, letter.getActiveComponents(), letter.getTemplatableBounds(true));
		llrLetter.revalidate();
	}

	/**
	 * Checks the chosen dispatch methods and their recipients, puts them and the page images in the
	 * letter, and hands it to the LetterManager. Returns the errors found, empty when it was sent.
	 */
	protected Vector send()
	{
		// Every problem is collected so the user sees them all at once; the per-method details are
		// written into lc while checking, even when an error later stops the send.
		Vector errors = new Vector();
		Vector prefs = new Vector();
		DispatchChooserPanel d = sdpDispatch.ldcpFields.disChoo;
		// The checks go on after this error, but the page images below are only made once there
		// are no errors.
		if (letter == null) errors.addElement(NCaseUI.getTranslation("Choose a letter template"));
		if (d.chkPost.isSelected())
		{
			prefs.addElement(Letter.POST);
			String addr = "";
			Vector f = sdpDispatch.lpfpPanel.pfpPanel.vctAddFields;
			for (int i = 0; i < f.size(); i++)
				addr += (i > 0 ? "^" : "") + ((LetterCreationField)f.elementAt(i)).txfEntryField.getText().trim();
			if (addr.replace('^', ' ').trim().length() == 0) errors.addElement(NCaseUI.getTranslation("Address is missing"));
			// Default component names are set only when lc has none.
			if (lc.getAddressNames() == null)
				lc.setAddressNames(new String[] {"House Name or Number", "Address Line 1", "Address Line 2", "Postal Town", "County", "Country", "Post Code"});
			lc.setAddresses(new String[] {addr});
			lc.setLetterSchedule(new String[] {schedule(sdpDispatch.lpfpPanel.schedPanel)});
		}
		if (d.chkEmail.isSelected())
		{
			prefs.addElement(Letter.EMAIL);
			lc.setEmailAddresses(recipient(sdpDispatch.lefpPanel.efpPanel.lcdEmailAddress, errors));
			lc.setEmailSubject(lsfSubject.txfSubject.getText());
			lc.setEmailBody(lbaBody.txaBody.getText());
			lc.setEmailSchedule(new String[] {schedule(sdpDispatch.lefpPanel.schedPanel)});
		}
		if (d.chkSMS.isSelected())
		{
			prefs.addElement(Letter.SMS);
			lc.setSMSNumbers(recipient(sdpDispatch.lsfpPanel.sfpPanel.lcdSMSNumber, errors));
			lc.setSMSText(lscpSMS.content.txaSMSContent.getText());
			if (lc.getSMSText().trim().length() == 0) errors.addElement(NCaseUI.getTranslation("Text Message is missing"));
			lc.setSMSSchedule(new String[] {schedule(sdpDispatch.lsfpPanel.schedPanel)});
		}
		if (d.chkFax.isSelected())
		{
			prefs.addElement(Letter.FAX);
			lc.setFaxNumbers(recipient(sdpDispatch.lffpPanel.ffpPanel.lcdFaxNumber, errors));
			lc.setFaxSchedule(new String[] {schedule(sdpDispatch.lffpPanel.schedPanel)});
		}
		if (prefs.isEmpty()) errors.addElement(NCaseUI.getTranslation("Choose a dispatch method"));
		if (!errors.isEmpty()) return errors;

		// Preferences are in the fixed order post, e-mail, SMS, fax, whichever are ticked.
		lc.setDispatchPrefs((String[])prefs.toArray(new String[prefs.size()]));
		lc.setLetterID(lfpLetter.lcdLetterID.txfEntryField.getText());
		lc.setRefNumber(lfpLetter.lcdRefNo.txfEntryField.getText());
		lc.setContext((String)lfpLetter.lcdContext.cboEntryField.getSelectedItem());
		lc.setOwner((String)lfpLetter.lcdOwner.cboEntryField.getSelectedItem());
		lc.setSource((String)lfpLetter.lcdSource.cboEntryField.getSelectedItem());
		BufferedImage[] pages = letter.generatePageImages();
		lc.setLetterImages(new Vector(Arrays.asList(pages)));
		try
		{
			// On failure the message is returned as the error and no listener is told.
			LetterManager.letterCollection(lc);
		}
		catch (Exception e)
		{
			NCaseUI.trace("LetterCreatorPanel", "letter not sent:" + e, 2);
			errors.addElement(e.getMessage());
			return errors;
		}
		for (int i = 0; i < listeners.size(); i++)
			((LetterSentListener)listeners.elementAt(i)).letterSent(lc, "W");
		return errors;
	}

	private String[] recipient(LetterCreationField f, Vector errors)
	{
		// Always a one-element array of the trimmed text; an empty one also records an error
		// naming the field.
		String s = f.txfEntryField.getText().trim();
		if (s.length() == 0) errors.addElement(f.lblFieldName.getText() + " " + NCaseUI.getTranslation("is missing"));
		return new String[] {s};
	}

	/** The schedule of a dispatch: yyyyMMdd followed by HHmmss, or empty to send at once. */
	private static String schedule(SchedulerPanel sp)
	{
		// A date shorter than 8 characters means no schedule. The time is left-padded to six
		// digits: "930" becomes "000930", an empty time "000000", and only the last six characters
		// of a longer time are kept.
		if (sp.dicomDate.length() < 8) return "";
		String t = "000000" + (sp.dicomTime.length() > 0 ? sp.dicomTime : "0");
		return sp.dicomDate + t.substring(t.length() - 6);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		Object o = ltcpTemplates.chooser.lstTemplates.getSelectedValue();
		// Adjusting events and cleared selections are skipped, so each choice loads the template
		// once.
		if (!e.getValueIsAdjusting() && o != null)
			loadTemplate(o.toString());
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// Send is handled even with no letter, so that send can report the missing template; the
		// other buttons need a letter.
		if (src == btnSend)
		{
			Vector errors = send();
			if (!errors.isEmpty())
			{
				LabelledFieldErrorReporter lfer = new LabelledFieldErrorReporter(new Dimension(400, 200));
				lfer.reporter.setErrors(errors.toArray());
				JOptionPane.showMessageDialog(this, lfer, NCaseUI.getTranslation("Errors"), JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (letter == null)
			return;
		else if (src == btnUpdate)
			updateLetter();
		else if (src == btnPrev)
			showPage(page - 1);
		else if (src == btnNext)
			showPage(page + 1);
		else if (src == btnPrint)
			llrLetter.print();
	}

	/**
	 * Templates and their replacement fields on the left, the letter in the middle, its details and
	 * dispatch on the right, and the buttons below.
	 */
	public void doLayout()
	{
		Dimension d = getSize();
		// Fixed side widths; the letter takes the rest. For 1000x700: h is 665, templates 166
		// high, fields from 166 for 332, images from 498 for 167, letter 430 wide.
		int left = 240, right = 330, bottom = 35, h = d.height - bottom;
		ltcpTemplates.setBounds(0, 0, left, h / 4);
		lttfcpFields.setBounds(0, h / 4, left, h / 2);
		scpImages.setBounds(0, 3 * h / 4, left, h - 3 * h / 4);
		llrLetter.setBounds(left, 0, d.width - left - right, h);
		jtpDetails.setBounds(d.width - right, 0, right, h);
		JButton[] b = {btnUpdate, btnPrev, btnNext, btnPrint, btnSend};
		int x = left;
		for (int i = 0; i < b.length; i++)
		{
			int w = b[i].getPreferredSize().width;
			// Buttons run left to right from the letter's left edge at preferred widths, 5 pixels
			// apart, 25 high below the panels.
			b[i].setBounds(x, h + 5, w, bottom - 10);
			x += w + 5;
		}
	}
}
