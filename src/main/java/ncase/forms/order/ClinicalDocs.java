/*
 * Swing panel that pairs a free-text notes area with two overlapping views of attached DICOM
 * documents: a SplashPage of scanned pages and a DocumentList of thumbnail labels. Both views sit
 * in one JLayeredPane with the same bounds, and showScanned and showDocs keep just one of them
 * visible. Each added document is tagged with a "doc-" reference in tag (0018,0015), which the
 * list pairs with the study ID to reject duplicates. Key presses and scans mark the panel as
 * edited and send "editeddocs" to the supplied listener, and getScannedDocs later merges the
 * listed and scanned documents for saving.
 */
package ncase.forms.order;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.swing.LabelledComponent;
import ncase.swing.SplashPage;
import ncase.swing.Tv;
import ncase.swing.TvObject;
import ncase.util.DataFile;
import ncase.util.DateUtil;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * The clinical history - a combined text entry field, and a scanned/attached document view
 *
 */
public class ClinicalDocs extends JPanel implements KeyListener, Runnable {
	/**
	 * Font comes from the "AddRequest.Font" UI setting, falling back to bold 14pt Arial.
	 */
	private Font NORMAL_FONT = NCaseUI.getFont("AddRequest.Font", new Font("Arial", Font.BOLD, 14));

	/**
	 * Holds the SplashPage on layer 20 and the document list scroll pane on layer 15, both laid
	 * out at identical bounds.
	 */
	private JLayeredPane jlp;

	private LabelledComponent historyPane;
	private JScrollPane historysp;
	private JTextArea historyArea;

	private SplashPage sp;
	private ButtonBarContainer toolbar;
	private HistoryControl controls;
	private JScrollPane docPane;
	private DocumentList dl;

	private ActionListener listener;

	/**
	 * Static, so the counter is shared by every instance and references stay distinct across
	 * panels.
	 */
	private static int localDocIndex = 0;

	private boolean edited = false;

