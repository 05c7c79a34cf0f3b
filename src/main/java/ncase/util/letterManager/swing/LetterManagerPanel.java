package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.letterManager.LetterFile;
import ncase.util.letterManager.LetterManager;

/**
 * The letter screen: the letters kept for dispatch, filtered by dispatch method, date, category
 * and status, with the selected letter shown; a letter can be sent again or marked as sent. The
 * letters are listed by the RIS and read from the PACS.
 */
public class LetterManagerPanel extends JPanel implements ActionListener, ListSelectionListener, LocaleListener
{
	/** The columns of the letter list, by their names in the RIS letter query. */
	private static final String[] COLUMNS = {"Patient Name", "Patient ID", "Series Date", "Series Description", "Body Part", "Series Status"};
	/** The stored dispatch type of each method, in the order of the dispatch chooser's boxes. */
	private static final String[] TYPES = {"LETTER", "EMAIL", "SMS", "FAX"};

	/** The dispatch of the letters, started with the first letter screen. */
	private static LetterManager manager;

	private String filter;
	/**
	 * Holds the raw result row behind each table row, in the same order, so a selected table index
	 * picks its letter; it must be filled and cleared together with dtmLetters.
	 */
	private Vector rows = new Vector();
	private QueryListModel letters;

	protected LetterFilterPanel lfpFilter;
	protected JTable tblLetters;
	protected DefaultTableModel dtmLetters;
	protected JScrollPane scpLetters;
	protected LabelledLetterRenderer llrLetter;
	protected JButton btnSearch, btnResend, btnSent, btnPrint;

	/**
	 * @param size the size of the screen
	 * @param filter the patient ID the letters are listed for, "*" for all patients
	 */
	public LetterManagerPanel(Dimension size, String filter)
	{
		this.filter = filter;
		setLayout(null);
		setBackground(new Color(202, 202, 254));
		setPreferredSize(size);
		// One dispatch serves every letter screen; later screens reuse the first one's.
		if (manager == null)
			manager = new LetterManager();

		lfpFilter = new LetterFilterPanel();
		add(lfpFilter);
		dtmLetters = new DefaultTableModel(0, COLUMNS.length) {
			public boolean isCellEditable(int row, int column) { return false; }
		};
		tblLetters = new JTable(dtmLetters);
		// With single selection, getSelectedRow names the one letter that Resend, Mark as Sent and
		// Print act on.
		tblLetters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblLetters.getSelectionModel().addListSelectionListener(this);
		scpLetters = new JScrollPane(tblLetters);
		add(scpLetters);
		llrLetter = new LabelledLetterRenderer();
		add(llrLetter);
		btnSearch = addButton("Search");
		btnResend = addButton("Resend");
		btnSent = addButton("Mark as Sent");
		btnPrint = addButton("Print");
		updateUILocale();
		search();
	}

	private JButton addButton(String text)
	{
		JButton b = new JButton(NCaseUI.getTranslation(text));
		// Keeps the untranslated text so updateUILocale can translate it again after a change of
		// language.
		b.putClientProperty("text", text);
		b.addActionListener(this);
		add(b);
		return b;
	}

	public void updateUILocale()
	{
		for (int i = 0; i < COLUMNS.length; i++)
			tblLetters.getColumnModel().getColumn(i).setHeaderValue(NCaseUI.getTranslation(COLUMNS[i]));
		JButton[] b = {btnSearch, btnResend, btnSent, btnPrint};
		for (int i = 0; i < b.length; i++)
			b[i].setText(NCaseUI.getTranslation((String)b[i].getClientProperty("text")));
		lfpFilter.updateUILocale();
	}

