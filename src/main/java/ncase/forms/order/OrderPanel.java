/*
 * Builds a request form from a patient header (Hdr) read by DICOM tag: a patient box of fixed
 * labels, a request box of editable fields, the exam list of a StudyPanel and a button row, all
 * placed by hand in doLayout. setRisConnection loads the exam library and any exams already on the
 * order, and doBackgroundChecks may start a thread that pulls stored referral documents from the
 * PACS into the ClinicalDocs panel. Each change in the exam list re-enables the save buttons; Save
 * builds an Order from the form and hands it to the listeners with a flag for booking. The scan,
 * attach, delete, show and rotate commands, which this panel's own buttons do not carry, are
 * routed to the scanner or the documents panel.
 */
package ncase.forms.order;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.jaltetia.client.scanner.Scanner;
import com.jaltetia.client.scanner.TwainScanner;

import ncase.forms.referrer.ReferrerListener;
import ncase.forms.referrer.ReferrerManagement;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.query.ScannerListener;
import ncase.swing.LabelledPanel;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.DataFile;
import ncase.util.DateUtil;
import ncase.util.DicomFile;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.SecondaryCaptureFile;

/**
 * The order entry form of a request: the patient, the request (dates, type, authorisation,
 * referrer, comments) and the exams chosen in a StudyPanel, with the referral notes and documents
 * in a ClinicalDocs panel that the request form shows beside it. Save hands an Order to the order
 * listeners; Save &amp; Book asks them to open the scheduler too.
 */