	public ClinicalDocs(ActionListener l) {
		listener = l;

		toolbar = new ButtonBarContainer();
		controls = new HistoryControl(this, listener);
		toolbar.addButtonBar(controls, "ScanDoc", 0);
		add(toolbar);

		jlp = new JLayeredPane();

		sp = new SplashPage();
		// Starts hidden so the document list shows first, matching the "showdocs" button that
		// HistoryControl selects in its exclusive group.
		sp.setVisible(false);
		sp.getTv().showColorBar(false);
		sp.getTv().setAutoAnnotate(false);
		sp.getTv().setBackground(Color.black);
		sp.setDragMode(2, "Point");
		sp.addActionListener(l);
		jlp.add(sp);
		jlp.setLayer(sp, 20);

		historyArea = new JTextArea();
		historyArea.addKeyListener(this);
		historyArea.setFont(NORMAL_FONT);
		historyArea.setForeground(Color.black);
		historyArea.setBackground(Color.white);
		historyArea.setLineWrap(true);
		historyArea.setWrapStyleWord(true);

		historysp = new JScrollPane(historyArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		historysp.setBorder(BorderFactory.createLineBorder(OrderPanelDataBag.CR_BORDER));

		historyPane = new LabelledComponent("Notes", historysp);
		add(historyPane);

		dl = new DocumentList(this, listener);
		docPane = new JScrollPane(dl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jlp.add(docPane);
		jlp.setLayer(docPane, 15);

		add(jlp);
	}

	public void doLayout() {
		Dimension size = getSize();
		
		// toolbar
		Dimension tsize = toolbar.getPreferredSize();
		toolbar.setBounds(10, 2, size.width - 20, tsize.height);

		// Space below the toolbar is split one third notes and two thirds documents; for height
		// 600 and toolbar height 30, ajh = 562 and ajhnh = 187, so the document area is 375 high
		// at y = 34 and the notes start at y = 409.
		int ajh = size.height - (tsize.height + 8);
		int ajhnh = ajh / 3;
		// SplashPage
		jlp.setBounds(10, tsize.height + 4, size.width - 20, ajh - ajhnh);
		// Bounds are relative to the layered pane, hence the 0,0 origin.
		sp.setBounds(0, 0, size.width - 20, ajh - ajhnh);
		
		// Document list, same area as the SplashPage
		docPane.setBounds(sp.getBounds());
		
		// History
		historyPane.setBounds(10, (tsize.height + 4) + (ajh - ajhnh), size.width - 20, ajhnh);
	}

	/**
	 * Starts from listed documents whose study ID is in studyIDs, then appends SplashPage images
	 * not already present by equals. Returns null rather than an empty array when neither source
	 * has anything; a null studyIDs yields only the SplashPage images.
	 */
	public DicomFile[] getScannedDocs(Vector studyIDs) {
		// Listed documents belonging to the given studies
		Vector newer = dl.getMatchingDocs(studyIDs);

		// Local Images is a Vector of 'loose' DicomFiles
		Vector images = sp.getTv().getDataSet();
		if (images != null) {
			for (int f = 0; f < images.size(); f++) {
				if (!newer.contains(images.elementAt(f))) newer.addElement(images.elementAt(f));
			}
		}

		if (newer.size() < 1) return null; // No files
		DicomFile[] files = new DicomFile[newer.size()];
		for (int f = 0; f < files.length; f++) {
			files[f] = (DicomFile)newer.elementAt(f);
		}
		return files;
	}

	// Produces a unique string description
	private String getUniqueDocReference() {
		// The reference is "doc-", a hex timestamp, then the pre-incremented counter, so two calls
		// with the same timestamp still differ in their suffix.
		return new StringBuffer().append("doc-").append(DateUtil.getHexEncodedTimeStamp(true)).append(++localDocIndex).toString();
	}

	// Add a 'scanned' attribute to the document to be recognised later
	private void addDocReference(DicomFile doc) {
		// (0018,0015) is the DICOM Body Part Examined tag, reused here to hold the document
		// reference. An existing "doc-" value is kept so a re-added document still matches its
		// earlier entry in the duplicate check.
		String reference = doc.getString("[0x0018][0x0015]", "");
		if (reference.startsWith("doc-")) return;
		doc.put("[0x0018][0x0015]", getUniqueDocReference());
	}

	public void addScannedDoc(DicomFile doc, boolean preserve) {
		// The reference must be set before the list's duplicate check reads it.
		addDocReference(doc);
		// Add to SplashPage as separate page
		setEdited(true);
		showScanned();
		sp.addDataFile(doc);
		// Add to DocumentList as separate page
		dl.addDocument(doc);
	}

	/**
	 * Unlike addScannedDoc, this shows the list view only and does not mark the panel edited.
	 */
	public void addDoc(DicomFile doc) {
		addDocReference(doc);
		showDocs();
		dl.addDocument(doc);
		// The list uses a null layout inside a scroll pane, so its size must be set explicitly for
		// scrolling to cover the new label; off the event thread the resize is deferred to run().
		if (SwingUtilities.isEventDispatchThread()) {
			dl.setSize(dl.getPreferredSize());
		} else {
			SwingUtilities.invokeLater(this);
		}
	}

	// SwingUtilities.invokeLater
	public void run() {
		// Runs on the event thread after addDoc queues it with invokeLater.
		dl.setSize(dl.getPreferredSize());
	}

	public void setScanEnabled(boolean enable) {
		controls.setScanEnabled(enable);
	}

	public void setFont(Font newFont) {
		// The JPanel constructor can call setFont before historyArea is assigned, hence the null
		// check; the font goes only to the notes area.
		if (historyArea != null) {
			historyArea.setFont(newFont);
		}
	}

	public String getText() {
		return historyArea.getText();
	}

	public void setText(String newText) {
		historyArea.setText(newText);
	}

	public void disposeDocs() {
		// The list's clear also disposes each label's data file.
		sp.setDataSet(null, false);
		dl.clear();
	}

	// KeyListener interface
	public void keyPressed(KeyEvent e) {
		// Any key press, including navigation keys, marks the panel edited and fires another
		// "editeddocs" event.
		setEdited(true);
	}

	public void keyTyped(KeyEvent e) { }

	public void keyReleased(KeyEvent e) { }

	// Buttons
	public void showText() {
	}

	public void showScanned() {
		sp.setVisible(true);
		docPane.setVisible(false);
		controls.setExclusiveSelection("showscanned");
		// Button states depend on which view is visible, so they are rechecked after each switch.
		checkDeleteEnabled();
	}

	public void showDocs() {
		docPane.setVisible(true);
		sp.setVisible(false);
		controls.setExclusiveSelection("showdocs");
		checkDeleteEnabled();
	}

	public void rotateSelected() {
		// Rotates scanned images only
		if (!sp.isVisible()) return;
		// Turns the SplashPage selection by 90 degrees each call.
		sp.doRotate(90.0);
	}

	public void checkDeleteEnabled() {
		boolean selectedDoc = false;
		// Rotate is turned off first and turned back on only for a non-empty selection in the
		// scanned view.
		controls.setRotateEnabled(selectedDoc);
		if (sp.isVisible()) {
			// Scanned
			TvObject[] objs = sp.getSelection();
			selectedDoc = (objs != null && objs.length > 0);
			controls.setRotateEnabled(selectedDoc);
		} else if (docPane.isVisible()) {
			DicomFile selected = dl.getSelectedDoc();
			if (selected != null) {
				// In the list view, delete is allowed only when the selected document also appears
				// in the Vector held as the SplashPage's first page data; otherwise it stays
				// disabled.
				Object pageData = sp.getPageData(0);
				if (pageData instanceof Vector) {
					Vector v = (Vector)pageData;
					for (int f = 0; f < v.size(); f++) {
						if (selected.equals(v.elementAt(f))) {
							selectedDoc = true;
							break;
						}
					}
				}
			}
		}
		controls.setDeleteEnabled(selectedDoc);
	}

	/**
	 * Removes the selection from both the SplashPage and the list, then disposes the file, so it
	 * must not be used afterwards.
	 */
	public void deleteSelectedScannedDoc() {
		// Deletes from whichever view is showing
		if (sp.isVisible()) {
			// Scanned
			TvObject[] objs = sp.getSelection();
			if (objs == null) return;
			for (int f = 0; f < objs.length; f++) {
				// Selected objects that are not Tv views carry no data file and are skipped.
				if (!(objs[f] instanceof Tv)) continue;
				DataFile df = ((Tv)objs[f]).getDataFile();
				if (df != null) {
					sp.removeDataFile(df);
					dl.removeDoc((DicomFile)df);
					df.dispose();
					// Resizes the null-layout list so the scroll pane matches the shorter content.
					dl.setSize(dl.getPreferredSize());
				}
			}
		} else if (docPane.isVisible()) {
			DicomFile selected = dl.getSelectedDoc();
			if (selected != null) {
				sp.removeDataFile(selected);
				dl.removeDoc(selected);
				selected.dispose();
				dl.setSize(dl.getPreferredSize());
			}
		}
	}

	public void setEdited(boolean editStatus) {
		edited = editStatus;
		// The event fires only when setting true; clearing the flag is silent.
		if (listener != null && edited) listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "editeddocs"));
	}

