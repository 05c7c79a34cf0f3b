/*
 * Builds the reporting form in its constructor from titled GridBag sections, fills it from a
 * study's DataFile vector in setDataSet, and gathers its fields into a ReportingObj in
 * getReportingObj. The Print, Save and Cancel buttons all go through actionPerformed, which builds
 * that object and passes its structured report to each registered ReportingListener with flags for
 * rendering and saving. examList, editing and the study fields are written by setDataSet and read
 * by getReportingObj.
 */
package com.lib.reporting;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ncase.util.DataFile;
import ncase.util.NCaseUI;

/**
 * The form half of the reporting screen: patient, examinations, referrer, the report
 * text, the actions advised, CPD and final. Its buttons fill a ReportingObj and hand
 * its structured report to the ReportingListeners: "Print" with an RTF rendering,
 * "Save" without, "Cancel" neither rendered nor saved.<BR>
 * 
 * While a rendered report is open, the glass panel of Reporting covers this form and
 * passes its mouse events here, where they are ignored.
 */
public class ReportingPanel extends JComponent implements MouseListener, ActionListener {

	private static final long serialVersionUID = 20070717105011L;

	/**
	 * Labels of the action check boxes. Their order is the order of the five booleans passed to
	 * setAction, and the last one pairs with the free-text field other.
	 */
	private static final String[] ACTIONS = { "No further action", "Follow-up imaging advised",
			"Clinical correlation advised", "Refer to specialist", "Other:" };

	/**
	 * ReportingListeners in the order they were added; addReportingListener keeps out nulls and
	 * duplicates.
	 */
	private Vector listeners = new Vector();

	/**
	 * The modality SR file from the last setDataSet, or null if there was none; it is handed to
	 * ReportingObj.setEditing.
	 */
	private DataFile editing;
	/**
	 * Study details read from the first file of the data set and copied unchanged into the
	 * ReportingObj.
	 */
	private String accession, studyUID, studyID, studyDate, studyTime, studyDes;

	private JTextField pID = new JTextField(12), pName = new JTextField(20),
			pDOB = new JTextField(10), pSex = new JTextField(2), pNHS = new JTextField(12);
	private JTextArea exams = new JTextArea(2, 30);
	/**
	 * Distinct examinations as String[3] {accession, description, date}, in the order first seen.
	 */
	private ArrayList examList = new ArrayList();
	private JTextField rName = new JTextField(20), rAds = new JTextField(30),
			rTel = new JTextField(12);
	private JTextArea report = new JTextArea(12, 30);
	private JCheckBox[] actions = new JCheckBox[ACTIONS.length];
	private JTextField other = new JTextField(20);
	private JCheckBox cpd = new JCheckBox(NCaseUI.getTranslation("CPD"));
	private JCheckBox closed = new JCheckBox(NCaseUI.getTranslation("Final"));
	private JButton print = new JButton(NCaseUI.getTranslation("Print"));
	private JButton save = new JButton(NCaseUI.getTranslation("Save"));
	private JButton cancel = new JButton(NCaseUI.getTranslation("Cancel"));

	public ReportingPanel(Dimension d) {
		setLayout(new GridBagLayout());
		JLabel title = new JLabel(NCaseUI.getTranslation("Report"));
		title.setFont(DataBag.REP_FT_S16_B);
		add(title, at(0, 0));

		JPanel p = section("Patient");
		row(p, 0, "Patient ID", pID);
		row(p, 1, "Name", pName);
		row(p, 2, "Date of birth", pDOB);
		row(p, 3, "Sex", pSex);
		row(p, 4, "NHS number", pNHS);
		add(p, at(0, 1));

		exams.setEditable(false);
		p = section("Examinations");
		p.add(new JScrollPane(exams), fill(0, 0));
		add(p, at(0, 2));

		p = section("Referrer");
		row(p, 0, "Name", rName);
		row(p, 1, "Address", rAds);
		row(p, 2, "Tel", rTel);
		add(p, at(0, 3));

		report.setLineWrap(true);
		report.setWrapStyleWord(true);
		p = section("Report");
		p.add(new JScrollPane(report), fill(0, 0));
		GridBagConstraints c = at(0, 4);
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(p, c);

		p = section("Action");
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new JCheckBox(NCaseUI.getTranslation(ACTIONS[i]));
			p.add(actions[i], at(0, i));
		}
		// The other text field sits in column 1 on the row of the last check box, to the right of
		// "Other:".
		p.add(other, at(1, actions.length - 1));
		add(p, at(0, 5));

