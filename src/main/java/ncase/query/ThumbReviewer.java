/*
 * Runs a study review screen that pairs a thumbnail grid and a tools panel with the main display
 * held in splash. Data events from VirtualStudy sources arrive through dataUpdate. That method
 * starts the thumbnail request, feeds full-size series into the display and the grid, and reports
 * per-series load progress to the tools. User actions from the tools and the grid arrive as
 * command strings in actionPerformed. The series and prior selection commands suspend fetchQ, wait
 * for the FetchQSink loader to go idle, change the displayed data and then resume the queue. The
 * nested ThumbTable paints each cell through one shared TvCellRenderer, which uses
 * ThumbCellRenderer for images not yet loaded and steps cine frames on each timer-driven repaint.
 */
package ncase.query;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.swing.LabelledComponent;
import ncase.swing.Tv;
import ncase.swing.TvObject;
import ncase.swing.TvPane;
import ncase.swing.colour.ColorBarContainer;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * Acts as the action listener of its own thumbnail grid, so grid clicks come back into
 * actionPerformed as commands.
 */
public class ThumbReviewer extends StudyReviewer  {

	protected ThumbTable thumbs;
	/**
	 * Request queue created in the constructor and read by qLoader; several actionPerformed
	 * branches suspend and resume it around display changes.
	 */
	protected FetchQ fetchQ;
	/**
	 * Stays null until the first queryDone from vs creates and starts it; dispose relies on its
	 * catch when it was never created.
	 */
	protected FetchQSink qLoader;
	protected ReviewTools tools;

	public ThumbReviewer()
	{
		this("slice");
	}

	public ThumbReviewer(String mode)
	{
		super(mode);
		// fetchQ has to exist before queryDone can hand it to the loader thread.
		fetchQ = new FetchQ();
		tools = new ReviewTools(this,this);
	
		LabelledComponent tb = new LabelledComponent(null,tools);
		tb.setBgColor(ABLUE);
		addSideBarApplication("tools",tb,false);
		// Starts as a grid two columns wide and four rows high; the row count grows as thumbnails
		// are added.
		thumbs = new ThumbTable(this,2,4);
		thumbs.addActionListener(this);
		addSideBarApplication("thumbs",new LabelledComponent(NCaseUI.getTranslation("Thumbs"),new ThumbWrapper(this,thumbs)),false);
		

		splash.setFixedTitle(null); // okay to set new dataset
	}

	public void setStudy(String id,DicomStudyRootList inter,Hdr hd)
	{
		// The patient header reaches the tools before the superclass sets up the study.
		tools.setPatient(hd);
		super.setStudy(id,inter,hd);
	}

	protected void initThumbs()
	{
		// asks the study for all of its thumbnails
		try {
			vs.requestAllThumbs();
		}
		catch (Exception e) {
			// A failed request is only traced, not rethrown, so the reviewer still opens without
			// thumbnails.
			NCaseUI.trace("ThumbReviewer","requestAllThumbs failed:"+e,2);
		}
	}

////////////// methods called by the VirtualStudy:

	public void dataUpdate(DataFileEvent dfe)
	{
		int eid = dfe.eventId;

		// Event id 9 is handled differently depending on whether the source is vs.
		if (eid == 9) {
		 
		if (debug) System.out.println("ThumbReviewer is ready to read ANY data");

			// From any source other than vs, the selected priors are queued again and the tools
			// busy state is cleared, which is the state changepriors leaves set while a prior had
			// not started loading.
			if (dfe.eventSource != vs) {
				// this is a prior arriving
				fetchQ.addPriorsRequest(selectedPriors);
				tools.setBusy(false);
				return;
			}
			// For vs, thumbnails are requested before the tools are enabled.
			initThumbs();
			tools.enable();
		}
		
		else if (eid == 5) {

			// Event id 5 casts its source to VirtualStudy, so a source of any other type throws
			// ClassCastException here.
			VirtualStudy thisVS = (VirtualStudy)dfe.eventSource;

Object file = dfe.data;
// When the data is a Vector, each element's private action tag is read. An element carrying the
// value 1000 ends dataUpdate at once, so nothing below runs for that event. Any other element
// leads to isJoinableSet being called with the whole vector, once for each element.
if (file instanceof Vector) {
	Vector fullSizeSOPs = (Vector)file;
	for (int i=0; i<fullSizeSOPs.size(); i++) {
		Object oo = fullSizeSOPs.elementAt(i);
		String actionType = null;
		String sop= null;
		if (oo instanceof DataFile) {
			actionType = ((DataFile)oo).getString("[0x0009][0x3102]");
			sop = ((DataFile)oo).getString("[0x0008][0x0018]");
		}
		else if (oo instanceof MessageItem) {
			actionType = ((MessageItem)oo).getString("[0x0009][0x3102]");
			sop = ((MessageItem)oo).getString("[0x0008][0x0018]");
		}
	
		if ("1000".equals(actionType)) {
			if (debug) System.out.println("Thumbreviewer loaded real thumb "+sop);
			return;
		}
		if (debug) System.out.println("Thumbreviewer loaded non thumb "+actionType);
		
		thisVS.isJoinableSet(fullSizeSOPs);
		
	}
		
	
}

			Vector set = splash.getDataSet(); // null on the first load, non-null on updates
			
			// Finds the series in thisVS that holds dfe.data; a null or empty result ends the
			// event after the loading flag has been cleared.
			Vector subset = thisVS.getSeriesContaining(dfe.data);
			
			splash.setLoading(false);

			if (subset == null || subset.size() < 1) {
				NCaseUI.trace("ThumbReviewer","Waiting for fullsize subset got nothing for "+dfe.data+" Set="+subset,3);
				return;
			}

			// Only a first load with more than one item goes through the prepareFirstDataSet hook.
			if (set == null && subset.size() > 1) {
					subset = prepareFirstDataSet(subset);
			}
			
			if (debug) System.out.println("ThumbReviewer fullsize subset= "+subset.size());

			// Only series from vs are added to the thumbnail grid; series from priors reach the
			// display only.
			if (thisVS == vs) {
				thumbs.addSeries(subset);
			}
			
			int imageCount = 0;
			if (set == null) {
				if (debug) System.out.println("ThumbReviewer fullsize 1st subset= "+subset);
				splash.setDataSet(subset,null);
				splash.setLoading(false);
				set = subset;			
				imageCount+=subset.size();
				
				// Repaints directly on the event thread; otherwise it blocks in invokeAndWait
				// until the QuickPainter runnable has run there, and any exception is dropped.
				if (SwingUtilities.isEventDispatchThread()) {
					splash.repaint();
				}
				else try {
					SwingUtilities.invokeAndWait(new QuickPainter(splash));
				}
				catch (Exception tt) {}
				
				// The grid's selection is synced to the images the display now lists.
				String [] theImages = splash.listAllImages(true);
				if (theImages != null) {
					thumbs.setSelectedImages(theImages);
				}

}
			
			else {
				
			// On later events each item becomes an incremental change list against the existing
			// set. A MessageDataFile supplies its own change list, but is skipped while its first
			// entry is still null or an EmptyDataFile. Any other item is wrapped in a one-element
			// list.
			for (int i=0; i<subset.size(); i++) {
				Object o = subset.elementAt(i);
				Vector change = null;
				if (o instanceof MessageDataFile) {
					MessageDataFile mdf = (MessageDataFile)o;
					Object firstThing =  mdf.getDataAt(0);
					if (firstThing == null || firstThing instanceof EmptyDataFile) {
						if (debug) System.out.println("ThumbReviewer UPDATE no data yet");
						continue;
					}
						
					change = mdf.getChanges();

				}
				else {
					change = new Vector();
					change.addElement(o);
				}

				if (debug) {

					if (change == null) {
						System.out.println("ThumbReviewer fullsize update subset NULL changes");
					}
					else {
						System.out.println("ThumbReviewer fullsize update subset= "+change.size());	
					}
				}
				
			// A null or empty change list leaves the display as it is.
			if (change==null || change.size() < 1) {
				
			}
			else {
				// update existing viewer, only set new resolution images
				splash.setDataSet(set,change);
				imageCount+=change.size();
			}

			}
			}

			// keep the tools panel up to date
			tools.setDisplayedSeries(splash.listAllSeries(),null);

			// update the progress of each displayed series that has not fully loaded yet
			Vector doneSeries = new Vector();
			int completed = 0;
			// Each file in set not yet flagged complete is reported, but only once per series per
			// event, because doneSeries filters repeats. A frame counts as loaded when thisVS has
			// a medium or high resolution copy of its SOP; for example, 12 of 20 frames gives
			// setProgress(uid,"12","20"). Once all frames are loaded, review.loaded.all is stored
			// on the file so later events skip it.
			for (int i=0; i<set.size(); i++) {
				Object o = set.elementAt(i);
				if (o instanceof DataFile) {
					DataFile df = (DataFile)o;
					if (!df.getBoolean("review.loaded.all")) {
						String seriesUID = df.getString("[0x0020][0x000e]");
						if (seriesUID != null && !doneSeries.contains(seriesUID)) {
							doneSeries.addElement(seriesUID);
							int loaded = 0;
							for (int j=0; j<df.dimension[2]; j++) {
								if (thisVS.hasMediumOrHiRes(df.getString("[0x0008][0x0018]",j))) loaded++;
							}
							if (loaded == df.dimension[2]) {
								df.put("review.loaded.all","true");
								completed++;
							}
							tools.setProgress(seriesUID,""+loaded,""+df.dimension[2]);
						}
					}
				}
			}
			doneSeries.clear();
	
			return;
		
		}
	}

	/**
	 * The vector returned here replaces subset for the first display, the thumbnail grid and the
	 * progress loop.
	 */
	protected Vector prepareFirstDataSet(Vector subset) {
		// hook to adjust a first data set of more than one SOP
		return subset;
	}

	public void queryDone(Object res,Object source)
	{
		// Results whose source is not vs are dropped before any state changes.
		if (source != vs) return; // priors are not handled here

		// A series list feeds the tools panel and queues the first series.
		if (res instanceof DicomSeriesList) {
			DicomSeriesList dsl = (DicomSeriesList)res;
			tools.setSeriesList(dsl);
			addFirstFetch();
		}

		// The loader thread is created and started only once, on the first result from vs, and it
		// reads from fetchQ.
		if (qLoader == null) {
			qLoader = new FetchQSink(this,fetchQ);
			qLoader.start();
		}
	}

	protected void addFirstFetch()
	{
		fetchQ.addRequest(0); // idx of 1st series, always		
	}

	/**
	 * Incremental query updates are ignored.
	 */
	public void queryUpdate(Object res,Object source,Object det) { }

	/**
	 * Each part is disposed in its own try, so one failure, or a qLoader that was never created,
	 * does not stop the rest. The fields are nulled afterwards, so later calls that use them would
	 * find null.
	 */
	public void dispose()
	{
		super.dispose();
		try {
			thumbs.dispose();
		}
		catch (Exception e) {
		}
		thumbs = null;
		try {
			qLoader.dispose();
		}
		catch (Exception e) {
		}
		qLoader=null;
		try {
			tools.dispose();
		}
		catch (Exception e) {
		}
		tools=null;
		try {
			fetchQ.dispose();
		}
		catch (Exception e) {
		}
		fetchQ = null;

		
	}