	public boolean getEdited() {
		return edited;
	}

	/**
	 * Null-layout panel stacking DocumentLabel rows, newest first, with at most one selected.
	 */
	private static class DocumentList extends JPanel implements MouseListener {
		private ActionListener l;
		private final ClinicalDocs owner;

		public DocumentList(ClinicalDocs cd, ActionListener listener) {
			owner = cd;
			l = listener;
			setBackground(Color.white);
			setLayout(null);
		}

		public void addDocument(DicomFile doc) {
			// Prevent duplicates
			if (containsDocument(doc)) {
				doc.dispose();
				return;
			}
		
			DocumentLabel dl = new DocumentLabel(owner, l, doc);
			dl.addMouseListener(this);
			long docTime = DateUtil.convertDicomDateToSystemTime(doc.getString("[0x0008][0x0021]"), doc.getString("[0x0008][0x0031]"));
			// Newest first
			int f = 0;
			// Inserts before the first label that is not newer; with times 300, 200, 100, a new
			// time 250 stops at index 1, and an equal time goes ahead of the existing label.
			for (; f < getComponentCount(); f++) {
				long containedTime = ((DocumentLabel)getComponent(f)).getDateTime();
				if (docTime >= containedTime) break;
			}
			add(dl, f);
		}

		public void removeDoc(DicomFile doc) {
			// Removes only the first label whose document equals doc.
			for (int f = 0; f < getComponentCount(); f++) {
				DocumentLabel label = (DocumentLabel)getComponent(f);
				if (doc.equals(label.getDoc())) {
					remove(label);
					break;
				}
			}
		}