		JPanel bar = new JPanel();
		bar.add(cpd);
		bar.add(closed);
		bar.add(print);
		bar.add(save);
		bar.add(cancel);
		print.addActionListener(this);
		save.addActionListener(this);
		cancel.addActionListener(this);
		add(bar, at(0, 6));

		setPanelSize(d);
	}

	/**
	 * Base constraints: west anchor, horizontal fill, 2 px vertical and 4 px horizontal insets,
	 * and spare width only for column 0, which in the main component is the single column of
	 * sections.
	 */
	private static GridBagConstraints at(int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = x == 0 ? 1 : 0;
		c.insets = new Insets(2, 4, 2, 4);
		return c;
	}

	private static GridBagConstraints fill(int x, int y) {
		GridBagConstraints c = at(x, y);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		return c;
	}

	private static JPanel section(String name) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TitledBorder(NCaseUI.getTranslation(name)));
		return p;
	}

	/**
	 * Reverses the weights from at, so the label in column 0 keeps its own width and the field in
	 * column 1 takes the spare width.
	 */
	private static void row(JPanel p, int y, String label, JTextField field) {
		GridBagConstraints c = at(0, y);
		c.weightx = 0;
		p.add(new JLabel(NCaseUI.getTranslation(label)), c);
		c = at(1, y);
		c.weightx = 1;
		p.add(field, c);
	}

	public void setPanelSize(Dimension d) {
		setPreferredSize(d);
		setSize(d);
		revalidate();
	}

	/**
	 * The room the form needs, below which the scroll pane scrolls.
	 */
	public Dimension getMinimumSize() {
		// Returns the layout's preferred size, so the form never reports a minimum smaller than
		// all its sections laid out at full size.
		return getLayout().preferredLayoutSize(this);
	}

	/**
	 * Fills the form from the study's data: the first file gives the patient and study,
	 * each file an examination, and a structured report among them is the report edited.
	 */
	public void setDataSet(Vector ds) {
		// Clears the examination list, edited file, report text, referrer address and phone, the
		// other text and the action boxes before reading the new set.
		examList.clear();
		editing = null;
		report.setText("");
		rAds.setText("");
		rTel.setText("");
		other.setText("");
		for (int i = 0; i < actions.length; i++)
			actions[i].setSelected(false);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; ds != null && i < ds.size(); i++) {
			DataFile df = (DataFile) ds.elementAt(i);
			if (i == 0) {
				// Standard DICOM tags: (0010,0020) patient ID, (0010,0010) name, (0010,0030) birth
				// date, (0010,0040) sex and (0010,1000), shown as NHS number, then (0008,0090)
				// referring physician, (0008,0050) accession, and the study UID, ID, date, time
				// and description.
				pID.setText(df.getString("[0x0010][0x0020]", ""));
				pName.setText(df.getString("[0x0010][0x0010]", ""));
				pDOB.setText(df.getString("[0x0010][0x0030]", ""));
				pSex.setText(df.getString("[0x0010][0x0040]", ""));
				pNHS.setText(df.getString("[0x0010][0x1000]", ""));
				rName.setText(df.getString("[0x0008][0x0090]", ""));
				accession = df.getString("[0x0008][0x0050]", "");
				studyUID = df.getString("[0x0020][0x000d]");
				studyID = df.getString("[0x0020][0x0010]");
				studyDate = df.getString("[0x0008][0x0020]", "");
				studyTime = df.getString("[0x0008][0x0030]", "");
				studyDes = df.getString("[0x0008][0x1030]", "");
			}
			// A file with modality (0008,0060) SR becomes the edited report and its (0020,4000)
			// comments fill the report area. The continue keeps it out of the examination list,
			// and with several SR files the last one wins.
			if ("SR".equals(df.getString("[0x0008][0x0060]", ""))) {
				editing = df;
				report.setText(df.getString("[0x0020][0x4000]", ""));
				continue;
			}
			// The examination key is the accession, the study description with body part examined
			// (0018,0015) as the default, and the study date.
			String[] exam = { df.getString("[0x0008][0x0050]", ""),
					df.getString("[0x0008][0x1030]", df.getString("[0x0018][0x0015]", "")),
					df.getString("[0x0008][0x0020]", "") };
			boolean found = false;
			// Arrays.equals compares all three strings, so forty images of one study that share
			// accession, description and date add a single line.
			for (int j = 0; j < examList.size() && !found; j++)
				found = java.util.Arrays.equals((String[]) examList.get(j), exam);
			if (!found) {
				examList.add(exam);
				sb.append(exam[0]).append("  ").append(exam[1]).append("  ")
						.append(NCaseUI.getFormattedDate(exam[2], null)).append("\n");
			}
		}
		exams.setText(sb.toString());
	}

	/**
	 * @return the report the form holds
	 */
	public ReportingObj getReportingObj() {
		// The object comes from ReportingObj.getInstance and is filled from the current field
		// values on each call.
		ReportingObj obj = ReportingObj.getInstance();
		obj.setPatient(pID.getText(), pName.getText(), pDOB.getText(), pSex.getText(),
				pNHS.getText());
		for (int i = 0; i < examList.size(); i++) {
			String[] exam = (String[]) examList.get(i);
			obj.setExam(exam[0], exam[1], exam[2]);
		}
		obj.setAccession(accession);
		obj.setStudy(studyUID, studyDate, studyTime, studyID, studyDes);
		obj.setEditing(editing);
		obj.setReferrer(rName.getText(), rAds.getText(), rTel.getText());
		// The reporter name is the setting dicomuser[<user>].name, for example dicomuser[u1].name,
		// and defaults to the login name. It is used both as the report author and as the reporter
		// detail.
		String user = NCaseUI.getUser();
		String name = NCaseUI.getString("dicomuser[" + user + "].name", user);
		obj.setReport(NCaseUI.getNormalizedDate(new Date()), name, report.getText());
		obj.setReporterDetail(name, NCaseUI.getLocalInstitutionAddress(), null, null);
		obj.setAction(actions[0].isSelected(), actions[1].isSelected(), actions[2].isSelected(),
				actions[3].isSelected(), actions[4].isSelected(), other.getText());
		obj.setCPD(cpd.isSelected());
		obj.setFinal(closed.isSelected());
		return obj;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Print sets needRTF and needSave, Save sets only needSave, and Cancel sets neither. The
		// object is still built and sent for Cancel.
		boolean needRTF = src == print;
		boolean needSave = src != cancel;
		ReportingObj obj = getReportingObj();
		for (int i = 0; i < listeners.size(); i++)
			((ReportingListener) listeners.elementAt(i)).reportComplete(obj.getSR(), needRTF,
					needSave);
	}

	public boolean addReportingListener(ReportingListener l) {
		if (l == null || listeners.contains(l))
			return false;
		return listeners.add(l);
	}

	/**
	 * Removes by position in the order of registration; an index out of range returns false
	 * instead of throwing.
	 */
	public boolean removeReportingListener(int idx) {
		if (idx < 0 || idx >= listeners.size())
			return false;
		listeners.removeElementAt(idx);
		return true;
	}

	public boolean removeReportingListener(ReportingListener l) {
		return listeners.remove(l);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
