/*
 * A modal dialog lets the user pick one CSV file and import its rows into the exam table on a
 * background thread. The first button opens a file chooser and enables the import button. Pressing
 * import deletes a cache file, disables both buttons and starts an ImportThread. That thread turns
 * each usable line into an INSERT statement and runs it, then tells every registered ExamListener
 * to refresh its table and disposes the dialog. The CSVListener callbacks show and hide a label
 * and progress bar and update them with the percentage read.
 */
package ncase.forms.exam;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.util.NCaseUI;
import ncase.util.csv.CSVListener;
import ncase.util.csv.CSVReader;
import ncase.util.csv.CSVTokenizer;
import ncase.util.csv.FileExtFilter;

/**
 * This is the form for selecting and importing exam data
 * from a PRAC CSV file into the Exam Database.
 * 
 */

public class ExamImportDialog extends JDialog implements
	ActionListener, CSVListener, WindowListener {
    private static final long serialVersionUID = 20071213203305L;
    /**
     * Stays null until the first addExamListener call, so every method that reads it checks for
     * null first.
     */
    private ArrayList listeners = null;
    private Dimension screen = null;
    private Dimension dim = null;
    /**
     * Remembers the folder of the last chosen file, so the chooser reopens there on the next
     * click.
     */
    private File currentDir = null;
    private String examFileStr = null;
    private JButton examBut = new JButton("Exam CSV File");
    private JButton importBut = new JButton("Import into Database");
    private JLabel importLabel = new JLabel();
    private JProgressBar importBar = new JProgressBar();
    private JFileChooser chooser = null;
    private JPanel panel = null;
    private CSVReader csv = null;

    public ExamImportDialog(Frame f) {
	super(f, NCaseUI.getTranslation("Exam Import"), true);
	makeDialog();
    }

    public ExamImportDialog(JDialog f) {
	super(f, NCaseUI.getTranslation("Exam Import"), true);
	makeDialog();
    }

    private void makeDialog() {
	csv = new CSVReader();
	csv.addCSVListener(this);
	screen = Toolkit.getDefaultToolkit().getScreenSize();
	dim = new Dimension(340, 125);
	panel = new JPanel();
	panel.setSize(dim);
	panel.setPreferredSize(dim);
	panel.setMaximumSize(dim);
	panel.setMinimumSize(dim);
	// With no layout manager, each component below is placed only by its own setSize and
	// setLocation.
	panel.setLayout(null);

	chooser = new JFileChooser();
	chooser.setMultiSelectionEnabled(false);
	chooser.addChoosableFileFilter(new FileExtFilter("csv"));

	examBut.setSize(310, 25);
	examBut.setLocation(10, 10);
	examBut.addActionListener(this);
	panel.add(examBut, 0);

	importBut.setSize(310, 25);
	importBut.setLocation(10, 40);
	importBut.addActionListener(this);
	importBut.setEnabled(false);
	panel.add(importBut, 1);

	importLabel.setSize(310, 25);
	importLabel.setLocation(10, 65);
	importLabel.setVisible(false);
	importLabel.setHorizontalAlignment(JLabel.CENTER);
	panel.add(importLabel, 2);

	importBar.setSize(310, 25);
	importBar.setLocation(10, 90);
	importBar.setVisible(false);
	panel.add(importBar, 3);

	addWindowListener(this);
	getContentPane().add(panel);
	pack();
	setResizable(false);
	// Centres the dialog by its fixed 340x125 size; on a 1920x1080 screen this gives (1580/2,
	// 955/2) = (790, 477) after integer division.
	setLocation(((screen.width - dim.width) / 2),
		((screen.height - dim.height) / 2));
    }

    /**
     * Runs the import on its own thread so the modal dialog's event thread is not blocked while
     * rows are inserted.
     */
    private void importData(String dataFile) {
	ImportThread thread = new ImportThread(this);
	thread.examDir = dataFile;
	thread.start();
    }

    private void disposeDialog() {
	if (listeners != null) {
	    for (int count = 0; count < listeners.size(); count++) {
		removeExamListener((ExamListener) listeners.get(count));
	    }
	}
	dispose();
    }

    private void fireExamUpdateEvent() {
	if (listeners != null) {
	    for (int count = 0; count < listeners.size(); count++) {
		((ExamListener) listeners.get(count)).updateExamTable();
	    }
	}
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	if (src.equals(examBut)) {
	    chooser.setDialogTitle("Open PRAC CSV file");
	    if (currentDir != null) {
		chooser.setCurrentDirectory(currentDir);
	    }
	    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		File selected = chooser.getSelectedFile();
		// An approved choice stores the full path for the import and shows the file name on the
		// button; a cancelled chooser leaves everything unchanged.
		currentDir = selected.getParentFile();
		examFileStr = selected.getAbsolutePath();
		examBut.setText(selected.getName());
		importBut.setEnabled(true);
	    }
	} else if (src.equals(importBut)) {
	    // The cache file is deleted before each import starts, whether or not the import later
	    // succeeds.
	    File file = new File(NCaseUI.getUserRoot() + "orderStudy.cache");
	    if (file.exists()) {
		file.delete();
	    }
	    // Both buttons stay disabled from here on because the thread disposes the dialog when it
	    // ends, so only one import runs per dialog.
	    examBut.setEnabled(false);
	    importBut.setEnabled(false);
	    importData(examFileStr);
	}
    }

    @Override
    public void fileSizeValue(long num) {
	importLabel.setText("");
	// The file size becomes the bar's maximum, so readFile's line value is measured against it.
	importBar.setMaximum((int) num);
	importBar.setValue(0);
	importBar.setToolTipText("");
	importLabel.setVisible(true);
	importBar.setVisible(true);
	panel.setSize(340, 175);
    }

    @Override
    public void finishFile() {
	panel.setSize(340, 125);
	importLabel.setVisible(false);
	importBar.setVisible(false);
    }

    @Override
    public void readFile(String filename, int line) {
	String text = ((long) line * 100 / importBar.getMaximum()) + "%";
	importLabel.setText(filename + ": currently " + text);
	importBar.setValue(line);
	importBar.setToolTipText(text);
    }

    @Override
    public void windowActivated(WindowEvent arg0) {
    }

    @Override
    public void windowClosed(WindowEvent arg0) {
    }

    @Override
    public void windowClosing(WindowEvent arg0) {
	disposeDialog();
    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {
    }

    @Override
    public void windowDeiconified(WindowEvent arg0) {
    }

    @Override
    public void windowIconified(WindowEvent arg0) {
    }

    @Override
    public void windowOpened(WindowEvent arg0) {
    }

    /**
     * ArrayList.add always returns true and allows duplicates, so a listener added twice is
     * notified twice.
     */
    public boolean addExamListener(ExamListener e) {
	if (listeners == null) {
	    listeners = new ArrayList();
	}
	return listeners.add(e);
    }

    /**
     * Returns false when no listener was ever added; otherwise only the first matching entry is
     * removed.
     */
    public boolean removeExamListener(ExamListener e) {
	if (listeners == null) {
	    return false;
	}
	return listeners.remove(e);
    }

    /**
     * A static nested class, so the dialog it updates is held only through the explicit dialog
     * field.
     */
    private static class ImportThread extends Thread {
	private String examDir = null;
	private ExamImportDialog dialog = null;

	private ImportThread(ExamImportDialog dia) {
	    dialog = dia;
	}

	@Override
	public void run() {
	    // The file is opened before the connection check, so a null connection, reported through
	    // the outer catch, still reaches the close call further down; a parse or SQL failure
	    // inside the outer try also falls through to cleanup, listener notification and dialog
	    // disposal.
	    RandomAccessFile file = CSVReader.openCSV(examDir);
	    RisListModel risList = null;
	    String sql;
	    String line;
	    String priorityStored;
	    String[] tokens;
	    int numTokens;
	    CSVTokenizer tk;
	    try {
		risList = QueryFactory.getRisConnection();
		if (risList == null) {
		    throw new IllegalStateException("No database connection");
		}
		// The loop ends when loadCSV returns null.
		while ((line = CSVReader.loadCSV(file, "Import Exam data")) != null) {
		    tk = new CSVTokenizer(line);
		    numTokens = tk.countTokens() + 1;
		    // A line whose count falls below 14 is skipped, so the highest index read below, 11,
		    // is present in every row that is kept.
		    if (numTokens < 14) {
			continue;
		    }
		    tokens = new String[numTokens];
		    for (int i = 0; i < numTokens; i++) {
			tokens[i] = tk.nextToken();
		    }
		    // Rows with an empty third field are skipped and produce no insert.
		    if (tokens[2].length() == 0) {
			continue;
		    }
		    // Every row gets the same priority, written into the statement as an unquoted number.
		    priorityStored = "1200";
		    sql = "INSERT INTO ExamTable VALUES(";
		    // Values go in this order: field 2, field 5, the modality mapped from field 10, field
		    // 11, field 0, an empty string, then the priority.
		    sql = sql + "'" + escapeSql(tokens[2]) + "',";
		    sql = sql + "'" + escapeSql(tokens[5]) + "',";
		    sql = sql + "'" + escapeSql(shortCodeToModality(tokens[10])) + "',";
		    sql = sql + "'" + escapeSql(tokens[11]) + "',";
		    sql = sql + "'" + escapeSql(tokens[0]) + "',";
		    sql = sql + "'" + "" + "',";
		    sql = sql + priorityStored + ")";
		    try {
			risList.doEncapsulatedUpdate(sql, true);
		    } catch (Exception edd) {
			System.out.print("Exam add Failed(");
			for (int i = 0; i < tokens.length; i++) {
			    if (i > 0) {
				System.out.print(",");
			    }
			    System.out.print(tokens[i]);
			}
			System.out.println("):" + edd);
		    }
		}
		// The channel is closed only when the loop finishes without an exception reaching the
		// outer catch.
		risList.closeEncapsulationChannel();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    try {
		risList.dispose();
	    } catch (Exception e) {
		;
	    }
	    CSVReader.closeCSV(file);
	    NCaseUI.gc();
	    // Listeners are notified and the dialog disposed even after a failed import, so the dialog
	    // always closes once the thread ends.
	    dialog.fireExamUpdateEvent();
	    dialog.disposeDialog();
	}

	/**
	 * Doubles single quotes so a value can be placed inside an SQL
	 * string literal.
	 */
	private static String escapeSql(String value) {
	    // A null value comes back as null, which string concatenation in run turns into the text
	    // null inside the quotes.
	    if (value == null) {
		return null;
	    }
	    return value.replace("'", "''");
	}

	private String shortCodeToModality(String orthoType) {
	    String modality = "UN";
	    // A null or blank code maps to "UN".
	    if ((orthoType == null) || (orthoType.trim().length() < 1)) {
		return modality;
	    } else if (orthoType.equals("C")) {
		modality = "CT";
	    } else if (orthoType.equals("E")) {
		modality = "EN";
	    } else if (orthoType.equals("F")) {
		modality = "XF";
	    } else if (orthoType.equals("I")) {
		modality = "XA";
	    } else if (orthoType.equals("M")) {
		modality = "MR";
	    } else if (orthoType.equals("N")) {
		modality = "NM";
	    } else if (orthoType.equals("U")) {
		modality = "US";
	    } else if (orthoType.equals("X")) {
		modality = "CR";
	    } else if (orthoType.equals("Y")) {
		modality = "OT";
	    } else if (orthoType.equals("Z")) {
		modality = "SC";
	    } else {
		// Codes not listed pass through unchanged, so "Q" stays "Q"; because only the blank check
		// trims, " C" also passes through as " C" instead of becoming "CT".
		modality = orthoType;
	    }
	    return modality;
	}
    }
}