	/**
	 * Dispatches on the command string, one branch per prefix or exact command; an unmatched
	 * command does nothing.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		
		if (cmd.startsWith("progress[")) {
			// Parses commands of the form progress[uid]=loaded/total. For example,
			// progress[1.2.3]=5/10 gives serUid "1.2.3", ints "5" and total "10". The comparison
			// below is on the strings, not on numbers.
			String serUid = cmd.substring(9,cmd.indexOf("]"));

			String thngs = cmd.substring(cmd.indexOf("=")+1);
			int slashpos = thngs.indexOf("/");
			String ints = thngs.substring(0,slashpos);
			String total = thngs.substring(slashpos+1);
			// Equal counts mean the series is complete, so its progress indicator is hidden and
			// NCaseUI.gc is called.
			if (ints.equals(total)) {
				splash.setProgressVisible(serUid,false);
				NCaseUI.gc();
			}
			else splash.setProgress(serUid,ints,total);
		}
		
		else if ("wavelet".equals(cmd)) {
			// toggle
			if ("GZIP".equals(prefMethod)) {
				tools.setButtonPressed("wavelet",true);
				prefMethod="1.2.840.10008.1.2.4.91";				
				NCaseUI.addProperty(propPrefix+"review.usewavelet","true");
			}
			else {
				tools.setButtonPressed("wavelet",false);
				prefMethod="GZIP";
				NCaseUI.addProperty(propPrefix+"review.usewavelet","false");
			}
			try {
				NCaseUI.saveLocalProps();
			}
			catch (Exception e) {
			}
		}
		else if (cmd.startsWith("wc=")) {
			// event sent if the compression slider is changed
			prefComp = NCaseUI.getInteger(propPrefix+"review.wavelet.ratio",4);
			splash.setPreferredCompression(prefComp);		
		}
		
		else if (cmd.startsWith("preset=")) {
			// apply the window preset of that name
			WindowPreset [] presets = NCaseUI.getAllPresetWindows(splash.getPrimaryModality());
			if (presets == null || presets.length < 1) return;

			String name = cmd.substring(7);
			for (int xx=0; xx<presets.length; xx++) {
					if (name.equalsIgnoreCase(presets[xx].name)) {
						splash.getSplash().setWindowPreset(presets[xx]);
						return;
					}
				}
			}
			
		else if ("win1".equals(cmd)) {
			// win1 and win2 select default window index 0 and 1, on both the tools and the
			// display.
			tools.setDefaultWindowIndex(0);
			splash.setDefaultWindowIndex(0);
		}
		else if ("win2".equals(cmd)) {
			tools.setDefaultWindowIndex(1);
			splash.setDefaultWindowIndex(1);
		}
		
		
		else if ("autoscroll".equals(cmd)) {
			// The new autoscroll state is the inverse of the tools button's current state, and it
			// is also persisted.
			boolean scrolling=tools.getButtonPressed("autoscroll");
			tools.setButtonPressed("autoscroll",!scrolling);
			splash.setPrefersAutoscroll(!scrolling);
			NCaseUI.addProperty(propPrefix+"review.autoscroll",""+(!scrolling));
			try {
				 NCaseUI.saveLocalProps();
			}
			catch (Exception e) {
			}
		}
		
		else if (cmd.startsWith("selseries=")) {
		// get the data on demand and stick it in splash
	
		tools.setBusy(true);
		thumbs.setBusy(true);
		// Suspends the queue, then polls every 200 ms until qLoader stops fetching and no
		// unsatisfied requests remain, so that the display swap below happens with no fetch in
		// progress.
		fetchQ.suspend();

		
			// substring(10) strips the "selseries=" prefix.
			String uid = cmd.substring(10);
			int idx = vs.getIndexOf(uid);
			// An unknown UID returns here after clearing busy and resuming the queue.
			if (idx < 0) {
				tools.setBusy(false);
				thumbs.setBusy(false);
				fetchQ.resume();
				return;
			}

			if (qLoader != null) while (qLoader.isFetching()) {
				try { Thread.sleep(200); }
				catch (Exception e) { return; }
			}
			while (getUnsatisfiedQLength() > 0) {

				try { Thread.sleep(200); }
				catch (Exception e) { return; }
			}


			fetchQ.insert(idx);
		
			Vector subset = vs.getSeries(uid);
			splash.removeKillerBs();
			splash.dropAllProgress();
			// Setting a null set first clears the display, so the new series replaces the old one
			// instead of being merged as changes.
			splash.setDataSet(null,null);
			splash.setDataSet(subset,null);

			// count the images and those already loaded at medium or high resolution
			int cnt = 0;
			int lds = 0;
			for (int i=0; i<subset.size(); i++) {
				Object o = subset.elementAt(i);
				if (o instanceof DataFile) {
					DataFile df = (DataFile)o;
					cnt+=df.dimension[2];
					// A single-frame file checks its one SOP, and a multi-frame file checks each
					// frame's SOP. For example, files of 1 and 30 frames give cnt 31, with lds
					// counting those held at medium or high resolution.
					if (df. dimension[2] < 2) {
						String sop = df.getString("[0x0008][0x0018]");
						if (vs.hasMediumOrHiRes(sop)) lds++;
					}
					else for (int j=0; j<df.dimension[2]; j++) { 
						String sop = df.getString("[0x0008][0x0018]",j);
						if (vs.hasMediumOrHiRes(sop)) lds++;
					
					}
				}
			}


			tools.setProgress(uid,""+lds,""+cnt);
						
			tools.setDisplayedSeries(splash.listAllSeries(),null);
			tools.setDisplayedPriors(null);

			tools.setBusy(false); 

		thumbs.setSelectedImages(splash.listAllImages(true));
		thumbs.setBusy(false);
		
		fetchQ.resume();
		}

		else if (cmd.startsWith("addseries=")) {
		// get the data on demand and add it to splash
	
		tools.setBusy(true);
		thumbs.setBusy(true);
		// Same suspend-and-wait order as selseries, but here the wait happens before the UID is
		// looked up.
		fetchQ.suspend();
		
		if (qLoader != null) while (qLoader.isFetching()) {
				if (debug) System.out.println("ThumbReviewer Add Wait for suspend");
				try { Thread.sleep(200); }
				catch (Exception e) { return; }
		}
		while (getUnsatisfiedQLength() > 0) {
				if (debug) System.out.println("ThumbReviewer Add Wait for Q");
				try { Thread.sleep(200); }
				catch (Exception e) { return; }
		}
		
			String uid = cmd.substring(10);
			
			if (debug) System.out.println("ThumbReviewer add="+uid);

			int idx = vs.getIndexOf(uid);
			if (idx < 0) {
				tools.setBusy(false);
				thumbs.setBusy(false);
				fetchQ.resume();
				return;
			}
			Vector subset = vs.getSeries(uid);
			if (debug) System.out.println("ThumbReviewer add series comps="+subset.size());
			// The series is added next to what is already shown; addKillerBs is then called with
			// this as listener and the floaters are laid out again.
			splash.addDataSet(subset);
			splash.addKillerBs(this);
			splash.layoutFloaters();

			fetchQ.insert(idx);

			tools.setDisplayedSeries(splash.listAllSeries(),null);
			tools.setBusy(false);

			thumbs.setSelectedImages(splash.listAllImages(true));
			thumbs.setBusy(false);
		fetchQ.resume();
		}

		else if ("selimages".equals(cmd)) {
		
		
		// Reached from ThumbTable.mousePressed, which has already set the grid busy. This branch
		// clears both busy states at its end whether or not any images were selected.
		tools.setBusy(true);

		Vector images = thumbs.getSelectedImages();

		if (images != null && images.size() > 0) {
		
		
			splash.removeKillerBs();
			splash.dropAllProgress();
			splash.setDataSet(null,null);
		splash.setDataSet(images,null); // okay to set new dataset
		// addKillerBs is called only when more than one Tv is displayed.
		if (splash.getTvCount() > 1) {
			splash.addKillerBs(this);
			splash.layoutFloaters();
		}

			tools.setDisplayedSeries(splash.listAllSeries(),null);
			
			// Requests the images that are not yet loaded. A stand-alone MessageDataFile is first
			// replaced by its first entry. Any EmptyDataFile with both a series UID and a SOP UID
			// shows the loading message and asks vs for that image at prefComp. Request failures
			// are printed and the loop goes on.
			for (int i=0; i<images.size(); i++) {
				Object img = images.elementAt(i);
				if (img instanceof MessageDataFile) {
					MessageDataFile mdf = (MessageDataFile)img;
					// stand-alone image
					if (mdf.dimension[2] == 1) {
						img = mdf.getDataAt(0);
					}
	
				}

				if (img instanceof EmptyDataFile) {
					EmptyDataFile edf = (EmptyDataFile)img;
					String uid = edf.getString("[0x0020][0x000e]");
					String sop = edf.getString("[0x0008][0x0018]");
					if (uid != null && sop != null) {
					splash.setLoading(NCaseUI.getTranslation("Loading")+"...",true);
						try {
							vs.getImages(uid,sop,prefComp);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
			tools.setBusy(false);
			thumbs.setBusy(false);
		}

		else if ("changepriors".equals(cmd)) {

			// get the data on demand and stick it in splash
		
			tools.setBusy(true);
			thumbs.setBusy(true);
			fetchQ.suspend();
		
		
		if (qLoader != null) while (qLoader.isFetching()) {
				if (debug) System.out.println("ThumbReviewer Add Wait for suspend");
				try { Thread.sleep(200); }
				catch (Exception e) { return; }
		}
		while (getUnsatisfiedQLength() > 0) {
				if (debug) System.out.println("ThumbReviewer Add Wait for Q");
				try { Thread.sleep(200); }
				catch (Exception e) { return; }
		}
		
		
			// Priors are removed from the display first, so a shorter or empty selection drops the
			// ones no longer chosen.
			splash.removePriors(vs.getStudyUID());

			
			selectedPriors = tools.getSelectedPriors();
			// With nothing selected, the priors stay removed and the branch only clears busy and
			// resumes the queue.
			if (selectedPriors == null || selectedPriors.size() < 1) {
				tools.setBusy(false);
				fetchQ.resume();
				thumbs.setBusy(false);
				return;
			}
			boolean more = false;
			for (int i=0; i<selectedPriors.size(); i++) {
				Hdr fsin = (Hdr)selectedPriors.elementAt(i);
				String studyUID = fsin.getString("[0x0020][0x000d]");
				String seriesUID = fsin.getString("[0x0020][0x000e]");
				String sopUID = fsin.getString("[0x0008][0x0018]");
				VirtualStudy virt = getVirtualPrior(studyUID,fsin);
				// A prior that has started loading is shown at once. Its whole series is used when
				// the header has no SOP UID; otherwise only the series items whose SOP matches are
				// kept.
				if (virt.hasStartedLoading()) {
					Vector subset = null;
					if (sopUID == null) subset = virt.getSeries(seriesUID);
					else {
						subset = virt.getSeriesContaining(fsin);
						if (subset != null && subset.size() > 1) {
							Vector one = new Vector();
							for (int aa=0; aa<subset.size(); aa++) {
								Object oo = subset.elementAt(aa);
								if (oo instanceof MessageDataFile) {
									MessageDataFile mdf = (MessageDataFile)oo;
									// The item's SOP falls back to the tag with a [0] suffix, and
									// then to an empty string, before it is trimmed and compared.
									String thisSOP = mdf.getString("[0x0008][0x0018]",mdf.getString("[0x0008][0x0018][0]","")).trim();
									if (sopUID.equals(thisSOP)) one.addElement(oo);
								}
							}

							subset = one;
						}
					}

					if (subset != null && subset.size() > 0) splash.addDataSet(subset);
				}			
				else {
					// more becomes true when any prior has not started loading, which keeps the
					// tools busy until the id 9 event from that prior clears it.
					more = true;
					splash.addTvFor(studyUID,seriesUID,sopUID,fsin);
				
				}
				}
			
			splash.addKillerBs(this);
			splash.layoutFloaters();
			// Every selected prior is queued, whether it is already loading or not.
			fetchQ.addPriorsRequest(selectedPriors);
			tools.setBusy(more);
	
			thumbs.setBusy(false);
			fetchQ.resume();
		}

		else if ("killtv".equals(cmd)) {


			Object o = ae.getSource();
			if (o instanceof TvObject) {
				// tvClass is resolved on first use and cached; a source that is not inside a Tv
				// ends the command.
				Tv t = (Tv)SwingUtilities.getAncestorOfClass(tvClass==null?(tvClass=classForName("ncase.swing.Tv")):tvClass,(TvObject)o);
				if (t == null) return;
				splash.removeTv(t);
				splash.layoutFloaters();		
			
			}
			String [] serUIDs = splash.listAllSeries();
			tools.setDisplayedSeries(serUIDs,null); // refresh
			// Once fewer than two series remain, removeKillerBs is called.
			if (serUIDs == null || serUIDs.length < 2) {
				splash.removeKillerBs();
			}

			tools.setDisplayedPriors(splash.getDisplayedPriors());
			thumbs.setSelectedImages(splash.listAllImages(true));
		
		}

		else if ("sernext".equals(cmd)) {
			// sernext and serback step the tools' series by +1 and -1.
			tools.stepSeries(1);
		}

		else if ("serback".equals(cmd)) {
			tools.stepSeries(-1);
		}
		
	}

	/**
	 * Class objects resolved on first use through classForName and reused in later
	 * getAncestorOfClass lookups.
	 */
	static Class labelledComponentClass;
	static Class tvClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers can use it
	 * inside expressions without a try.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Draws a placeholder cell for an image that is not loaded yet.
	 */
	protected static class ThumbCellRenderer extends JPanel {

