package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ncase.swing.LabelledPanel;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * The report transcription form shown over a report worklist: the clinical history,
 * observations, impressions and addendum of one study, with who reported, transcribed and added
 * to it. Its buttons send "reportstatus=INTERIM|APPROVED|CPD|VERIFIED" to the report done
 * listeners; in amend mode only the addendum is open and its button sends
 * "reportstatus=AMMENDED"; in review mode nothing is open and Done sends "ReportReviewed".
 */
public class ReportTranscriptionForm extends JPanel implements ActionListener
{
	private static final Color BG = new Color(232, 233, 254);

	private Hdr details;
	private Vector doneListeners = new Vector();
	/** focus key (HIST, OBS, ...) to component */
	private Hashtable keyed = new Hashtable();
	private JLabel title;
	private JTextArea history, observations, impressions, addendum;
	private JTextField reportedBy, transcribedBy, addendumBy;
	private LabelledPanel addendumArea;
	private JPanel buttons;
	private Vector areas = new Vector();

	/**
	 * @param study the study's worklist details, with those of its last report if it has one
	 */
	public ReportTranscriptionForm(Hdr study)
	{
		details = new Hdr();
		details.copy(study);
		setLayout(null);
		setBackground(BG);

		// The title line is the formatted name followed by the other study details, separated by
		// two spaces.
		title = new JLabel(DicomName.getFormattedName(details.getString("[0x0010][0x0010]", ""))
			+ "  " + details.getString("[0x0010][0x0020]", "")
			+ "  " + details.getString("[0x0008][0x1030]", "")
			+ "  " + NCaseUI.getFormattedDate(details.getString("[0x0008][0x0020]", ""), null));
		title.setFont(NCaseUI.getFont("ReportForm.Font", new Font("Arial", Font.BOLD, 16)));
		add(title);

		reportedBy = makeField("RB", "[0x0008][0x1060]", "");
		// The current user is the transcriber unless the study already names one.
		transcribedBy = makeField("TB", "[0x4008][0x010a]", NCaseUI.getUser());
		addendumBy = makeField("AB", "[0x300e][0x0008]", "");
		JPanel names = new JPanel(new FlowLayout(FlowLayout.LEFT));
		names.setOpaque(false);
		names.add(new JLabel(NCaseUI.getTranslation("Reported By")));
		names.add(reportedBy);
		names.add(new JLabel(NCaseUI.getTranslation("Transcribed By")));
		names.add(transcribedBy);
		names.add(new JLabel(NCaseUI.getTranslation("Addendum By")));
		names.add(addendumBy);
		add(names);

		// the request's history and comments until a report gives its own
		history = makeArea("HIST", "Clinical History", details.getString("[0x0040][0x1002]",
			details.getString("[0x0032][0x4000]", "")));
		observations = makeArea("OBS", "Observations", details.getString("[0x4008][0x4000]", ""));
		impressions = makeArea("IMP", "Impressions", details.getString("[0x4008][0x0300]",
			details.getString("[0x0020][0x4000]", "")));
		addendum = makeArea("ADD", "Addendum", details.getString("[0x4000][0x4000]", ""));
		// This relies on the addendum being the last area made.
		addendumArea = (LabelledPanel)areas.lastElement();
		// The addendum box shows only when there is one, until amend mode opens it.
		addendumArea.setVisible(addendum.getText().length() > 0);

		buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		makeButton("INT", "Interim", "reportstatus=INTERIM");
		makeButton("APP", "Approve", "reportstatus=APPROVED");
		makeButton("CPD", "Training", "reportstatus=CPD");
		makeButton("VER", "Verify", "reportstatus=VERIFIED");
		// Hidden until amend or review mode shows them.
		makeButton("AMM", "Add Addendum", "reportstatus=AMMENDED").setVisible(false);
		makeButton("DONE", "Done", "ReportReviewed").setVisible(false);
		add(buttons);
		// Must come after makeButton, since setEditable looks the status buttons up in keyed.
		setEditable(true, false);
	}

	private JTextField makeField(String key, String tag, String def)
	{
		JTextField f = new JTextField(details.getString(tag, def), 16);
		keyed.put(key, f);
		return f;
	}

	private JTextArea makeArea(String key, String name, String text)
	{
		JTextArea a = new JTextArea(text);
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		LabelledPanel area = new LabelledPanel(name) {
			public void doLayout() {
				Insets i = getInsets();
				Dimension d = getSize();
				getComponent(0).setBounds(i.left, i.top, d.width - i.left - i.right,
					d.height - i.top - i.bottom);
			}
		};
		area.setBgColor(Color.white);
		area.add(new JScrollPane(a));
		areas.addElement(area);
		add(area);
		keyed.put(key, a);
		return a;
	}

	private JButton makeButton(String key, String text, String command)
	{
		JButton b = new JButton(NCaseUI.getTranslation(text));
		b.setActionCommand(command);
		b.addActionListener(this);
		buttons.add(b);
		keyed.put(key, b);
		return b;
	}