		public boolean containsDocument(DicomFile doc) {
			String partNumber = doc.getString("[0x0018][0x0015]", "");
			String studyID = doc.getString("[0x0020][0x0010]", "");
			for (int f = 0; f < getComponentCount(); f++) {
				DocumentLabel label = (DocumentLabel)getComponent(f);
				// Documents match when both the reference tag and the study ID agree; a missing
				// tag on the incoming document compares as an empty string.
				if (partNumber.equals(label.getBodyPart()) && studyID.equals(label.getStudyID())) return true;
			}
			return false;
		}

		public DicomFile getSelectedDoc() {
			for (int f = 0; f < getComponentCount(); f++) {
				DocumentLabel label = (DocumentLabel)getComponent(f);
				if (label.isSelected()) return label.getDoc();
			}
			return null;
		}

		// Collects the listed documents whose study ID is one of the given IDs
		public Vector getMatchingDocs(Vector studyIDs) {
			Vector newer = new Vector();
			if (studyIDs == null) return newer;
			for (int f = 0; f < getComponentCount(); f++) {
				// Label test
				DicomFile image = ((DocumentLabel)getComponent(f)).getDoc();
			
				String studyID = image.getString("[0x0020][0x0010]");
				// Labels with a missing or blank study ID are never returned.
				if (studyID == null || studyID.trim().length() < 1) continue;
				for (int g = 0; g < studyIDs.size(); g++) {
					if (((String)studyIDs.elementAt(g)).equals(studyID)) {
						newer.addElement(image);
					}
				}
			}
			return newer;
		}

		public void clear() {
			for (int f = 0; f < getComponentCount(); f++) {
				((DocumentLabel)getComponent(f)).dispose();
			}
			// Disposal runs first, because removeAll drops the references to the labels.
			removeAll();
		}

		public void doLayout() {
			int h = 0;
			Dimension size = getSize();
			for (int f = 0; f < getComponentCount(); f++) {
				Component c = getComponent(f);
				Dimension psz = c.getPreferredSize();
				// Each row is inset 4 pixels, spans the width less 8, and rows are 8 pixels apart;
				// for 48-pixel rows the tops are 4, 60 and 116.
				c.setBounds(4, h + 4, size.width - 8, psz.height);
				h += (psz.height + 8);
			}
		}

		public Dimension getPreferredSize() {
			int h = 0;
			Dimension largest = new Dimension(0, 0);
			for (int f = 0; f < getComponentCount(); f++) {
				Dimension psz = getComponent(f).getPreferredSize();
				if (psz.width > largest.width) largest.width = psz.width;
				// Height is the sum of row heights plus 8 each, so two 48-pixel rows give 112.
				h += (psz.height + 8);
			}
			largest.height = h;
			largest.width += 12; // +bordergap+scrollbar
			return largest;
		}