		/**
		 * Caches one Thumbnail per EmptyDataFile key, so repaints reuse it instead of building a
		 * new one.
		 */
		private Hashtable icons;
		private Thumbnail thumb;
		private boolean selected;

		private final ThumbReviewer reviewer;

		public ThumbCellRenderer(ThumbReviewer reviewer) {
			this.reviewer = reviewer;

			icons = new Hashtable();
			setFont(new Font("Arial",Font.BOLD,12));
		}

		public void setData(EmptyDataFile edf) {
			thumb = (Thumbnail)icons.get(edf);
			if (thumb == null) {
				// The modality tag chooses the icon file, with OT when the tag is missing; the
				// frame count becomes the thumbnail's label.
				String ff = edf.getString("[0x0008][0x0060]","OT");
				thumb = new Thumbnail(NCaseUI.getIcon("modality/eg/"+ff+".jpg"),""+edf.dimension[2]);
				icons.put(edf,thumb);
			}
		}

		public void paint(Graphics g) {
			Dimension d = getSize();

			// With no data set, the cell is filled black. Either way, the translated prompt is
			// drawn in white at half the cell height.
			if (thumb == null) {
				g.setColor(Color.black);
				g.fillRect(0,0,d.width,d.height);
			}
			else {
				thumb.setPreferredSize(d);
				thumb.paintIcon(this,g,0,0);
			}

			g.setColor(Color.white);
			g.setFont(getFont());
			g.drawString(NCaseUI.getTranslation("Click to view"),4,d.height/2);
		}