	/** opens the report, or only the addendum */
	private void setEditable(boolean report, boolean addenda)
	{
		history.setEditable(report);
		observations.setEditable(report);
		impressions.setEditable(report);
		reportedBy.setEditable(report);
		transcribedBy.setEditable(report);
		addendum.setEditable(addenda);
		addendumBy.setEditable(addenda);
		// The status buttons show only while the report is open.
		String[] status = { "INT", "APP", "CPD", "VER" };
		for (int i = 0; i < status.length; i++) {
			((Component)keyed.get(status[i])).setVisible(report);
		}
	}

	public void addReportDoneListener(ActionListener l)
	{
		doneListeners.addElement(l);
	}

	/** the worklist's hot keys work from every box of the form */
	public void addHotKeyListener(KeyListener l)
	{
		for (java.util.Enumeration e = keyed.elements(); e.hasMoreElements();) {
			((Component)e.nextElement()).addKeyListener(l);
		}
	}

	/**
	 * Moves the focus to a box or button: OBS, HIST, IMP, ADD, RB, TB, AB, INT, APP, CPD, VER.
	 */
	public void requestFocus(String key)
	{
		Component c = (Component)keyed.get(key);
		// Hidden components, such as the status buttons in amend mode, do not take the focus.
		if (c != null && c.isShowing()) c.requestFocus();
	}

	/** only the addendum and who adds it are open */
	public void setAmmendMode(boolean on)
	{
		// Amend mode closes the report and opens the addendum. Leaving it reopens the report.
		setEditable(!on, on);
		addendumArea.setVisible(on || addendum.getText().length() > 0);
		((Component)keyed.get("AMM")).setVisible(on);
		// The current user is filled in only when no one is named yet.
		if (on && addendumBy.getText().length() == 0) addendumBy.setText(NCaseUI.getUser());
		revalidate();
	}

	/** nothing is open; Done closes it */
	public void setReviewMode(boolean on)
	{
		// Review closes both. Leaving it reopens the report but not the addendum.
		setEditable(!on, false);
		((Component)keyed.get("DONE")).setVisible(on);
		revalidate();
	}

	/**
	 * @return the study's details with the report: reporter (0008,1060), transcriber (4008,010A),
	 * history (0040,1002), observations (4008,4000), impressions (4008,0300), the report's date
	 * and time, and an addendum (4000,4000) with its reviewer and review date only when there is
	 * one.
	 */
	public Hdr getReport()
	{
		Hdr report = new Hdr();
		// The details are copied first so the report keeps every study value the form does not
		// edit.
		report.copy(details);
		Date now = new Date();
		report.put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(now));
		report.put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(now));
		report.put("[0x0008][0x1060]", reportedBy.getText().trim());
		report.put("[0x4008][0x010a]", transcribedBy.getText().trim());
		report.put("[0x0040][0x1002]", history.getText());
		report.put("[0x4008][0x4000]", observations.getText());
		report.put("[0x4008][0x0300]", impressions.getText());
		// Removed first so that a blanked addendum does not go out with the details' old one.
		report.remove("[0x4000][0x4000]");
		if (addendum.getText().trim().length() > 0) {
			report.put("[0x4000][0x4000]", addendum.getText());
			report.put("[0x300e][0x0008]", addendumBy.getText().trim());
			// The review date and time are stamped only while the addendum is open, that is, in
			// amend mode.
			if (addendum.isEditable()) {
				report.put("[0x300e][0x0004]", NCaseUI.getNormalizedDate(now));
				report.put("[0x300e][0x0005]", NCaseUI.getNormalizedTime(now));
			}
		}
		return report;
	}

	/** @return the study's details as the form was given them */
	public Hdr getStudyDetails()
	{
		// This is the copy made in the constructor. getReport builds a new Hdr and leaves it
		// unchanged.
		return details;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Listeners see this form as the source, with the button's command.
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand());
		// Copied so a listener may remove itself while being told.
		Vector v = (Vector)doneListeners.clone();
		for (int i = 0; i < v.size(); i++) {
			((ActionListener)v.elementAt(i)).actionPerformed(ae);
		}
	}

	/**
	 * The title and names run across the top, the buttons along the bottom; the boxes share the
	 * height between.
	 */
	public void doLayout()
	{
		Dimension d = getSize();
		// The names panel is the second component added, after the title.
		Component names = getComponent(1);
		int y = 4;
		Dimension ts = title.getPreferredSize();
		title.setBounds(8, y, d.width - 16, ts.height);
		y += ts.height + 4;
		int nh = names.getPreferredSize().height;
		names.setBounds(4, y, d.width - 8, nh);
		y += nh;
		int bh = buttons.getPreferredSize().height;
		Vector shown = new Vector();
		for (int i = 0; i < areas.size(); i++) {
			if (((Component)areas.elementAt(i)).isVisible()) shown.addElement(areas.elementAt(i));
		}
		// The visible boxes share the height equally. A form 600 high, with 60 above and buttons
		// 30 high, gives (600 - 60 - 30 - 4) / 3 = 168 for each of three boxes.
		int h = (d.height - y - bh - 4) / Math.max(1, shown.size());
		for (int i = 0; i < shown.size(); i++) {
			((Component)shown.elementAt(i)).setBounds(4, y, d.width - 8, h);
			y += h;
		}
		buttons.setBounds(4, d.height - bh - 4, d.width - 8, bh);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(640, 600);
	}

	public void dispose()
	{
		doneListeners.removeAllElements();
		keyed.clear();
		areas.removeAllElements();
		removeAll();
	}
}