public class OrderPanel extends JPanel
	implements ActionListener, ExamSelectionListener, ReferrerListener, ScannerListener,
	LocaleListener, Runnable
{
	/**
	 * The patient header; read here and copied, never written, into each Order and into each scan
	 * or attachment header.
	 */
	private Hdr chart;
	/**
	 * Save notifies a clone of this list, so a listener may change the list during the call; New
	 * Request walks the list itself.
	 */
	private Vector orderListeners = new Vector();
	private RisListModel ris;
	private ReferrerManagement referrers;

	private LabelledPanel patientPanel, requestPanel;
	private StudyPanel studyPanel;
	private ClinicalDocs docs;
	private JPanel buttons;
	private JButton save, saveAndBook, newOrder, search;

	/**
	 * Kept so setFormFont and updateUILocale can reach every row label of both boxes; each label
	 * holds its untranslated key as the "key" client property.
	 */
	private Vector labels = new Vector(); // the request panel's labels, with their keys
	private JTextField reqDate, rcvDate, referrer, comments;
	private JComboBox requestType, authorisation;
	/**
	 * Set only by dataSelected; referrerCode starts from the header's "Referrer Code" value, the
	 * other three stay null until a referrer is chosen.
	 */
	private String referrerCode, referrerAddress, referrerTel, referrerPrac;

	public OrderPanel(Hdr chart)
	{
		this.chart = chart;
		setLayout(null);
		setBackground(OrderPanelDataBag.CR_OP_BG);

		// Patient values are fixed labels: the name and birth date are formatted for display,
		// commas in the address and backslashes and commas in the phone numbers become spaces.
		patientPanel = new Rows(OrderPanelDataBag.ST_PI, OrderPanelDataBag.CR_PP_BG);
		String[][] patient = {
			{ OrderPanelDataBag.ST_PID, chart.getString("[0x0010][0x0020]", "") },
			{ OrderPanelDataBag.ST_PNM, DicomName.getFormattedName(chart.getString("[0x0010][0x0010]", "")) },
			{ OrderPanelDataBag.ST_PDOB, NCaseUI.getFormattedDate(chart.getString("[0x0010][0x0030]", ""), null) },
			{ OrderPanelDataBag.ST_PADR, chart.getString("[0x0010][0x1040]", "").replace(',', ' ').trim() },
			{ OrderPanelDataBag.ST_PTEL, chart.getString("[0x0010][0x2154]", "").replace('\\', ' ').replace(',', ' ').trim() } };
		for (int i = 0; i < patient.length; i++) {
			addRow(patientPanel, patient[i][0], new JLabel(patient[i][1]));
		}
		add(patientPanel);

		requestPanel = new Rows(OrderPanelDataBag.ST_RI, OrderPanelDataBag.CR_RP_BG);
		reqDate = new JTextField(dateOf("[0x0040][0x2004]"), 12);
		addRow(requestPanel, OrderPanelDataBag.ST_RDATE, reqDate);
		rcvDate = new JTextField(dateOf("[0x0032][0x0032]"), 12);
		addRow(requestPanel, OrderPanelDataBag.ST_REDAT, rcvDate);
		requestType = new JComboBox(OrderPanelDataBag.SA_TYPE);
		requestType.setEditable(true);
		// Only a type present in the header is selected, otherwise the combo shows its first item;
		// being editable, it may also hold typed text that is not among the offered types.
		if (chart.getString("[0x0032][0x1033]") != null) {
			requestType.setSelectedItem(chart.getString("[0x0032][0x1033]"));
		}
		addRow(requestPanel, OrderPanelDataBag.ST_RURGT, requestType);
		// an order already in the RIS may be put on hold, a new one left unconfirmed
		boolean known = chart.getString("[0x0008][0x0050]", "").length() > 0;
		authorisation = new JComboBox(known ? OrderPanelDataBag.SA_ONHOLD : OrderPanelDataBag.SA_AUTHO);
		addRow(requestPanel, OrderPanelDataBag.ST_RAUTH, authorisation);
		JPanel ref = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ref.setOpaque(false);
		// Not editable by hand; the referrer changes only through the selector opened by the
		// search button.
		referrer = new JTextField(chart.getString("[0x0008][0x0090]", ""), 14);
		referrer.setEditable(false);
		referrerCode = chart.getString("Referrer Code", null);
		ref.add(referrer);
		search = new JButton(NCaseUI.getTranslation(OrderPanelDataBag.ST_RSEAC));
		search.setActionCommand("referrer");
		search.addActionListener(this);
		ref.add(search);
		addRow(requestPanel, "Referrer", ref);
		comments = new JTextField(20);
		addRow(requestPanel, "Comments", comments);
		add(requestPanel);

		studyPanel = new StudyPanel(OrderPanelDataBag.ST_SI, OrderPanelDataBag.CR_SP_BG);
		studyPanel.addExamSelectionListener(this);
		add(studyPanel);

		docs = new ClinicalDocs(this);
		docs.setText(chart.getString("[0x0032][0x4000]", ""));
		// Marks the notes loaded from the header as not edited.
		docs.setEdited(false);

		buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		newOrder = makeButton("New Request", "new");
		saveAndBook = makeButton("Save & Book", "saveandbook");
		save = makeButton(OrderPanelDataBag.ST_SAVE, "save");
		add(buttons);
		// Run once here so Save and Save & Book start disabled while the exam list is still empty.
		examSelectionChanged(studyPanel);
	}

	private String dateOf(String tag)
	{
		// A missing tag gives "0", which, like a blank value, is replaced by today; e.g. a header
		// without [0x0040][0x2004] shows today's date in the user's format.
		String d = chart.getString(tag, "0");
		if ("0".equals(d.trim()) || d.trim().length() < 1) d = DateUtil.today();
		return NCaseUI.getFormattedDate(d, null);
	}

	private JButton makeButton(String text, String command)
	{
		JButton b = new JButton(NCaseUI.getTranslation(text));
		b.setActionCommand(command);
		b.addActionListener(this);
		buttons.add(b);
		return b;
	}

	private void addRow(LabelledPanel panel, String key, JComponent value)
	{
		// Rows pairs its children by index, label then value, so every row must add exactly these
		// two components in this order.
		JLabel label = new JLabel(NCaseUI.getTranslation(key));
		label.putClientProperty("key", key);
		labels.addElement(label);
		panel.add(label);
		panel.add(value);
	}

	public void addOrderListener(OrderListener l)
	{
		// A listener already present is not added a second time.
		if (!orderListeners.contains(l)) orderListeners.addElement(l);
	}

	/**
	 * Loads the exam library and the order's own exams from the RIS.
	 */
	public void setRisConnection(RisListModel ris)
	{
		this.ris = ris;
		studyPanel.initExamTree();
		// When the header already carries [0x0040][0x1001], the header itself is passed as the one
		// procedure group; the buttons are then re-evaluated since the exam count may have
		// changed.
		if (chart.getString("[0x0040][0x1001]") != null) {
			Vector exams = new Vector();
			exams.addElement(chart);
			studyPanel.addProcedureGroup(exams, true);
		}
		examSelectionChanged(studyPanel);
	}

	/**
	 * Enables scanning where a scanner is installed and fetches, in the background, the referral
	 * documents the PACS already holds for this order.
	 */
	public void doBackgroundChecks()
	{
		docs.setScanEnabled(NCaseUI.getScannerInstalled());
		// The fetch runs only when the header has a study instance UID, and on its own thread so
		// the PACS query does not hold up the caller.
		if (chart.getString("[0x0020][0x000d]") != null) new Thread(this).start();
	}

	/** fetches the order's stored referral documents: series whose body part is "doc-..." */
	public void run()
	{
		DicomStudyRootList pacs = QueryFactory.getPacsConnection();
		// With no PACS connection nothing is fetched; a failure during the query is only traced,
		// and the connection is still disposed afterwards.
		if (pacs == null) return;
		try {
			QueryListModel series = pacs.getSeriesExpansion(chart.getString("[0x0020][0x000d]"));
			series.doQuery();
			ListFields fields = series.getFields();
			for (int i = 0; i < series.size(); i++) {
				// Series are matched by their Body Part Examined field; from a matching series
				// only the DicomFile entries are added.
				String part = fields.getFieldValue((String)series.elementAt(i), "Body Part Examined");
				if (part == null || !part.startsWith("doc-")) continue;
				DataFile[] dfs = series.getDataFiles(i, null);
				for (int j = 0; dfs != null && j < dfs.length; j++) {
					if (dfs[j] instanceof DicomFile) docs.addDoc((DicomFile)dfs[j]);
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("OrderPanel", "referral documents not read:" + e, 3);
		}
		try { pacs.dispose(); } catch (Exception e) { }
	}

	/** the notes and documents of the referral */
	public JComponent getReferralNotesEditor()
	{
		return docs;
	}

	/** empties the form for another request for the same patient */
	public void resetPanel()
	{
		// The patient, referrer and request type are kept; exams, notes, documents and comments
		// are cleared, both dates go back to today and authorisation to its first choice.
		studyPanel.clearExamSelection();
		docs.disposeDocs();
		docs.setText("");
		docs.setEdited(false);
		comments.setText("");
		reqDate.setText(NCaseUI.getFormattedDate(DateUtil.today(), null));
		rcvDate.setText(reqDate.getText());
		authorisation.setSelectedIndex(0);
		examSelectionChanged(studyPanel);
	}

	public void disposeDocs()
	{
		docs.disposeDocs();
	}

	public void examSelectionChanged(Object exam)
	{
		// Save needs at least one exam; Save & Book also needs the study panel to allow
		// scheduling.
		boolean any = studyPanel.getExamCount() > 0;
		save.setEnabled(any);
		saveAndBook.setEnabled(any && studyPanel.isSchedulingAllowed());
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if ("save".equals(cmd) || "saveandbook".equals(cmd)) {
			Order order = makeOrder();
			// An order whose dates do not read stops here, after makeOrder's message, and no
			// listener is called.
			if (order == null) return;
			Vector v = (Vector)orderListeners.clone();
			for (int i = 0; i < v.size(); i++) {
				((OrderListener)v.elementAt(i)).saveOrder(order, "saveandbook".equals(cmd));
			}
		} else if ("new".equals(cmd)) {
			resetPanel();
			for (int i = 0; i < orderListeners.size(); i++) {
				((OrderListener)orderListeners.elementAt(i)).newOrder();
			}
		} else if ("referrer".equals(cmd)) {
			// The selector is made once with this panel as its listener; later presses only
			// register this panel again and reopen the connection before showing it.
			if (referrers == null) {
				referrers = ReferrerManagement.getInstance(NCaseUI.getParentFrame(this),
					NCaseUI.getTranslation("Referrer Selector"), true, false, this);
				// Uses the connection given to setRisConnection, or one from QueryFactory when
				// none was given.
				referrers.setRis(ris != null ? ris : QueryFactory.getRisConnection());
			} else {
				referrers.addReferrerListener(this);
				referrers.openConnection();
			}
			referrers.setVisible(true);
		} else if ("scan".equals(cmd)) {
			// The scan header is a copy of the chart with modality SC and a translated series
			// description, so the chart itself is left as it was.
			Hdr demographics = new Hdr();
			demographics.copy(chart);
			demographics.put("[0x0008][0x0060]", "SC");
			demographics.put("[0x0008][0x103e]", NCaseUI.getTranslation("Scanned Referral"));
			TwainScanner.getInstance().doScan(null, demographics, this);
		} else if ("attach".equals(cmd)) {
			attach();
		} else if ("delete".equals(cmd)) {
			docs.deleteSelectedScannedDoc();
		} else if ("showscanned".equals(cmd)) {
			docs.showScanned();
		} else if ("showdocs".equals(cmd)) {
			docs.showDocs();
		} else if ("rotate".equals(cmd)) {
			docs.rotateSelected();
		} else if (e.getSource() != docs) {
			docs.checkDeleteEnabled(); // a selection in the documents
		}
	}

	/** adds a DICOM file, or a picture as a secondary capture, to the referral documents */
	private void attach()
	{
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		DicomFile doc = null;
		try {
			// ImageIO.read returns null for a file no image reader knows, which is then opened as
			// a DICOM file; a failure of either leaves doc null, so nothing is added and the error
			// is only traced.
			java.awt.Image img = ImageIO.read(f);
			if (img != null) {
				Hdr h = new Hdr();
				h.copy(chart);
				doc = new SecondaryCaptureFile(img, h);
				doc.put("[0x0008][0x0060]", "SC");
			} else {
				doc = new DicomFile(f.getPath(), false);
			}
		} catch (Exception ex) {
			NCaseUI.trace("OrderPanel", "attach " + f + " failed:" + ex, 2);
		}
		if (doc != null) docs.addScannedDoc(doc, true);
	}

	/** a scanned page joins the referral documents */
	public void filmUpdate(Object scanner, int status)
	{
		// Only the finished-scan status adds a page; every other status is ignored.
		if (status == Scanner.SCAN_FILM_DONE) {
			DicomFile doc = ((Scanner)scanner).getScannedImageAsDicom();
			doc.put("[0x0008][0x0060]", "SC");
			docs.addScannedDoc(doc, true);
		}
	}

	/**
	 * @return the order on the form, or null (with a message) when its dates do not read
	 */
	private Order makeOrder()
	{
		Date req = toDate(reqDate.getText());
		Date rcv = toDate(rcvDate.getText());
		// Both dates must read; the warning shows today's date in the user's format as the pattern
		// to follow.
		if (req == null || rcv == null) {
			JOptionPane.showMessageDialog(NCaseUI.getParentFrame(this),
				NCaseUI.getTranslation("Please enter the request dates as") + " "
				+ NCaseUI.getFormattedDate(new Date()), NCaseUI.getTranslation("Date Error"),
				JOptionPane.WARNING_MESSAGE);
			return null;
		}
		Order order = new Order();
		Hdr header = new Hdr();
		header.copy(chart);
		order.setInputHeader(header);
		// Patient values go into the order raw from the header, unlike the formatted labels on the
		// form.
		order.setPatientInfo(chart.getString("[0x0010][0x0020]", ""),
			chart.getString("[0x0010][0x0010]", ""), chart.getString("[0x0010][0x0030]", ""),
			chart.getString("[0x0010][0x1040]", ""), chart.getString("[0x0010][0x2154]", ""));
		Object type = requestType.getSelectedItem();
		order.setRequestInfo(req, rcv, type == null ? null : type.toString(), NCaseUI.getUser(),
			NCaseUI.getUser(), (String)authorisation.getSelectedItem());
		order.setReferrerInfo(referrerCode, referrer.getText(), referrerAddress, referrerTel,
			referrerPrac);
		order.setClinicalHistory(docs.getText());
		order.comments = comments.getText();
		Vector exams = new Vector();
		for (int i = 0; i < studyPanel.getExamListModel().size(); i++) {
			exams.addElement(studyPanel.getExamListModel().elementAt(i));
		}
		order.setStudyInfo(exams);
		// The scanned documents are tied to the header's [0x0020][0x0010] value, an empty string
		// when that tag is missing.
		Vector studyIDs = new Vector();
		studyIDs.addElement(chart.getString("[0x0020][0x0010]", ""));
		order.setScannedDocs(docs.getScannedDocs(studyIDs));
		return order;
	}

	private static Date toDate(String text)
	{
		String d = NCaseUI.getNormalizedDate(text, null);
		// Text that does not normalize to a date, or normalizes to 0, gives null; e.g. an empty
		// field fails, while a valid date is combined with time 000000 and no offset.
		if (!NCaseUI.isNormalizedDate(d) || "0".equals(d) || Integer.parseInt(d) == 0) return null;
		return DateUtil.relativeTime(d, "000000", 0);
	}

	// ReferrerListener: the selector's choice
	public void dataSelected(String code, String name, String address, String phones, String practice)
	{
		// A null code keeps the current referrer unchanged; done() is called on the selector
		// either way.
		if (code != null) {
			referrerCode = code;
			referrer.setText(name);
			referrerAddress = address;
			referrerTel = phones;
			referrerPrac = practice;
		}
		if (referrers != null) referrers.done();
	}

	/**
	 * Edits, deletions and imports in the referrer list leave this form as it is.
	 */
	public void dataUpdated(String[] a, String[] b, String[] c, String[] d, String[] e) { }
	public void dataDeleted(String[] a, String[] b, String[] c, String[] d, String[] e) { }
	public void dataImported() { }

	public void setFormFont(Font font)
	{
		// Only the row labels change font here; the patient values and request fields keep theirs.
		for (int i = 0; i < labels.size(); i++) ((JLabel)labels.elementAt(i)).setFont(font);
		studyPanel.setFormFont(font);
		docs.setFont(font);
		revalidate();
	}

	public void setTitleFont(Font font)
	{
		patientPanel.setTitleFont(font);
		requestPanel.setTitleFont(font);
		studyPanel.setTitleFont(font);
		revalidate();
	}

	public void updateUILocale()
	{
		for (int i = 0; i < labels.size(); i++) {
			JLabel l = (JLabel)labels.elementAt(i);
			// Each label is translated again from its stored key, so a language change applies
			// without rebuilding the form.
			l.setText(NCaseUI.getTranslation((String)l.getClientProperty("key")));
		}
		studyPanel.updateUILocale();
	}

	public Dimension getPreferredSize()
	{
		Dimension p = patientPanel.getPreferredSize();
		Dimension r = requestPanel.getPreferredSize();
		Dimension s = studyPanel.getPreferredSize();
		// Patient and request boxes sit side by side with the exams and buttons stacked below;
		// e.g. boxes 300x150 and 350x180, exams 600x200 and buttons 35 high give 650x415.
		return new Dimension(Math.max(s.width, p.width + r.width),
			Math.max(p.height, r.height) + s.height + buttons.getPreferredSize().height);
	}

	/** patient and request side by side, the exams below, the buttons at the foot */
	public void doLayout()
	{
		Dimension d = getSize();
		Dimension p = patientPanel.getPreferredSize();
		Dimension r = requestPanel.getPreferredSize();
		int top = Math.max(p.height, r.height);
		// The patient box keeps its preferred width unless the request box would then not fit;
		// e.g. width 600, patient 300 and request 350 give the patient box 250.
		int left = Math.min(p.width, d.width - r.width);
		patientPanel.setBounds(0, 0, left, top);
		requestPanel.setBounds(left, 0, d.width - left, top);
		int bh = buttons.getPreferredSize().height;
		// The exam panel takes all the height left between the top boxes and the buttons.
		studyPanel.setBounds(0, top, d.width, d.height - top - bh);
		buttons.setBounds(0, d.height - bh, d.width, bh);
	}

	public void dispose()
	{
		orderListeners.removeAllElements();
		// A failure while disposing the study panel or the documents is ignored, so the rest of
		// the teardown still runs.
		try { studyPanel.dispose(); } catch (Exception e) { }
		try { docs.disposeDocs(); } catch (Exception e) { }
		labels.removeAllElements();
		chart = null;
		ris = null;
		removeAll();
	}

	/** a titled box of label and value rows */
	private static class Rows extends LabelledPanel
	{
		Rows(String title, java.awt.Color bg)
		{
			super(title);
			setBgColor(bg);
			setFont(NCaseUI.getFont("AddRequestTitle.Font", new Font("Arial", Font.BOLD, 14)));
		}

		private int labelWidth()
		{
			int w = 0;
			// Components at even indexes are the labels, as addRow adds them; the widest one sets
			// the label column for every row.
			for (int i = 0; i < getComponentCount(); i += 2) {
				w = Math.max(w, getComponent(i).getPreferredSize().width);
			}
			return w;
		}

		public Dimension getPreferredSize()
		{
			Insets ins = getInsets();
			int lw = labelWidth(), w = 0, h = 0;
			for (int i = 1; i < getComponentCount(); i += 2) {
				Dimension v = getComponent(i).getPreferredSize();
				w = Math.max(w, v.width);
				// Each row is as high as the taller of its label and value plus a 4 pixel gap;
				// e.g. labels 60 wide, values 120 wide and insets of 5 give a width of
				// 5+60+8+120+5+8 = 206.
				h += Math.max(v.height, getComponent(i - 1).getPreferredSize().height) + 4;
			}
			return new Dimension(ins.left + lw + 8 + w + ins.right + 8, ins.top + h + ins.bottom + 4);
		}

		public void doLayout()
		{
			Insets ins = getInsets();
			int lw = labelWidth();
			int y = ins.top + 2;
			// Values get their preferred width, cut to what is left after the label column and
			// margins, and never below zero.
			int w = getSize().width - ins.left - ins.right - lw - 12;
			for (int i = 1; i < getComponentCount(); i += 2) {
				Component label = getComponent(i - 1), value = getComponent(i);
				Dimension v = value.getPreferredSize();
				int h = Math.max(v.height, label.getPreferredSize().height);
				label.setBounds(ins.left + 4, y, lw, h);
				value.setBounds(ins.left + lw + 8, y, Math.min(v.width, Math.max(0, w)), h);
				y += h + 4;
			}
		}
	}
}