		public void setSelected(boolean b) {
			selected = b;
		}
	}

	/**
	 * A single component restamped for every cell during ThumbTable.paint, so each call must fully
	 * reset it; getTvCellRendererComponent begins by clearing the pane.
	 */
	protected static class TvCellRenderer extends JComponent {

		private TvPane pane;
		private ColorBarContainer colorBars;
		private ThumbCellRenderer cellRenderer;
		private Thumbnail reportThumb;
		/**
		 * Current cine frame for each trimmed SOP UID, advanced by every getFrameFor call.
		 */
		Hashtable frame;

		private final ThumbReviewer reviewer;

		public TvCellRenderer(ThumbReviewer reviewer) {
			this.reviewer = reviewer;

			reportThumb = new Thumbnail(NCaseUI.getIcon("report.gif"));
			frame = new Hashtable();
			setLayout(null);
			pane = new TvPane();
			colorBars = new ColorBarContainer();
			cellRenderer = new ThumbCellRenderer(reviewer);
			pane.setParentColorBar(colorBars);
			add(pane);
		}

		/**
		 * Chooses by data type. A MessageItem is wrapped in a new MessageDataFile and shown at
		 * frame 0. A stand-alone MessageDataFile whose first entry is an EmptyDataFile, or a bare
		 * EmptyDataFile, is handed to the placeholder renderer instead. Other DataFiles are shown
		 * at the frame getFrameFor picks.
		 */
		public Component getTvCellRendererComponent(Vector v,Object o,int row,boolean selected,boolean hasFocus) {
			colorBars.setDefaultWindowInstalled(false);
			pane.clearData();
			if (o != null) {
				if (o instanceof MessageItem) {
					try {
						MessageDataFile mdf = new MessageDataFile((MessageItem)o);
						pane.setData(mdf,0);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (o instanceof MessageDataFile) {
					MessageDataFile mdf = (MessageDataFile)o;
					if (mdf.dimension[2] == 1) {
						// stand-alone image series
						Object first = mdf.getDataAt(0);
						if (first instanceof EmptyDataFile) {
							cellRenderer.setData((EmptyDataFile)first);
							cellRenderer.setSelected(selected);
							return cellRenderer;
						}
						else {
							pane.setData(mdf,0);
						}
					}
					else {
						// cines and multiframe
						int fr = getFrameFor(o);
						pane.setData(mdf,fr);
					}
				}
				else if (o instanceof EmptyDataFile) {
					cellRenderer.setData((EmptyDataFile)o);
					cellRenderer.setSelected(selected);
					return cellRenderer;
				}
				else if (o instanceof DataFile) {
					String uid = ((DataFile)o).getString("[0x0008][0x0016]","");
					// When the class UID starts with this prefix, the report icon's image is
					// displayed in place of the file.
					if (uid.startsWith("1.2.840.10008.5.1.4.1.1.88")) {
						// a structured report, shown as the report icon
						o = reportThumb.getDicomImage();
					}
					try {
						pane.setData((DataFile)o,getFrameFor(o));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					System.out.println("ThumbR set unknown data in tv renderer="+o);
					pane.clearData();
				}
			}

			pane.layoutTvPane();
			pane.setIncludedInSubset(selected);
			pane.setMVC(true);
			return this;
		}

		/**
		 * Returns 0 for anything that is not a multi-frame DataFile preferring cine. Otherwise
		 * each call moves one frame on and wraps at the end. For example, with 3 frames,
		 * successive calls give 0, 1, 2, 0.
		 */
		private int getFrameFor(Object o) {
			if (o instanceof DataFile) {
				DataFile df = (DataFile)o;
				if (df.dimension[2] < 2) return 0;
				if (!df.prefersCine()) {
					return 0;
				}
				String uid = df.getString("[0x0008][0x0018]");
				if (uid == null) return 0;
				Integer fr = (Integer)frame.get(uid.trim());
				if (fr == null) {
					fr = new Integer(0);
					frame.put(uid.trim(),fr);
					return 0;
				}
				else {
					int val = fr.intValue()+1;
					if (val >= df.dimension[2]) val = 0;
					fr = new Integer(val);
					frame.put(uid.trim(),fr);
					return val;
				}
			}
			return 0;
		}

		/**
		 * The pane always fills the whole cell.
		 */
		public void doLayout() {
			Dimension d = getSize();
			pane.setBounds(0,0,d.width,d.height);
			pane.doLayout();
		}
	}
	
	/**
	 * Scroll pane around the ThumbTable with a fixed preferred size, whatever the number of
	 * thumbnails.
	 */
	private static class ThumbWrapper extends JScrollPane {

		private final ThumbReviewer reviewer;

		public ThumbWrapper(ThumbReviewer reviewer,ThumbTable thumbs) {
			super(thumbs);
			this.reviewer = reviewer;
		}

		public Dimension getPreferredSize() {
			// fits two across by default
			return new Dimension(128,256);
		}
	}
	
	/**
	 * Grid of square thumbnail cells in row-major order, cols wide. Mouse presses change the
	 * selection and fire selimages to the single listener.
	 */
	protected static class ThumbTable extends JPanel implements MouseListener, ActionListener {

		/**
		 * Trimmed SOP UIDs in the order they were first added; a cell's index in the grid is its
		 * index in this vector.
		 */
		private Vector uidsInOrder;
		/**
		 * Maps each trimmed SOP UID to its latest data object.
		 */
		private Hashtable thumbs;
		private int rows;
		private int cols;
		private TvCellRenderer renderer;
		/**
		 * Replaced as a whole whenever it changes; null means nothing is selected.
		 */
		private String [] selectedUIDs;
		private ActionListener listener;
		/**
		 * Created on the first cine series; it fires every 40 ms, and each firing repaints the
		 * grid, which steps every cine frame.
		 */
		private Timer cineTimer;

		private final ThumbReviewer reviewer;

		public ThumbTable(ThumbReviewer reviewer,int cols,int rows) {
			this.reviewer = reviewer;

			selectedUIDs = null;
			listener = null;
			this.rows = rows;
			this.cols = cols;
			uidsInOrder = new Vector();
			thumbs = new Hashtable();
			renderer = new TvCellRenderer(reviewer);
			setBackground(DBLUE);
			addMouseListener(this);
			enableEvents(AWTEvent.KEY_EVENT_MASK|AWTEvent.INPUT_METHOD_EVENT_MASK);
		}

		/**
		 * Holds one listener only; a second call replaces the first.
		 */
		public void addActionListener(ActionListener al) {
			listener = al;
		}

		public void setSelectedImages(String [] selectedUIDs) {
			this.selectedUIDs = selectedUIDs;
			repaint();
		}

		/**
		 * A busy grid is disabled, so mousePressed ignores clicks, and the cine timer is paused
		 * until busy is cleared.
		 */
		public void setBusy(boolean busy) {
			setEnabled(!busy);
			if (busy) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (cineTimer != null) cineTimer.stop();
			}
			else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if (cineTimer != null) cineTimer.restart();
			}
		}

		/**
		 * Maps each selected UID to its object; a UID not in the table gives a null element.
		 */
		public Vector getSelectedImages() {
			if (selectedUIDs == null) return null;
			Vector v = new Vector();
			for (int i=0; i<selectedUIDs.length; i++) {
				v.addElement(thumbs.get(selectedUIDs[i]));
			}
			return v;
		}

		public void addSeries(Vector series) {
			if (series == null) return;
			boolean hasCine = false;
			for (int i=0; i<series.size(); i++) {
				Object o = series.elementAt(i);
				String uid = null;
				if (o instanceof MessageItem) {
					uid = ((MessageItem)o).getString("[0x0008][0x0018]");
				}
				else if (o instanceof MessageDataFile) {
					MessageDataFile mdf = (MessageDataFile)o;
					// Multi-frame MessageDataFiles get no UID and are skipped with a message.
					if (mdf.dimension[2] > 1) {
						System.out.println("ThumbTable does not support exotica");	
					}
					else uid = mdf.getString("[0x0008][0x0018]");
				}
				else if (o instanceof DataFile) {
					uid = ((DataFile)o).getString("[0x0008][0x0018]");
				}
				
				if (uid == null ) {
					System.out.println("ThumbTable cant add null sopuid");
					continue;
				}
		
				uid = uid.trim();
					
				// A UID already present keeps its position, but its object is replaced.
				if (getIndexOfThumb(uid) < 0) {
					uidsInOrder.addElement(uid);
				}
				
				thumbs.put(uid,o);
				hasCine |= objectIsCineable(o);
			}

			// The component is resized to its preferred size, so the scroll pane sees the new
			// height.
			setSize(getPreferredSize());

			// The timer is started only once, when the first cineable item arrives; otherwise the
			// grid just repaints.
			if (cineTimer == null && hasCine) {
				cineTimer = new Timer(40,this);
				cineTimer.setRepeats(true);
				cineTimer.setCoalesce(true);
				cineTimer.start();
			}
			else repaint();
		}
	
	/**
	 * Called by the cine timer.
	 */
	public void actionPerformed(ActionEvent ae) {
		repaint();
	}
	
	private boolean objectIsCineable(Object o) {
			boolean ret = false;
			if (o instanceof MessageDataFile) {
				ret = ((MessageDataFile)o).prefersCine(0);
			}
			else if (o instanceof DataFile) {
				ret = ((DataFile)o).prefersCine();
			}
			else if (o instanceof MessageItem) {
				// does not iterate the file just yet
				MessageItem mi = (MessageItem)o;
			
				// A MessageItem is judged from its tags alone. It needs a frame count of at least
				// 2; a missing or unparseable value counts as 0.
				String s = mi.getString("[0x0028][0x0008]");
				int nos = 0;
				try { nos = Integer.parseInt(s.trim()); }
				catch(Exception i) {}
				if (nos < 2) return false;

				// the image type, or else the series description
				String cnss = mi.getString("[0x0008][0x0008]");
				// The first tag is used, and the second only when the first is missing. Any of the
				// keywords, checked upper-cased in the system locale, marks the item as cine; the
				// plain GATED test also covers the two tomo phrases.
				if (cnss==null) cnss = mi.getString("[0x0008][0x0041]");
				if (cnss != null) {
					s = cnss.trim();
					String cncs = s.toUpperCase(NCaseUI.getSystemLocale());
					if (cncs.indexOf("DYNAMIC") >= 0) ret = true;
					else if (cncs.indexOf("RECON GATED TOMO") >= 0) ret = true;
					else if (cncs.indexOf("GATED RECON TOMO") >= 0) ret = true;
					else if (cncs.indexOf("SINGLE PLANE") >=0) ret = true;
					else if (cncs.indexOf("GATED") >= 0) ret = true;
				}

				// ultrasound with a frame time counts as cine
				if (!ret) {
					// Ultrasound counts as cine only when the frame time tag is present.
					String cncs = mi.getString("[0x0018][0x1063]");
					String cqss = mi.getString("[0x0008][0x0060]");
					if (cncs != null && cqss != null) {
						cncs = cncs.trim();	// Frame Time tag is present
						s = cqss.trim();
						if ("US".equals(s) || "USM".equals(s)) {
							ret = true;
						}
					}
				}

				if (!ret) {
					// Any value in this tag marks the item as cine.
					Object value = mi.getValue("[0x0018][0x2001]");
					if (value != null) {
						ret = true;
					}
				}			
				
			}
			return ret;
	}
		
	public void mousePressed(MouseEvent me)
	{
		// Presses are ignored while busy or when nobody listens.
		if (!isEnabled()) return;

		if (listener == null) return;
		
		int idx = getIndexOfThumbAt(me.getX(),me.getY());
		if (idx >= 0) {
			// The grid is set busy before the listener runs; the selimages handler is what clears
			// it again.
			setBusy(true);
			if (me.isControlDown()) {
				// toggles this thumb in the selection
				if (isSelected(idx)) {
					// Ctrl on a selected thumb removes it, but never the last remaining selection.
					if (selectedUIDs == null || selectedUIDs.length < 2) {
						setBusy(false);
						return;
					}
					String rem = (String)uidsInOrder.elementAt(idx);
					String [] nuss = new String[selectedUIDs.length-1];
					int ctt = 0;
					for (int i=0; i<selectedUIDs.length; i++) {
						if (!rem.equals(selectedUIDs[i])) {
							nuss[ctt++] = selectedUIDs[i];
						}
					}
					selectedUIDs = nuss;
				}
				else if (selectedUIDs == null || selectedUIDs.length < 1) {
					selectedUIDs = new String[1];
					selectedUIDs[0] = (String)uidsInOrder.elementAt(idx);
				}

				else {
					String [] nuss = new String[selectedUIDs.length+1];
					System.arraycopy(selectedUIDs,0,nuss,0,selectedUIDs.length);
					nuss[selectedUIDs.length] = (String)uidsInOrder.elementAt(idx);
					selectedUIDs = nuss;
				}
			}
			else if (me.isShiftDown()) {
				// adds range to selection, doesnt clear any other selected ones
				if (selectedUIDs == null || selectedUIDs.length < 1) {
					selectedUIDs = new String[1];
					selectedUIDs[0] = (String)uidsInOrder.elementAt(idx);
				}
				else {
					// Shift extends the selection from the nearest selected thumb to the clicked
					// one. For example, with only index 1 selected, shift on 4 adds 2, 3 and 4.
					int last = getLastSelectionBefore(idx);
					if (last >= 0) {
						// lower bound of selection found (clicked higher than lower limit)
						for (int i=last; i<=idx; i++) {
							if (isSelected(i)) continue;
							String [] nuss = new String[selectedUIDs.length+1];
							System.arraycopy(selectedUIDs,0,nuss,0,selectedUIDs.length);
							nuss[selectedUIDs.length] = (String)uidsInOrder.elementAt(i);
							selectedUIDs = nuss;
						}
					}
					else if ((last = getFirstSelectionAfter(idx)) > idx) {
						for (int i=idx; i<=last; i++) {
							if (isSelected(i)) continue;
							String [] nuss = new String[selectedUIDs.length+1];
							System.arraycopy(selectedUIDs,0,nuss,0,selectedUIDs.length);
							nuss[selectedUIDs.length] = (String)uidsInOrder.elementAt(i);
							selectedUIDs = nuss;
						}
					}
					else {
						// With no selection on either side, only the clicked thumb is added.
						if (isSelected(idx)) {
							setBusy(false);
							return; // no need to repaint!!
						}
						String [] nuss = new String[selectedUIDs.length+1];
						System.arraycopy(selectedUIDs,0,nuss,0,selectedUIDs.length);
						nuss[selectedUIDs.length] = (String)uidsInOrder.elementAt(idx);
						selectedUIDs = nuss;
					}
				}
			}
			// plain click: clear selection, select this one only
			else {
				selectedUIDs = new String[1];
				selectedUIDs[0] = (String)uidsInOrder.elementAt(idx);			
			}
			// If the listener throws, busy is cleared here, because the handler never got the
			// chance to do it.
			try {
				listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"selimages"));
			}
			catch (Exception e) {
				// resets busy on exception
				NCaseUI.trace("ThumbReviewer","crash in thumb selection callback:"+e,2);
				setBusy(false);
			}
		}

	}