	/** Lists the letters that pass the filters. */
	public void search()
	{
		DispatchChooserPanel d = lfpFilter.ldcpFields.disChoo;
		javax.swing.JCheckBox[] boxes = {d.chkPost, d.chkEmail, d.chkSMS, d.chkFax};
		// The checked methods joined by "|", e.g. post and SMS give "LETTER|SMS"; nothing checked
		// gives "".
		String types = "";
		for (int i = 0; i < boxes.length; i++)
			if (boxes[i].isSelected())
				types += (types.length() > 0 ? "|" : "") + TYPES[i];
		String category = lfpFilter.lcfpFields.cfpPanel.getSelectedContext();
		// The list, the table and the shown letter are emptied before the query, so a failed query
		// leaves an empty screen showing "No letter".
		rows.removeAllElements();
		dtmLetters.setRowCount(0);
		llrLetter.letterRenderer.refreshImage(new RefreshEvent(null, 0, null, null));
		try
		{
			letters = QueryFactory.getRisConnection().getLetterQuery();
			letters.setParameter("[0x0010][0x0020]", filter);
			letters.setParameter("[0x0018][0x0015]", types);
			letters.setParameter("[0x0100][0x0410]", lfpFilter.lsfpFields.sfpPanel.getStatuses());
			letters.setParameter("[0x0008][0x0021]", lfpFilter.datePanel.getParameter());
			letters.doQuery();
		}
		catch (Exception e)
		{
			NCaseUI.trace("LetterManagerPanel", "letters not listed:" + e, 2);
			return;
		}
		for (int i = 0; i < letters.size(); i++)
		{
			String row = (String)letters.elementAt(i);
			// The category is matched here against the Series Description, not by the query; an
			// empty category keeps every row.
			if (category.length() > 0 && !category.equals(field(row, "Series Description")))
				continue;
			rows.addElement(row);
			Object[] values = new Object[COLUMNS.length];
			for (int c = 0; c < COLUMNS.length; c++)
				values[c] = field(row, COLUMNS[c]);
			dtmLetters.addRow(values);
		}
	}

	private String field(String row, String name)
	{
		// Values are trimmed, so padded fields still match the category.
		return letters.getFields().getFieldValue(row, name).trim();
	}

	/** Reads the pages of the selected letter from the PACS, as the dispatch does, and shows them. */
	private void showLetter(String row)
	{
		DicomStudyRootList pacs = QueryFactory.getPacsConnection();
		pacs.setProxy(true);
		DataFile[] files = pacs.fetchFiles(field(row, "Study UID"), field(row, "Series UID"), null, null, null, -1);
		pacs.dispose();
		Vector pages = new Vector();
		// No files, or a file without images, gives an empty page array, which the renderer shows
		// as "No letter".
		for (int i = 0; files != null && i < files.length; i++)
		{
			Image[] images = new LetterFile((DicomFile)files[i]).getAllImages();
			for (int j = 0; images != null && j < images.length; j++)
				pages.addElement(images[j]);
		}
		// Every page must be a BufferedImage, or toArray throws ArrayStoreException.
		llrLetter.letterRenderer.refreshImage(new RefreshEvent((BufferedImage[])pages.toArray(new BufferedImage[pages.size()]), 0, null, null));
		llrLetter.revalidate();
	}

	/** Gives the selected letter a new status: "W" sends it again, "A" marks it as sent. */
	private void setStatus(String row, String status)
	{
		try
		{
			LetterManager.updateStatus(field(row, "Study UID"), field(row, "Series UID"), status);
		}
		catch (Exception e)
		{
			NCaseUI.trace("LetterManagerPanel", "status not changed:" + e, 2);
		}
		// Lists again even when the update failed, so the table shows the stored status; this also
		// clears the selection and the shown letter.
		search();
	}

	public void valueChanged(ListSelectionEvent e)
	{
		int sel = tblLetters.getSelectedRow();
		// Clearing the table fires with no row selected (-1), and adjusting events come before the
		// final one, so both are skipped.
		if (!e.getValueIsAdjusting() && sel >= 0)
			showLetter((String)rows.elementAt(sel));
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		int sel = tblLetters.getSelectedRow();
		// Search works without a selection; the other buttons do nothing until a letter is
		// selected.
		if (src == btnSearch)
			search();
		else if (sel < 0)
			return;
		else if (src == btnResend)
			setStatus((String)rows.elementAt(sel), "W");
		else if (src == btnSent)
			setStatus((String)rows.elementAt(sel), "A");
		else if (src == btnPrint)
			llrLetter.print();
	}

	/** The filters on the left, the letters above the selected letter on the right, the buttons below. */
	public void doLayout()
	{
		Dimension d = getSize();
		// With a height of 700: h = 665, the list gets 221 and the letter 444; the filter column
		// is never narrower than 250.
		int left = Math.max(lfpFilter.getPreferredSize().width, 250), bottom = 35, h = d.height - bottom;
		lfpFilter.setBounds(0, 0, left, h);
		lfpFilter.doLayout();
		scpLetters.setBounds(left, 0, d.width - left, h / 3);
		llrLetter.setBounds(left, h / 3, d.width - left, h - h / 3);
		JButton[] b = {btnSearch, btnResend, btnSent, btnPrint};
		int x = left;
		for (int i = 0; i < b.length; i++)
		{
			int w = b[i].getPreferredSize().width;
			// The buttons are 25 high, 5 below the list, and placed left to right 5 apart.
			b[i].setBounds(x, h + 5, w, bottom - 10);
			x += w + 5;
		}
	}
}