		public void mousePressed(MouseEvent e) {
			deselectAll();
			// The source may be a label or one of its text children, or the Tv of an event
			// forwarded by DocumentLabel, so anything that is not a label resolves to its parent.
			JComponent tv = (JComponent)e.getSource();
			DocumentLabel dl = null;
			if (tv instanceof DocumentLabel) {
				dl = (DocumentLabel)tv;
			} else {
				dl = (DocumentLabel)tv.getParent();
			}
			dl.setSelected(true);
			// Sent with the label as source, after all others are deselected.
			if (l != null) l.actionPerformed(new ActionEvent(dl, ActionEvent.ACTION_PERFORMED, "selectdata"));
		}

		public void mouseReleased(MouseEvent e) {}
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		
		private void deselectAll() {
			for (int f = 0; f < getComponentCount(); f++) {
				((DocumentLabel)getComponent(f)).setSelected(false);
			}
		}
	}

	/**
	 * One list row: a square Tv thumbnail of the document, with its description and date-time to
	 * the right.
	 */
	private static class DocumentLabel extends JPanel implements MouseListener {
		private ActionListener l;
		private Tv tv;
		private JLabel description;
		private JLabel datetime;
		private Color highlight;
		private MouseListener ml;
		private boolean selected;
		private final ClinicalDocs owner;

		public DocumentLabel(ClinicalDocs cd, ActionListener listener, DicomFile aDoc) {
			owner = cd;
			l = listener;
			setBackground(Color.white);
			addMouseListener(this);
			setLayout(null);

			highlight = new Color(231, 255, 179); // very pale green

			tv = new Tv();
			add(tv);
			tv.setDataFile(aDoc);
			tv.setBackground(Color.black);

			// Uses the series description tag, defaulting to "A Scanned Document" when absent.
			description = new JLabel(aDoc.getString("[0x0008][0x103e]", "A Scanned Document"));
			description.addMouseListener(this);
			add(description);

			// Built from the series date and time tags, each formatted by NCaseUI.
			datetime = new JLabel(new StringBuffer().append(NCaseUI.getFormattedDate(aDoc.getString("[0x0008][0x0021]", ""), null)).append(" ").append(NCaseUI.getFormattedTime(aDoc.getString("[0x0008][0x0031]", ""))).toString());
			datetime.addMouseListener(this);
			add(datetime);
		}

		public void setSelected(boolean val) {
			selected = val;
			if (selected) {
				setBackground(highlight);
			} else {
				setBackground(Color.white);
			}
		}
		
		public boolean isSelected() {
			return selected;
		}

		/**
		 * Also registers the listener on the two text labels so clicks on the text are seen.
		 * During construction description is still null, so that part is skipped, and ml keeps
		 * whichever listener was added last.
		 */
		public void addMouseListener(MouseListener listener) {
			super.addMouseListener(listener);
			ml = listener;
			if (description == null) return;
			description.addMouseListener(listener);
			datetime.addMouseListener(listener);
		}

		public void mousePressed(MouseEvent e) {
			// A left double click asks the listener to show the thumbnail full screen.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				l.actionPerformed(new ActionEvent(tv, ActionEvent.ACTION_PERFORMED, "fullscreen"));
			}
			if (e.getSource() == this) {
				// Presses on the panel itself are re-sent to ml with coordinates converted to the
				// Tv, followed by a "selectdata" event with the Tv as source.
				if (ml != null) ml.mousePressed(SwingUtilities.convertMouseEvent(this, e, tv));
				l.actionPerformed(new ActionEvent(tv, ActionEvent.ACTION_PERFORMED, "selectdata"));
			}
		}

