/*
 * Shows orders with the WAITING status qualifier as a tree of patient rows. One selected order can
 * be opened into a request form and then a booking form, and selected orders can be deleted or
 * cancelled through a popup menu. Each finished query reaches queryDone, which sorts the orders by
 * days since their request date into a histogram in a side panel; clicking or dragging over its
 * bars fills waitingWindow, and the row renderer reads it to tint matching rows. The renderer also
 * reads maxdays and currentOrderChoice from the worklist to draw an age stripe and a breach line,
 * so changes to either are followed by a renderer reset and a tree repaint. A toolbar combo box
 * picks the sort column and a stats panel combo box sets maxdays; both report back to
 * actionPerformed as command strings.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ncase.query.QueryFactory;
import ncase.query.QueryResultsStep;
import ncase.swing.ButtonBar;
import ncase.swing.CancelOrderMenu;
import ncase.swing.LabelledComponent;
import ncase.swing.QueryMenuGenerator;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

// The sorting view of the unconfirmed worklist.

public class UnconfirmedWorklist extends WorklistForm implements FormListener, LocaleListener, QueryMenuGenerator, QueryResultListener {

	/**
	 * Each row pairs a display and sort name with the tag used for date searching. The row index
	 * is the value held in currentOrderChoice, and the toolbar lists the rows in this order, so
	 * reordering rows changes what each combo index selects.
	 */
	private static final String ORDER_CHOICES[][] = {
		{ "Request Date", "[0x0040][0x2004]" },
		{ "Study Date",   "[0x0008][0x0020]" },
		{ "Patient Name", "[0x0010][0x0010]" }
	};

	/**
	 * Index into ORDER_CHOICES, set by the toolbar combo box; the renderer draws the age stripe
	 * and breach line only while it is 0.
	 */
	private int currentOrderChoice = 0;

	// The waitingWindow holds the highlighted days.

	private int waitingWindow[] = null;

	/**
	 * Request form currently overlaid, or null; it stays alive under the booking form so the
	 * booking form can go back to it.
	 */
	private AddRequestForm	arf;
	/**
	 * Booking form overlaid on top of arf, or null; removeApplicationOverlay disposes this one
	 * first.
	 */
	private AddBookingForm	abf;

	/**
	 * Last filter given to setDiaryFilter, kept so that a booking form created later also receives
	 * it.
	 */
	private String 	diaryFilter;

	// The maximum number of waiting days allowed.

	private int maxdays = NCaseUI.getInteger("ris.confirmorder.maxdaysallowed", 14);

	/**
	 * Kept so that actions can reset the renderer's cached breach analysis.
	 */
	private CellRenderer myCellRenderer;
	/**
	 * Side panel holding the histogram; it is null when the configured maxdays is negative, and
	 * then queryDone does nothing.
	 */
	private UnconfirmedStats statsTool;

	/**
	 * Constructor.
	 */
	public UnconfirmedWorklist() {
		super("Unconfirmed Orders");

		// A negative configured maximum leaves the stats panel out entirely; a maximum of zero
		// still builds it.
		if (maxdays >= 0) {
			statsTool = new UnconfirmedStats(this);
			statsTool.addActionListener(this);
			addSideBarApplication("Stats", new LabelledComponent("Waiting Times (Days)", statsTool), true, 0);
		}

		// set the custom cell renderer for this worklist
		myCellRenderer = new CellRenderer(this);
		// Rows are drawn by this renderer, and right clicks on the tree ask makeMenu for the
		// popup.
		ppwl.setTreeCellRenderer(myCellRenderer);
		ppwl.getTree().addMenuGenerator(this);

		// Applies the initial choice 0, which points the date filter at request dates and sets the
		// query order.
		setResultsOrder();

		// Add button to results for setting order conditions.

		MyToolbar toolbar = new MyToolbar(this, this);
		// The toolbar sends its changeorder command to this worklist, which then reapplies
		// setResultsOrder.
		results.setDomainEnabled(false);
		results.addExtraToolbar(toolbar);
	}

	// Farm the date search and default order settings into a separate method.
	// Called from constructor and from reorder actionCommand. See ButtonBar.

	protected void setResultsOrder() {
		int orderDirection;

		int currentSelect  = 0;
		// Choices 0 and 1 are dated columns, so the date filter follows the chosen column. Choice
		// 2 sorts by patient name with a different direction value, while the date filter falls
		// back to request dates. For example, choice 1 gives currentSelect 1 and direction 1;
		// choice 2 gives currentSelect 0 and direction 3.
		if (currentOrderChoice < 2) {
			currentSelect 	= currentOrderChoice;
			orderDirection 	= 1;
		}
		else
		{
			currentSelect = 0;
			orderDirection = 3;
		}

		// A tinted panel marks the request date filter; the study date filter stays white.
		Color dateCol = Color.white;
		if (currentSelect == 0) {
			dateCol = new Color(200,200,255);
		}
		// Future dates are allowed only for the study date filter, because currentSelect is 1 only
		// then.
		datFilter.setFutureDatesAllowed(currentSelect > 0?true:false);
		datFilter.setPanelBackground(dateCol);
		datContainer.setTitle(ORDER_CHOICES[currentSelect][0]);

		// The order takes its name from the row of the actual choice, not from currentSelect, so
		// patient name ordering still applies.
		query.setOrder(ORDER_CHOICES[currentOrderChoice][0], orderDirection);
	}

	/**
	 * Gives the tag used for date searches. The patient name choice has no date of its own, so it
	 * falls back to the request date tag in row 0.
	 */
	protected String getDateTypeTag() {
		if (currentOrderChoice < 2) 	// only dated search for request and study dates
			return (ORDER_CHOICES[currentOrderChoice][1]);
		else
			return (ORDER_CHOICES[0][1]);
	}

	/**
	 * Delegated for the input object.
	 * Return a custom menu for unconfirmed orders, with extra items for
	 * cancel and delete operations.
	 */
	public JPopupMenu makeMenu(JTree tree, int x, int y) {
		// The menu is offered only while at least one row is selected; returning null shows no
		// popup.
		TreePath paths[] = ppwl.getSelection();
		if (paths == null || paths.length < 1) 
			return (null);

		JPopupMenu jpum = new JPopupMenu();
	
		// The delete submenu items send DeleteDuplicate and DeleteError to this worklist's
		// actionPerformed.
		jpum.add(new DeleteReasonsMenu(this,  this));
		jpum.add(new CancelOrderMenu(this,  "WAITING"));

		return (jpum);
	}

	/**
	 * Order actions. The first three are done on the current selection.
	 *
	 * DeleteDuplicate
	 * DeleteError
	 * wtcancelorder<reason>
	 * changeorder
	 * changewindow
	 * maxdaysallowed=n
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		// Delete and cancel act on all selected rows at once, after a single confirmation.
		if ("DeleteError".equals(cmd) || 
		    "DeleteDuplicate".equals(cmd) || cmd.startsWith("wtcancelorder")) {

			Vector selections = ppwl.getSelectedDetails();
			if (selections == null || selections.size() < 1)
				return;

			// The wt prefix separates cancel commands from the two delete commands.
			boolean cancel = cmd.startsWith("wt");
			String verb = cancel? "cancel" : "delete";

			int choice = JOptionPane.showConfirmDialog(
				this, 
					"Are you sure you want to " + verb + " these Orders?\n" +
					"This operation cannot be undone",
				"Confirm " + verb, 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.WARNING_MESSAGE);

			// Any answer other than Yes, including closing the dialog, leaves the orders
			// untouched.
			if (JOptionPane.YES_OPTION != choice) return;

			// The cursor is restored after the try block even when an update throws, because the
			// catch swallows the exception.
			ppwl.getTree().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				RisListModel ris = QueryFactory.getRisConnection();

				// Each header is changed in place and sent with its own updateOrder call. An
				// exception stops the loop at that order, leaving earlier orders updated and
				// skipping the refresh query.
				for (int i = 0; i < selections.size(); i++) {
					Hdr hdr = (Hdr) selections.elementAt(i);

					if (cancel) {
						hdr.put("[0x0032][0x000a]", "CANCELLED");
						// The cancel reason is whatever follows the 13 characters of
						// wtcancelorder, so wtcancelorderPatient declined yields Patient declined,
						// which is written to two tags.
						hdr.put("[0x0032][0x4000]", cmd.substring(13)); 	// long cancel reason
						hdr.put("[0x0038][0x0008]", cmd.substring(13));
                    }
					else {
						hdr.put("[0x0032][0x000a]", "DELETED");
						// Dropping the 6 characters of Delete leaves Duplicate or Error, so the
						// stored reason reads Deleted=Duplicate or Deleted=Error.
						String s = cmd.substring(6); 			// short delete reason
						hdr.put("[0x0038][0x0008]", "Deleted=" + s);
					}
					ris.updateOrder(hdr);
				}

				// update the worklist

				query.scheduleQuery();
			} catch (Exception ex) {
				NCaseUI.trace("UnconfirmedWorklist", "Delete/cancel selected order(s) failed:" + ex, 2);
			}
            ppwl.getTree().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		else if ("changeorder".equals(cmd)) {
			// No return follows, so after reordering the renderer is also reset and the superclass
			// also receives changeorder.
			setResultsOrder();
		}
		else if ("changewindow".equals(cmd)) {
			// nothing to do here except rendering the mouse selected bins

			ppwl.getTree().repaint();
			return;
		}
        else if (cmd.startsWith("maxdaysallowed=")) {			// receiving the max days choice

            // The number follows the 15 characters of maxdaysallowed=, so maxdaysallowed=7 sets
            // maxdays to 7; the stats combo box only sends values from 0 to 28.
            maxdays = Integer.parseInt(cmd.substring(15));

			// The breach row depends on maxdays, so the cached analysis is dropped.
			myCellRenderer.reset();
			JTree tree = ppwl.getTree();

			// force tree to recalculate dimensions to accomodate legend

			try {
				// Setting a fixed height and then 0 makes the tree drop its cached row sizes and
				// ask the renderer again. Rows then gain or lose the 26 pixel breach legend.
				tree.setRowHeight(myCellRenderer.getPreferredSize().height);
				tree.setRowHeight(0);
				tree.repaint();

				// finally recompute the histogram

				queryDone(query, this);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}

		// Commands not handled above also clear the renderer cache before the superclass handles
		// them.
		myCellRenderer.reset();
		super.actionPerformed(ae);
	}

	/**
	 * Remove any overlay application and schedule new query. The normal operation
	 * is to pop one screen back.
	 */
	public void removeApplicationOverlay() {
		super.removeApplicationOverlay();

		// With a booking form open, closing it returns to the request form underneath without
		// running a new query. The list is refreshed only when the request form itself closes.
		if (abf != null) {
			// Exceptions from dispose are ignored, here and in the similar calls below.
			try { abf.dispose(); } catch (Exception ex) { }
			abf = null;
			if (arf != null) {
				setApplicationOverlay(arf);
				return;
			}
		}
		try { arf.dispose();   } catch(Exception ex) { }
		arf = null;

		try {
			// Running the query again refreshes the list and, through queryDone, the histogram.
			query.scheduleQuery();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    // Unconfirmed Worklist definition

    protected Hashtable getSearchParams() {
        // The parent parameters are extended, so every search also carries the WAITING status
        // qualifier.
        Hashtable params = super.getSearchParams();

        // Add specific search qualifier for this search domain

        params.put("[0x0040][0x0020]", "WAITING"); 	// Order Status
        return (params);
    }

	/**
 	 * Make a query and return the object ready for enqueue
	 */
	public QueryListModel makeQuery() {
		datFilter.setParameter("-");					// reset the date filter

		QueryListModel model = null;
		try {
            model = QueryFactory.getRisConnection().getWorklistQuery();
			// The model starts ordered by request date with direction 1, whatever choice the
			// toolbar shows.
			model.setOrder("Request Date", 1); // maxdays painting inside
			// Registering this worklist makes queryDone run on the model's results, which fills
			// the histogram.
			model.addQueryResultListener(this);
		} catch (Exception ex) {
			// If building the query fails, the method returns null.
			ex.printStackTrace();
		}
        return (model);
	}

	/**
	 * Display confirmation of the current selection. 
	 */
	public void displaySelection() {
		// Only a single selected order opens the form; no selection or several selections do
		// nothing.
		Vector selections = ppwl.getSelectedDetails();
		if (selections == null || selections.size() != 1)
			return;

		// The header's study UID tag must hold a UID before a form is built on it.
		Hdr hdr = (Hdr) selections.elementAt(0);

		// paranoia.

		if (!DicomDict.isUID(hdr.getString("[0x0020][0x000d]"))) {
			NCaseUI.trace("UnconfirmedWorklist", "No Study UID in selection", 3);
			return;
		}

		arf = new AddRequestForm(hdr);
		arf.addFormListener(this);
		RisListModel ris = QueryFactory.getRisConnection();
		// The RIS connection is renamed and given field specs before the form uses it.
		ris.setName("AddReqHistory");
		setFieldSpecs(ris);

		arf.setRisConnection(ris);
		arf.setPacsConnection(QueryFactory.getPacsConnection());

		setApplicationOverlay(arf);
	}

	/**
	 * Catch form completion and remove this overlay, or continue with the booking form.
	 */
	public void formUpdate(FormEvent fev) {
        // Only FORM_COMPLETED is handled; other event types are ignored.
        if (FormEvent.FORM_COMPLETED == fev.getEventType()) {
            Hdr hdr = (Hdr) fev.getFormData();
			// A completion that carries no data closes the current overlay.
			if (hdr == null) {
				removeApplicationOverlay();
				return;
			}

            if (fev.getNextForm() != null) {
                // The booking form's back location is the request form, which stays in arf until
                // the booking form is removed.
                abf = new AddBookingForm(hdr);
                abf.setBackLocation(arf);
                if (diaryViewListener != null) {
                    abf.setDiaryViewListener(diaryViewListener);
                }
				// The overlay is shown before the RIS connection and the diary filter are set on
				// it.
				setApplicationOverlay(abf);
				abf.setRisConnection(QueryFactory.getRisConnection(), new QueryResultsStep());
				if (diaryFilter != null) {
					abf.setDiaryFilter(diaryFilter);
				}
            }
			else {
				removeApplicationOverlay();	// pops up one level.
            }
        }
	}

	/**
	 * Clears the renderer and stats references, then disposes both forms. Errors from dispose,
	 * including on forms that are null, are ignored before the superclass dispose runs.
	 */
	public void dispose() {
		diaryFilter = null;
		myCellRenderer = null;
		statsTool = null;

		try { abf.dispose(); } catch (Exception ex) { }
		abf = null;
		try { arf.dispose(); } catch (Exception ex) { }
		arf = null;

		super.dispose();
	}

	/**
	 * Stores the filter and forwards it to an open booking form; formUpdate applies it to booking
	 * forms created later.
	 */
	public void setDiaryFilter(String filt) { 
		diaryFilter = filt;
		if (abf != null)
			abf.setDiaryFilter(diaryFilter);
	}

	/**
	 * Passes the locale update on to whichever forms are open.
	 */
	public void updateUILocale() {
		super.updateUILocale();
		if (arf != null)
			arf.updateUILocale();
		if (abf != null) 
			abf.updateUILocale();
	}

	/***************************************************************
 	 * QueryResultListener interface
	 ***************************************************************/

	public void queryDone(Object obj, Object args) {
		// A maxdays of 0 skips the binning, as does a missing stats panel; the stats panel hides
		// its histogram for 0 as well.
		if (statsTool == null || maxdays < 1)
			return;

		if (!(obj instanceof QueryListModel))
			return;

        QueryListModel model = (QueryListModel) obj;
		// Bin 0 counts orders waiting less than one day or with an unusable request date. Bins 1
		// to maxdays count whole days waited, and bin maxdays + 1 counts longer waits. With
		// maxdays 14 there are 16 bins: 3.7 days goes to bin 3, exactly 14.0 days to bin 14 and
		// 14.5 days to bin 15.
		int histogram[] = new int [maxdays + 2];

		String  rqd;
		ListFields f = model.getFields();

		for (int i = 0; i < model.size(); i++) {
			String next = (String) model.elementAt(i);
			rqd = f.getFieldValue(next, "Request Date");
			// Values shorter than six characters after trimming are counted in bin 0.
			if (rqd == null || rqd.trim().length() < 6) {	// always invalid in my book
				histogram[0]++;
				continue;
			}
			rqd = NCaseUI.getNormalizedDate(rqd, null);
			if (NCaseUI.isNormalizedDate(rqd)) {
				// Days waited is the elapsed time since the request date in milliseconds, divided
				// by the milliseconds in a day, kept as a fraction.
				double days = (double) (System.currentTimeMillis() - DateUtil.convertDicomDateToSystemTime(rqd)) / (24.0 * 60.0 * 60.0 * 1000.0);
				if (days >= 1)
					if (days > (double) maxdays) 
						histogram[histogram.length - 1]++;
					else
						histogram[(int) days]++;
				else
					histogram[0]++;		// waiting less than a day is bin = 0
			}
			else
				histogram[0]++;
		}
		// The stats panel creates its histogram on the first call.
		statsTool.setHistogram(histogram);
    }

	/**
	 * Incremental updates are ignored; the histogram changes only on queryDone.
	 */
	public void queryUpdate(Object obj, Object args, Object obj2) {
	}

	/**
 	 * Toolbar with the order choice for the results.
 	 */
    private static class MyToolbar extends ButtonBar {

        private JComboBox jcb;
		private final UnconfirmedWorklist owner;

        /**
         * The combo box lists the translated names in ORDER_CHOICES order, so its selected index
         * is the row index.
         */
        public MyToolbar(UnconfirmedWorklist owner, ActionListener listener) {
            super(listener);
			this.owner = owner;

            setOpaque(false);
            setBorder(null);
            setHandlesEnabled(false);

            add(new JLabel(NCaseUI.getTranslation("Order by")));
            String choices[] = new String[ORDER_CHOICES.length];

            for (int i = 0; i < choices.length; i++) {
                choices[i] = NCaseUI.getTranslation(ORDER_CHOICES[i][0]);
            }

            jcb = new JComboBox(choices);
            add(jcb);
            jcb.addActionListener(this);
        }

        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == jcb) {
				// The choice is stored on the owner before changeorder is sent, because
				// setResultsOrder reads currentOrderChoice.
				owner.currentOrderChoice = jcb.getSelectedIndex();
				if (listener != null) {
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changeorder"));
				}
            }
			else {
				// Any other event goes to ButtonBar.
				super.actionPerformed(ae);
			}
        }
    }

	// Renders one unconfirmed order per tree row.

	private static class CellRenderer extends JComponent implements TreeCellRenderer {

		private Thumbnail unconfirmedIcon;			// this means an unscheduled patient
		private Thumbnail onHoldIcon;				// this means scheduled for future
		private Thumbnail missedAppointment;		// this means scheduled in the past

		/**
		 * Icon drawn beside the breach legend.
		 */
		private Thumbnail contractError;

		private Thumbnail statusIcon;				// the current icon selection
		/**
		 * Status text, followed by a translated Since phrase with the request date when one is
		 * present.
		 */
		private String statusName;

		private String patNam, patDob, patID;		// fields for painting
		private String stuDes;
		private String stuDate;						// for discovering the status and painting it
		private String accNum;						// accession number
		private String reqDate;						// today minus reqDate = Waiting Days
		private String modality;					// might be x, mm, cr, ct, sc, ot, us, dx, ...

		private Font	boldFont;					// overridable
		private Font	detFont;
		private Font	smallPrint;

		// We have QueryListModel upstreams so we can analyze the whole result list

		private QueryListModel	analyzedQuery;
		/**
		 * Together with analyzedQuery, records which model and which size lastBreach was computed
		 * for; a change in either runs findBestBreach again.
		 */
		private int				analyzedLength;
		private String			lastBreach;			// The objectId appearing at the breach, if any.
		/**
		 * True only for the row whose string equals lastBreach.
		 */
		private boolean			drawLastBreach;		// Set this for failed patients
		private final UnconfirmedWorklist owner;

		public CellRenderer(UnconfirmedWorklist owner) {
			this.owner = owner;
			unconfirmedIcon 	= new Thumbnail(NCaseUI.getIcon("pending.gif"));
			onHoldIcon 			= new Thumbnail(NCaseUI.getIcon("diaryeditro.gif"));
			missedAppointment	= new Thumbnail(NCaseUI.getIcon("notattended.gif"));
			
			contractError 		= new Thumbnail(NCaseUI.getIcon("status/unpaid.gif"));
			analyzedQuery  = null;
			analyzedLength = 0; 

			setLayout(null);								// todo layout manager
			setOpaque(false);
			// The lilac background is filled only when the row is selected, since opacity follows
			// selection.
			setBackground(new Color(212, 180, 254));

			// Fonts come from configuration keys, with Arial defaults.
			boldFont = NCaseUI.getFont("unconfirmedorders.titlefont", new Font("Arial", Font.BOLD, 14));
			detFont  = NCaseUI.getFont("unconfirmedorders.font", new Font("Arial", Font.PLAIN, 12));
			smallPrint = NCaseUI.getFont("unconfirmedorders.smallprint", new Font("Arial", Font.PLAIN, 10));
		}

		/**
		 * Clearing analyzedQuery makes the next rendered row run findBestBreach again, even when
		 * the model is unchanged.
		 */
		public void reset() {
			lastBreach = null;								// force recomputation
			analyzedQuery = null;
		}

		/**
	 	 * The component visualization of the patient results.
	 	 */
		public void paint(Graphics g) {
			// fill in the background and draw the alarm border if on a contract breach

			Dimension size = getSize();
			// Only selected rows are opaque, so only they get the background fill.
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0,0,size.width, size.height);
			}

			// handle red line painting according to age

			boolean selective = false;

			// The age stripe and the window match both need maxdays above 0 and a request date
			// that normalized to a valid date.
			if (owner.maxdays > 0 && NCaseUI.isNormalizedDate(reqDate)) {
				double age = (double) (System.currentTimeMillis() - DateUtil.convertDicomDateToSystemTime(reqDate)) / (24.0 * 60.0 * 60.0 * 1000.0);
				if (age >= 1) {							// but only paint under coloring scheme!
					if (owner.currentOrderChoice == 0) {
						if (age > (double) owner.maxdays) {
							g.setColor(Color.red);
						}
						else {
							// Below the limit, the stripe's alpha grows with age: 7 days with
							// maxdays 14 gives 127. Past the limit the stripe is solid red.
							int alpha = (int) (255.0 * age / (double) owner.maxdays);
							g.setColor(new Color(255, 0, 0, alpha));
						}
						// A 3 pixel stripe at the left edge, drawn only when ordering by request
						// date.
						g.fillRect(0, 0, 3, size.height);
					}
				}

				if (owner.waitingWindow != null) {		// consider the mouse selection
					for (int i = 0; i < owner.waitingWindow.length; i++) {
						// A row matches a selected bar when its whole days equal the bar index, or
						// when both are at or beyond maxdays. Selecting either of the two top bars
						// therefore highlights every row aged maxdays days or more. Rows with
						// unusable dates never match, though queryDone counts them in bin 0.
						if ((int) age == owner.waitingWindow[i] || ((int) age >= owner.maxdays && owner.waitingWindow[i] >= owner.maxdays)) {
							selective = true;
							break;
						}
					}
				}
			}

			// paint the explicit status icon, text starts at a fixed offset

			int x = 6;
			// The icon sits at x 6; all text starts at x 60.
			statusIcon.paintIcon(this, g, x, 2);
			x = 60;

			int y = 14;  							// top line of text and uncapped M descent
			String textline = DicomName.getFormattedName(patNam) + ", " +
							  NCaseUI.getTranslation(statusName) + ", " +
							  modality;
			Font usefont = boldFont;
	
			// canDisplayUpTo returns -1 when the font can show every character, so a value of 0 or
			// more fetches a substitute font for this text.
			if (usefont.canDisplayUpTo(textline) >= 0)
				usefont = NCaseUI.getCapableFont("unconfirmedorders.titlefont", textline, usefont);
			g.setColor(Color.black);
			g.setFont(usefont);
			g.drawString(textline, x, y);
			y += 22;

			String formattedDate = NCaseUI.getFormattedDate(stuDate);
			String formattedDOB = NCaseUI.getFormattedDate(patDob);
			// This string only serves the font check; the second and third lines are drawn piece
			// by piece below.
			textline = formattedDOB + patID + stuDes + formattedDate + accNum;
			usefont = detFont;

			if (usefont.canDisplayUpTo(textline) >= 0)
				usefont = NCaseUI.getCapableFont("unconfirmedorders.font", textline, usefont);
			g.setFont(usefont);
			FontMetrics fm = g.getFontMetrics();

			// x now tracks the width drawn so far and is offset by 60 when drawing.
			x = 0;

            textline = NCaseUI.getTranslation("DOB") + ": ";
            g.drawString(textline + formattedDOB, x + 60, y);
			x += fm.stringWidth(textline + formattedDOB);

            textline = ", " + "  " + NCaseUI.getTranslation("Patient ID") + ": ";
            g.drawString(textline + patID, x + 60, y);
			x += fm.stringWidth(textline + patID);

			y += 18;

			// The third line restarts at x 60 with the description, and x is reset to its width.
			g.drawString(stuDes, 60, y);
			x = fm.stringWidth(stuDes);

			// A missed appointment shows its date in red. Otherwise a formatted date of six or
			// more characters reads as scheduled, and anything shorter as not scheduled yet.
			if (statusIcon == missedAppointment) {
				g.setColor(Color.red);
				textline = NCaseUI.getTranslation("Missed Appointment") + ": " + formattedDate;
                g.drawString(", " + "  " + textline, 60 + x, y);
				x += fm.stringWidth(", " + "  " + textline);
				g.setColor(Color.black);
			}
			else if (formattedDate.length() >= 6) {
                textline = NCaseUI.getTranslation("Scheduled") + ": " + formattedDate;
                g.drawString(", " + "  " + textline, 60 + x, y);
				x += fm.stringWidth(", " + "  " + textline);
			}
			else {
                textline = NCaseUI.getTranslation("Not Scheduled Yet");
                g.drawString(", " + "  " + textline, 60 + x, y);
				x += fm.stringWidth(", " + "  " + textline);
			}

            textline = NCaseUI.getTranslation("Accession Number") + ": ";
            g.drawString(", " + "  " + textline + accNum, 60 + x , y);

			// draw the breach line below the patient closest to the maximum waiting time

			if (!isOpaque() && drawLastBreach && owner.currentOrderChoice == 0) {
				g.setColor(Color.red);
				g.drawLine(8, size.height - 6, size.width - 16, size.height - 6);
				g.setColor(Color.lightGray);
				g.drawLine(7, size.height - 7, size.width - 16, size.height - 7);
				g.drawLine(6, size.height - 8, size.width - 16, size.height - 8);
				contractError.paintIcon(this, g, 8, size.height - 30);
				textline = NCaseUI.getTranslation("Above this line Patients have waited longer than the maximum allowed") + " " + owner.maxdays +
						   " " + NCaseUI.getTranslation("Days");

				usefont = smallPrint;
				if (usefont.canDisplayUpTo(textline) >= 0)
					usefont = NCaseUI.getCapableFont("unconfirmedorders.smallprint", textline, usefont);
				g.setColor(Color.black);
				g.setFont(usefont);
				g.drawString(textline, 32, size.height - 12);
			}
			// A translucent yellow wash marks rows whose age matches a selected histogram bar; it
			// is painted last so it covers the text.
			if (selective) {									// let's see where the datapoints show up

				g.setColor(new Color(255, 255, 0, 64));
				g.fillRect(0, 0, size.width, size.height);
			}
		}

		public Dimension getPreferredSize() {
			// Rows are 640 by 64 pixels, or 90 pixels high for the breach row.
			Dimension dim = new Dimension(640,64);
			if (drawLastBreach && owner.currentOrderChoice == 0) { 					// a bit extra red description line.
				dim.height += 26;
			}
			return (dim);
		}

		// Computing the status icon is getting complicated!

		public Component getTreeCellRendererComponent(	JTree tree, Object value, 
														boolean selected, boolean expanded, boolean leaf, 
														int row, boolean hasFocus) {

			// Opacity follows selection, which decides both the background fill and whether the
			// breach legend is drawn.
			setOpaque(selected);

			// store and set from query, cache on model behaviour
			PatientTreeNode ptn = (PatientTreeNode) value;
            QueryListModel model = ptn.getListModel();
			// The breach search runs once per model and size instead of once per row, and only
			// while maxdays is above 0.
			if (owner.maxdays > 0 && (analyzedQuery != model || analyzedLength != model.size())) {	// but only used for waiting times
				lastBreach =  findBestBreach(model);  
				analyzedQuery = model;
				analyzedLength = model.size(); 
			}
            ListFields expl = model.getFields();
            String hdrString = ptn.toString();

			stuDate = expl.getFieldValue(hdrString, "Study Date");
			if (stuDate == null) {
				stuDate = "";
			}

			statusName = expl.getFieldValue(hdrString, "Status");
			// A missing status reads as UNCONFIRMED.
			if (statusName == null) statusName = "UNCONFIRMED";
	
			reqDate = expl.getFieldValue(hdrString, "Request Date");
			// Only request dates of six or more characters are normalized; shorter ones stay as
			// they are and fail the isNormalizedDate check in paint.
			if (reqDate != null && reqDate.length() >= 6) {
				reqDate = NCaseUI.getNormalizedDate(reqDate, null);
				statusName += " " + NCaseUI.getTranslation("Since") + " " + 
					NCaseUI.getFormattedDate(reqDate, null);
			}
			// With no usable study date the unconfirmed icon stays. A study date gives the on hold
			// icon, which becomes the missed appointment icon once that date, or that date and
			// time, has passed. Without a time the date must be at least one full day old, so a
			// study date of today stays on hold.
			statusIcon = unconfirmedIcon;

			if (stuDate.trim().length() >= 6) {
				statusIcon = onHoldIcon;
				String dicomDate = NCaseUI.getNormalizedDate(stuDate, null);
				if (NCaseUI.isNormalizedDate(dicomDate)) {
					String dicomTime = expl.getFieldValue(hdrString, "Study Time");
					if (dicomTime == null || dicomTime.length() < 4) {
						double days = (double) (System.currentTimeMillis() - DateUtil.convertDicomDateToSystemTime(dicomDate)) / (24.0 * 60.0 * 60.0 * 1000.0);
						if (days >= 1) {
							statusIcon = missedAppointment;
						}
					}
					else {
						long time = DateUtil.convertDicomDateTimeToSystemTime(dicomDate + dicomTime);
						if (time <= System.currentTimeMillis())
							statusIcon = missedAppointment;
					}
				}
			}

            patNam 		= expl.getFieldValue(hdrString, "Patient Name");
			if (patNam == null) 		patNam = "?";
			patDob  	= expl.getFieldValue(hdrString, "DOB");
			if (patDob == null)			patDob = "?";
			patID  		= expl.getFieldValue(hdrString, "Patient ID");
			if (patID == null) 			patID = "?";

			modality	= expl.getFieldValue(hdrString, "Modalities");
			if (modality == null)		modality = "?";

            stuDes 		= expl.getFieldValue(hdrString, "Study Description");
			if (stuDes == null) {
				// Without a description, the procedure code and procedure name are shown: code CT1
				// with name Head gives CT1 Head.
				stuDes = expl.getFieldValue(hdrString, "Procedure");

				if (stuDes == null) 	stuDes = NCaseUI.getTranslation("Unknown procedure");
				else		 			stuDes = expl.getFieldValue(hdrString, "Procedure Code") + " " + stuDes;
			}

            accNum		= expl.getFieldValue(hdrString, "Accession Number");
			if (accNum == null) 		accNum = "?";

			// The breach row is matched by the row string that findBestBreach returned.
			drawLastBreach = hdrString.equals(lastBreach);

			// Sizing the component before returning lets the tree measure the row, including the
			// extra legend height.
			setSize(getPreferredSize());
			return (this);
		}

		/**
		 * Picks the order whose wait has reached maxdays by the smallest margin. With maxdays 14,
		 * waits of 14.2, 15 and 20 days give the 14.2 day order, and because the test uses <=, a
		 * later order with an equal margin wins. Returns null when no order has reached maxdays.
		 */
		private String findBestBreach(QueryListModel model) {

			String bestBreach = null;
			double closest = Double.MAX_VALUE;
			ListFields f = model.getFields();

			for (int i = 0; i < model.size(); i++) {
				String next = (String) model.elementAt(i);
				String rqd = f.getFieldValue(next, "Request Date");
				if (rqd != null && rqd.length() >= 6) {
					rqd = NCaseUI.getNormalizedDate(rqd, null);
					if (NCaseUI.isNormalizedDate(rqd)) {
						double days = (double) (System.currentTimeMillis() - DateUtil.convertDicomDateToSystemTime(rqd)) / (24.0 * 60.0 * 60.0 * 1000.0);
						if (days < owner.maxdays) // not yet!
							continue;
						double diff = days - (double) owner.maxdays;
						if (diff <= closest) {
							closest = diff;
							bestBreach =  next;
						}
					}
				}
			}
			return (bestBreach);
		}
	}

	/**
 	 * Simple bin statistics for unconfirmed orders in histogram form
	 */
	private static class UnconfirmedStats extends JPanel implements ActionListener {

		/**
		 * Created on the first setHistogram call, null until then.
		 */
		private SimpleHistogram hist;
		/**
		 * Single listener, replaced by each addActionListener call; the worklist receives
		 * maxdaysallowed commands through it.
		 */
		private ActionListener choiceListener;

		private JLabel maxLabel;
		private JComboBox maxChoices;
		private final UnconfirmedWorklist owner;

		public UnconfirmedStats(UnconfirmedWorklist owner) {
			this.owner = owner;
			hist = null;
			choiceListener = null;
			setBackground(Color.white);		// todo scheme
			setLayout(null);				// todo layout manager

            maxLabel = new JLabel(NCaseUI.getTranslation("Max Waiting Days"));
			add(maxLabel);

			// Offers the whole numbers 0 to 28 as maximum waiting days.
			String[] choices = new String [29];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = i + "";
			}

			maxChoices = new JComboBox(choices);
			maxChoices.setPrototypeDisplayValue("999");
			maxChoices.setSelectedItem(owner.maxdays + "");

			// The listener is added after the initial selection, so setting the starting value
			// sends no command.
			maxChoices.addActionListener(this);
			add(maxChoices);
		}

        public Dimension getPreferredSize() {
            return (new Dimension(100, 120));
        }

        public Dimension getMinimumSize() {
            return (getPreferredSize());
        }

		public void addActionListener(ActionListener listener) {
			choiceListener = listener;
		}

		/**
		 * The top 28 pixel row holds the label and combo box, centred vertically. The histogram
		 * fills the rest, inset 4 pixels at the left and right.
		 */
		public void doLayout() {
			Dimension dim = getSize();
			int LABEL = 28;					// height of the label row

			Dimension dim1 = maxLabel.getPreferredSize();
			maxLabel.setBounds(4, (LABEL - dim1.height) / 2, dim1.width, dim1.height);

			Dimension dim2 = maxChoices.getPreferredSize();
			maxChoices.setBounds(4 + 2 + dim1.width, (LABEL - dim2.height) / 2, dim2.width, dim2.height);

			if (hist != null) {
				hist.setBounds(4, LABEL, dim.width - 8, dim.height - LABEL);
				hist.doLayout();
			}
		}

		/**
		 * Choice 0 hides the histogram and any other value shows it. The choice is then forwarded
		 * as maxdaysallowed=n, for example maxdaysallowed=10.
		 */
		public void actionPerformed(ActionEvent ae) {
			String maxDays = (String) maxChoices.getSelectedItem();
			if ("0".equals(maxDays)) {
				if (hist != null) {
					hist.setVisible(false);
				}
			}
			else {
				if (hist != null) {
					hist.setVisible(true);
				}
			}
			if (choiceListener != null) {
				choiceListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "maxdaysallowed=" + maxDays));
			}
		}

		public void setHistogram(int bins[]) {
			// The histogram is created and laid out on first use, so it has a size before its bars
			// are placed.
			if (hist == null) {
				hist = new SimpleHistogram(owner);
				hist.addActionListener(this);
				add(hist);
				doLayout();
			}
			hist.setHistogram(bins);
			hist.repaint();
		}
	}

    // a very simple non-statistical unbiased bins histogram displayer

	private static class SimpleHistogram extends JPanel implements MouseListener {
		/**
		 * Bin counts currently shown, one bar per element.
		 */
		private int histogram[];
		/**
		 * Largest bin count, used to scale bar heights; 0 means there are no bars.
		 */
		private int maxbin;
		private Font smallPrint;
		private ActionListener windowListener;
		/**
		 * Bar under the last mouse press, cleared on release; mouseEntered skips this bar, so
		 * moving back over it with the button held does not toggle it again.
		 */
		private HistogramBar currentBar;
		private final UnconfirmedWorklist owner;

		public SimpleHistogram(UnconfirmedWorklist owner) {
			this.owner = owner;
			histogram = null;
			maxbin = 0;

			windowListener = null;
			currentBar = null;
			setBackground(new Color(128,128,255));		// todo flexible color scheme?
			setLayout(null);
			smallPrint = NCaseUI.getFont("unconfirmedorders.smallprint", new Font("Arial", Font.PLAIN, 10));
		}

		public void addActionListener(ActionListener listener) {
			windowListener = listener;
		}

		/**
		 * Counts the selected bars; every child is a HistogramBar, because setHistogram adds only
		 * bars.
		 */
		private int windowSize() {
			int wsb = 0;
			for (int i = 0; i < getComponentCount(); i++) {
				HistogramBar bar = (HistogramBar) getComponent(i);
				if (bar.getSelected()) {
					wsb++;
				}
			}
			return (wsb);
		}

		// update waitingWindow here with the indices of the selected bars,
		// null = no selection

		private void setWindow() {
			// Rebuilds waitingWindow from the indices of the selected bars in order, so bars 2 and
			// 5 give {2, 5}. With no selection it becomes null, and if it was already null nothing
			// is sent. The changewindow command then makes the worklist repaint its tree.
			int wsb = windowSize();
			if (wsb < 1) {
				if (owner.waitingWindow == null) return;
				owner.waitingWindow = null;
			}
			else {
				owner.waitingWindow = new int[wsb];
				int j = 0;
				for (int i = 0; i < getComponentCount(); i++) {
					HistogramBar bar = (HistogramBar) getComponent(i);
					if (bar.getSelected()) {
						owner.waitingWindow[j++] = i;
					}
				}
			}

			if (windowListener != null) {
				windowListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changewindow"));
			}
		}

		// Mouse pressed toggles a single bar, dragging with the left button toggles further bars.

		public void mouseClicked(MouseEvent me) {}

		public void mouseReleased(MouseEvent me) {
			currentBar = null;
		}

		/**
		 * A press toggles the pressed bar and clears every other bar, so pressing an already
		 * selected bar empties the selection.
		 */
		public void mousePressed(MouseEvent me) {
			currentBar = (HistogramBar) me.getSource();
			for (int i = 0; i < getComponentCount(); i++) {
				HistogramBar cb = (HistogramBar) getComponent(i);
				if (cb == currentBar)
					cb.setSelected(!cb.getSelected());
				else cb.setSelected(false);
			}
			setWindow();
		}

		public void mouseEntered(MouseEvent me) {
			HistogramBar cb = (HistogramBar) me.getSource();
			// Entering a bar with the left button held toggles it, which extends the selection
			// while dragging.
			if (SwingUtilities.isLeftMouseButton(me) && cb != currentBar) {
				cb.setSelected(!cb.getSelected());
				setWindow();
			}
		}

		private int indexOf(HistogramBar hb) {
			for (int i = 0; i < getComponentCount(); i++) {
				HistogramBar cb = (HistogramBar) getComponent(i);
				if (cb == hb) {
					return (i);
				}
			}
			return (-1);
		}

		public void mouseExited(MouseEvent me) {
		}

        /**
         * Layout is skipped until the bars exist and match the bin count. Heights are scaled to
         * the tallest bin: in a 92 pixel panel the usable height is 80, bars may rise 76 pixels,
         * and a bin of 5 with maxbin 10 gets 38 pixels. Bar width is the panel width divided by
         * the bin count, and the remainder is left empty at the right.
         */
        public void doLayout() {
			if (histogram == null || maxbin < 1)  {
				return;
			}
            int bc = getComponentCount();

            if (bc != histogram.length)
                return;

            Dimension dim = getSize();
            int barwidth = dim.width / bc;
			int top = 4;
			int descent = 12;						// fixed label descent
			int usableHeight = dim.height - descent;
            for (int i = 0; i < bc; i++) {
                Component child = getComponent(i);
                int barheight = histogram[i] * (usableHeight - top) / maxbin;
                child.setBounds(i*barwidth, usableHeight - barheight, barwidth, barheight);
            }
        }

		public void paint(Graphics g) {
			super.paint(g);
			Dimension dim = getSize();
			// The bottom 12 pixels form a white label strip below a black baseline.
			int fm = dim.height - 12; 				// constant additional 12 label descent
			g.setColor(Color.white);
			g.fillRect(0, fm, dim.width, dim.height - fm);
			g.setColor(Color.black);
			g.drawLine(0, fm, dim.width - 1, fm);

			g.setFont(smallPrint);
			FontMetrics fmetrics = g.getFontMetrics();

			boolean maxSeen = false;
			String  daysLabel = NCaseUI.getTranslation("Days");
			int	  daysLen = fmetrics.stringWidth(daysLabel);
			int   daysX   = dim.width - (daysLen+8);

			for (int i = 0; i < getComponentCount(); i++) {
				Rectangle r = getComponent(i).getBounds();

				// Every fifth bin gets a tick and its index; the index is dropped when it would
				// run into the Days label at the right.
				if ((i % 5) == 0) {
					String hi = i + "";
					int len = fmetrics.stringWidth(hi);
					int midx = r.x + r.width / 2;
					int x = midx - len/2;
					g.drawLine(midx, fm, midx, fm + 2);
					if (x + len < daysX) {
						g.drawString(hi, x, dim.height - 1);
					}
				}
				// The first bin holding maxbin is labelled with its count, to the right of the bar
				// in the left half of the panel and to the left otherwise.
				if (maxSeen == false && histogram[i] == maxbin) {
					String maxs = maxbin + " " + NCaseUI.getTranslation("Patients");
					if (r.x < dim.width / 2) {
						g.drawString(maxs, r.x + r.width + 2, r.y + fmetrics.getAscent());
					}
					else {
						int len = fmetrics.stringWidth(maxs);
						g.drawString(maxs, r.x - (len + 2), r.y + fmetrics.getAscent());
					}
					maxSeen = true;
				}
			}

			// also put this thing at the right margin
			g.drawString(daysLabel, dim.width - (daysLen + 2), dim.height - 1);
		}

		public void setHistogram(int bins[]) {

            // An identical histogram returns early, keeping the existing bars and the user's
            // waiting window.
            if (histogram != null && histogram.length == bins.length) {
                boolean equals = true; 					// optimistic
                for (int i = 0; i < bins.length; i++) {
                    if (bins[i] != histogram[i]) {
                        equals = false;
                        break;
                    }
                }
                if (equals) return;
            }

			histogram = bins;
			// New data clears the selection, and all bars are rebuilt.
			owner.waitingWindow = null;				// reset window on data change

			removeAll();
			maxbin = 0;

			for (int i = 0; i < bins.length; i++) {
				if (bins[i] > maxbin)
					maxbin = bins[i];
			}
			// When every bin is empty no bars are added, and doLayout then does nothing.
			if (maxbin < 1) return;

			Dimension dim = getSize();
			int barwidth = dim.width / histogram.length;
			int top = 4;
			int descent = 12;						// fixed label descent
			int usableHeight = dim.height - descent;

			String wait = NCaseUI.getTranslation("Waiting");
			String days	= NCaseUI.getTranslation("Days");
			String patients = NCaseUI.getTranslation("Patients");

			for (int i = 0; i < bins.length; i++) {
				// Shade grows with the bin index as (i + 1) * 255 / length: with 16 bins, bar 0
				// gets 15 and bar 15 gets 255, so longer waits show a deeper red.
				HistogramBar bar = new HistogramBar(owner, (i + 1) * 255 / bins.length);
				bar.addMouseListener(this);

				int binheight = bins[i] * (usableHeight - top) / maxbin;
				bar.setBounds(i*barwidth, usableHeight - binheight, barwidth, binheight);
				// The last bin reads as more than maxdays days, and bin 1 uses the singular Day.
				if (i == bins.length - 1)   // the .. long time! bin at the end
					bar.setToolTipText(wait + " >" + owner.maxdays + " " + days + ", " + bins[i] + " " + patients);
				else if (i == 1)
					bar.setToolTipText(wait + " " + i + " " + NCaseUI.getTranslation("Day") + ", " + bins[i] + " " + patients);
				else
					bar.setToolTipText(wait + " " + i + " " + days + ", " + bins[i] + " " + patients);

				add(bar);
			}
		}
	}
	// histogram bars must paint themselves and have their colors governed from the outside.

    private static class HistogramBar extends JPanel {

        /**
         * Alpha of the red fill, from 0 to 255.
         */
        private int shade;
        private boolean selected;
		private final UnconfirmedWorklist owner;

        public HistogramBar(UnconfirmedWorklist owner, int shade) {
			this.owner = owner;
            setBackground(Color.white);
            this.shade = shade; // 0 = white, 255 = red.
        }

        public void paint(Graphics g) {
            Dimension dim = getSize();
            Color fill;

            // Selected bars paint solid yellow; the others paint red with alpha set by shade.
            if (selected) {
                fill = Color.yellow;
            }
            else {
                fill = new Color(255, 0, 0, shade); 		// alpha govern red fill!
            }
            g.setColor(fill);
            g.fillRect(0,0,dim.width, dim.height);
        }

        /**
         * Repaints the bar at once so the selection shows immediately.
         */
        public void setSelected(boolean t) {
            selected = t;
            repaint();
        }

        public boolean getSelected() {
            return (selected);
        }
    }

	/**
 	 * Menu for delete reasons.
	 */
	private static class DeleteReasonsMenu extends JMenu {
		private final UnconfirmedWorklist owner;

		/**
		 * Builds the Delete submenu with two items whose commands, DeleteDuplicate and
		 * DeleteError, go to listener; actionPerformed turns them into the reasons
		 * Deleted=Duplicate and Deleted=Error.
		 */
		public DeleteReasonsMenu(UnconfirmedWorklist owner, ActionListener listener) {
			this.owner = owner;
			Dimension dim = new Dimension(24, 24);

			Thumbnail icon = new Thumbnail(NCaseUI.getIcon("trash.gif"));
			icon.setPreferredSize(dim);
            init(NCaseUI.getTranslation("Delete"), icon);

			Thumbnail dupicon   = new Thumbnail(NCaseUI.getIcon("twodays.gif"));
			dupicon.setPreferredSize(dim);
			JMenuItem dup = new JMenuItem(NCaseUI.getTranslation("Duplicate Order"), dupicon);
			dup.setActionCommand("DeleteDuplicate");
			dup.addActionListener(listener);
			add(dup);

			Thumbnail ccicon   = new Thumbnail(NCaseUI.getIcon("trashro.gif"));
			ccicon.setPreferredSize(dim);
			JMenuItem cc = new JMenuItem(NCaseUI.getTranslation("Erroneous Order"), ccicon);
			cc.setActionCommand("DeleteError");
			cc.addActionListener(listener);
			add(cc);
		}
	}
}