	public boolean isSelected(int idx) {
		return isSelected((String)uidsInOrder.elementAt(idx));
	}


	/**
	 * Compares trimmed UIDs; null entries in the selection are traced and skipped.
	 */
	public boolean isSelected(String uid) {

		if (uid == null) return false;

		if (selectedUIDs == null || selectedUIDs.length < 1) return false;
		for (int i=0; i<selectedUIDs.length; i++) {
			if (selectedUIDs[i] == null) {
				NCaseUI.trace("ThumbReviewer","isSelected:null selection",2);
			}
			else if (uid.trim().equals(selectedUIDs[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index of the last selected thumb strictly before pos, or -1 if there is none.
	 */
	private int getLastSelectionBefore(int pos) {
		if (selectedUIDs == null || selectedUIDs.length < 1) return -1;

		int last = -1;
		for (int i=0; i<pos; i++) {
			if (i >= uidsInOrder.size()) return -1;
			if (isSelected(i)) last = i;
		}
		return last;
	}
	/**
	 * Index of the first selected thumb strictly after pos, or -1 if there is none.
	 */
	private int getFirstSelectionAfter(int pos) {
		if (selectedUIDs == null || selectedUIDs.length < 1) return -1;

		for (int i=pos+1; i<uidsInOrder.size(); i++) {
			if (isSelected(i)) return i;
		}
		return -1;
	}
		public void mouseReleased(MouseEvent me)
		{
		}
		public void mouseClicked(MouseEvent me)
		{
		}
		public void mouseEntered(MouseEvent me)
		{
		}
		public void mouseExited(MouseEvent me)
		{
		}
		
		private int getIndexOfThumb(String uid) {
			for (int i=0; i<uidsInOrder.size(); i++) {
				if (uid.equals((String)uidsInOrder.elementAt(i))) return i;
			}
			return -1;
		}

		
		/**
		 * Cells are squares colw wide and colw tall. For example, with width 274, colw is
		 * (274-4)/2 = 135, so a press at (140,150) falls in column 1, row 1, which is index 3 when
		 * at least 4 thumbs exist.
		 */
		public int getIndexOfThumbAt(int x,int y) {
			Dimension d = getSize();
			Insets nsets = getInsets();
			int cnt = uidsInOrder.size();

			// rows grows to cover all thumbs. For example, 9 thumbs with cols 2 gives rows (9+1)/2
			// = 5.
			if (rows*cols < cnt) rows = (cnt+(cols-1))/cols;

			int colw = (d.width-(nsets.left+nsets.right))/cols;

			int idx = 0;

			for (int j=0; j<rows; j++) {
				for (int i=0; i<cols && idx < uidsInOrder.size(); i++,idx++) {
					Rectangle r = new Rectangle(nsets.left+(i*colw),nsets.top+(j*colw),colw,colw);
					if (r.contains(x,y)) return idx;
				}
				if (idx >= uidsInOrder.size()) return -1;
			}
			return -1;
		}
		
		/**
		 * Each cell is painted by the shared renderer into a translated, clipped child Graphics
		 * that is disposed afterwards. Exceptions are printed per cell, so one bad cell does not
		 * stop the others.
		 */
		public void paint(Graphics g) {
			Dimension d = getSize();
			Insets nsets = getInsets();

			g.setColor(getBackground());
			g.fillRect(0,0,d.width,d.height);

			int cnt = uidsInOrder.size();

            
			if (rows*cols < cnt) rows = (cnt+(cols-1))/cols;

			int colw = (d.width-(nsets.left+nsets.right))/cols;

			int idx = 0;

			for (int j=0; j<rows; j++) {
				for (int i=0; i<cols && idx < uidsInOrder.size(); i++,idx++) {
					String uid = (String)uidsInOrder.elementAt(idx);
					if (uid == null) {
						System.out.println("ThumbR unexpected null uid");
						continue;
					}
					boolean sel = false;
					if (selectedUIDs != null) {
						for (int k=0; k<selectedUIDs.length; k++) {
							if (selectedUIDs[k] == null) {
								System.out.println("ThumbR unexpected null selection @"+k);
								continue;
							}
							sel = uid.trim().equals(selectedUIDs[k].trim());
							if (sel) break;
						}
					}

					try {
						Component c = renderer.getTvCellRendererComponent(uidsInOrder,thumbs.get(uid.trim()),idx,sel,false);
						c.setBounds(0,0,colw,colw);
						c.doLayout();
						Graphics cc = g.create(nsets.left+(i*colw),nsets.top+(j*colw),colw,colw);
						try {
							c.paint(cc);
						}
						catch (Exception pp) {
							pp.printStackTrace();
						}
						cc.dispose();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				if (idx >= uidsInOrder.size()) break;
			}			
			
			// Grid lines are drawn in ABLUE after all the cells.
			g.setColor(ABLUE);
			for (int i=0; i<=cols; i++) {
				g.drawLine(nsets.left+(i*colw),nsets.top,i*colw,(rows*colw)-1);
			}


			for (int j=0; j<=rows; j++) {
				g.drawLine(nsets.left,nsets.top+(j*colw),(cols*colw)-1,j*colw);
			}

		}

		/**
		 * Width follows the enclosing LabelledComponent, minus its insets and 26 more, with each
		 * column at least 64 wide. For example, an ancestor 300 wide with no insets gives colw
		 * (274-4)/2 = 135, a width of 274 and a height of 4*135+135+2 = 677 for 4 rows.
		 */
		public Dimension getPreferredSize() {

			int cnt = uidsInOrder.size();

			if (rows*cols < cnt) rows = (cnt+(cols-1))/cols;

			Dimension d = getSize();
			LabelledComponent lc = (LabelledComponent)SwingUtilities.getAncestorOfClass(labelledComponentClass==null?(labelledComponentClass=classForName("ncase.swing.LabelledComponent")):labelledComponentClass,this);

			if (lc != null) {
				d = lc.getSize();
				Insets lcs = lc.getInsets();
				// reduce by the insets you get INSIDE the wrapper scroll/panel
				d.width -= (lcs.left+lcs.right+26);
			
			}

			Insets nsets = getInsets();

			int colw = (d.width-(nsets.left+nsets.right))/cols;
			if (colw < 64) colw = 64;
			
			// one spare row below the last
			return new Dimension(cols*colw+nsets.left+nsets.right,(rows*colw)+colw+nsets.top+nsets.bottom);
		}
		/**
		 * Fixed insets: 0 on top and 2 on the other sides.
		 */
		public Insets getInsets() {
			return new Insets(0,2,2,2);
		}
		/**
		 * Each step tolerates fields that are already null, so it can run on a table that never
		 * started its timer.
		 */
		public void dispose() {
			try
			{
				cineTimer.stop();
			}
			catch(Exception e)
			{
			}
			cineTimer = null;
			
			removeMouseListener(this);
			renderer=null;
			listener=null;
			try {
				uidsInOrder.clear();
			}
			catch (Exception e) {
			}
			uidsInOrder=null;
			try {
				thumbs.clear();
			}
			catch (Exception s) {
			}
			thumbs=null;
		}
	}
}