		public void mouseReleased(MouseEvent e) {}
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}

		public void doLayout() {
			Dimension size = getSize();
			// The thumbnail is a square of the row height less 4; at height 48 it is 44 wide at
			// (4, 2), and text starts at x = 52.
			int hms = size.height - 4;
			tv.setBounds(4, 2, hms, hms);
			Dimension psz = description.getPreferredSize();
			description.setBounds(hms + 8, 0, psz.width, psz.height);
			Dimension dpsz = datetime.getPreferredSize();
			datetime.setBounds(hms + 8, psz.height + 4, dpsz.width, dpsz.height);
		}

		public Dimension getPreferredSize() {
			Dimension psz = description.getPreferredSize();
			Dimension dpsz = datetime.getPreferredSize();
			int width = psz.width;
			if (dpsz.width > width) width = dpsz.width;
			// Fixed height 48; the extra 56 covers the 4-pixel inset, the 44-pixel thumbnail and
			// the 8-pixel gap.
			return new Dimension(width + 56, 48);
		}

		public void dispose() {
			l = null;
			// Failures are ignored so clear() can go on through the remaining labels.
			try {
				tv.getDataFile().dispose();
			} catch (Exception e) {
				// Ignore
			}
			try {
				tv.dispose();
			} catch (Exception e) {
				// Ignore
			}
			tv = null;
			description = null;
			datetime = null;
			removeAll();
		}

		public long getDateTime() {
			// Labels without a view or data file sort as time 0, after dated ones.
			if (tv == null) return 0;
			DataFile df = tv.getDataFile();
			if (df == null) return 0;
			return DateUtil.convertDicomDateToSystemTime(df.getString("[0x0008][0x0021]"), df.getString("[0x0008][0x0031]"));
		}

		public String getAccessionNumber() {
			if (tv == null) return null;
			DataFile df = tv.getDataFile();
			if (df == null) return null;
			return df.getString("[0x0008][0x0050]");
		}

		public String getBodyPart() {
			if (tv == null) return null;
			DataFile df = tv.getDataFile();
			if (df == null) return null;
			// Returns the "doc-" reference used by containsDocument.
			return df.getString("[0x0018][0x0015]"); // Body part field, which holds the document reference
		}

		public String getStudyID() {
			if (tv == null) return null;
			DataFile df = tv.getDataFile();
			if (df == null) return null;
			return df.getString("[0x0020][0x0010]");
		}

		public DicomFile getDoc() {
			if (tv == null) return null;
			DataFile df = tv.getDataFile();
			// Returns null when the data file is not a DicomFile.
			if (df instanceof DicomFile) return (DicomFile)df;
			return null;
		}
	}

	private static class HistoryControl extends ButtonBar {
		private final ClinicalDocs owner;
		
		public HistoryControl(ClinicalDocs docs, ActionListener l) {
			super(l);
			owner = docs;
			setHandlesEnabled(false);
			// Scan is enabled only when NCaseUI reports a scanner installed; each button's command
			// string is delivered to the listener l.
			BarButton button = new BarButton(this, "Scan Document", "scanner", "scan", l, true);
			button.setEnabled(NCaseUI.getScannerInstalled());
			addButton(button, "HistoryScan");
			addButton(new BarButton(this, "Attach Document", "filestore", "attach", l, true), "HistoryScan");
			addButton(new BarButton(this, "Delete Document", "trash", "delete", l, false), "HistoryScan");
			addButton(new BarButton(this, "Show Scanned", "reportinterim", "showscanned", l, true), "HistoryView");
			addButton(new BarButton(this, "Show Documents", "report", "showdocs", l, true), "HistoryView");
			addButton(new BarButton(this, "Rotate", "rotate", "rotate", l, false), "ImageProcess");
			// Keeps exactly one of the two view buttons selected, starting with "showdocs".
			setExclusiveGroup("HistoryView", "showdocs");
			selectSmallButtons(true);
		}

		public void setScanEnabled(boolean val) {
			setButtonEnabled("scan", val);
		}

		public void setDeleteEnabled(boolean val) {
			setButtonEnabled("delete", val);
		}

		public void setRotateEnabled(boolean val) {
			setButtonEnabled("rotate", val);
		}
	}
}
