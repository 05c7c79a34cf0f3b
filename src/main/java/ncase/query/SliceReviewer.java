/*
 * Runs a slice-by-slice image review screen that splits each loaded series into a main viewer
 * (splash) and a localizer viewer (lsplash), and reports per-series load progress to a tools side
 * panel. Query results and data events arrive through queryDone and dataUpdate, which queue fetch
 * requests on fetchQ and start a single FetchQSink to work through them. Button and voice commands
 * all reach actionPerformed. Series and prior changes there suspend the queue and wait for it to
 * drain before touching the viewers, then resume it. When speech is installed, a SpeechHelper
 * thread repeats pan, window, zoom and scroll steps until a step fails or another command replaces
 * the current one.
 */
package ncase.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.SwingUtilities;

import ncase.swing.LabelledComponent;
import ncase.swing.Tv;
import ncase.swing.TvObject;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.ListFields;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

public class SliceReviewer extends StudyReviewer {
	/**
	 * Second viewer with the fixed title "Localizer"; it receives every image that
	 * localizerOrProtocol flags, so those images never reach the main viewer.
	 */
	private StudyReviewer.Splasher lsplash;

	private StudyReviewer.FetchQ fetchQ;
	/**
	 * Created at most once, by whichever of queryDone or dataUpdate first needs it; both check for
	 * null so only one loader thread runs.
	 */
	private StudyReviewer.FetchQSink qLoader = null;

	private StudyReviewer.ReviewTools tools;
	/**
	 * Stays null when no speech engine is installed, so every use of it is guarded or wrapped in a
	 * try.
	 */
	private StudyReviewer.SpeechInputMonitor sim = null;

	/**
	 * Pairs of action command and spoken phrase grammar; a recognised phrase is delivered to
	 * actionPerformed as its command string, so each first entry must match a branch there or it
	 * is passed to the parent listener.
	 */
	protected static final String[][] SLICE_GRAMMAR = {
			{ "speechoff", "( speech | computer ) off | stop listening " },
			{ "speechon", "computer | ( speech | computer ) on | start listening " },
			{ "cough", "( cough | cof cof ) [ ( cough | cof ) ]" },
			{ "sneeze", "( [a] tissue | sneeze ) [ ( [a] tissue | sneeze ) ]" },
			{ "bluetit", "blue tit | blew tit" },
			{ "serback", "previous series | go back" },
			{ "sernext", "next series | go ( forward | forwards )" },
			{ "autoscroll",
					"[stop] (autoscroll | scrolling) [ on | off ] | auto scroll [ on | off]" },
			{ "win1", "window one" },
			{ "win2", "window (two | reset)" },
			{ "winsup", "window (up | higher)" },
			{ "winsdown", "window (down | lower)" },
			{ "winswider", "window (wider | wide | more)" },
			{ "winsnarrower", "window (narrower | narrow | less)" },
			{ "winssatup",
					"window (saturation | top level | upper level) (up | higher)" },
			{ "winssatdown",
					"[window] (saturation | top level | upper level) (down | lower)" },
			{ "winssatup",
					"[window] (saturation | top level | upper level) (up | higher)" },
			{ "winsbgdown",
					"[window] (background | bottom level | lower level) (down | lower)" },
			{ "winsbgup",
					"[window] (background | bottom level | lower level) (up | higher)" },

			{ "scrollup", "scroll up" },
			{ "scrolldown", "scroll down" },
			{ "faster", "faster | fast | far stir" },
			{ "slower", "slower | slow" },
			{ "stop",
					"stop [ scrolling | ( zoom | zooming ) ] | cancel | desist | break" },
			{ "zoomin", "zoom in | zoo M in" },
			{ "zoomout", "zoom out | zoo M out" },
			{ "panl", "( pan | move ) left" },
			{ "panul",
					"( pan | move ) top left | left top | up left | left up | north west" },
			{ "panu", "( pan | move ) up" },
			{ "panur",
					"( pan | move ) top right | up right | right top | right up | north east" },
			{ "panr", "( pan | move ) right" },
			{ "pandr",
					"( pan | move ) down right | right down | bottom right | right bottom | south east" },
			{ "pand", "( pan | move ) down" },
			{ "pandl",
					"( pan | move ) down left | left down | bottom left | left bottom | south west" },
			{ "reset", "reset [ pan | zoom ]" },

			{ "slice0",
					"(first | top | initial) ( slice | frame | image ) | (slice | frame | image) ( zero | one )" },
			{ "slicem",
					"(middle | centre | central) ( slice | frame | image ) | (slice | frame| image) [in] [towards] [the] ( centre | center | middle )" },
			{ "slicen",
					"(last | bottom | final) ( slice | frame | image ) | (slice | frame | image) [at] [the] end " },

			{ "setmat1*1",
					"[format] [(image|images|slices|series)] ((one [(by|on|times) one])|fullsize)" },
			{ "setmat2*1", "[format] [(image|images|slices|series)] two (by|on|times) one" },
			{ "setmat2*2",
					"[format] [(image|images|slices|series)] (four on one|two (times|by|time) two)" },
			{ "setmat4*4",
					"[format] [(image|images|slices|series)] (sixteen [on one]|four (times|by|time) four)" },

			{ "closetab", "(close | kill) ( tab | current [tab] )" },
			{ "home", "close all" },
			{ "logout",
					"logout | log out | (tea | lunch | dinner | snack | coffee) time | time for [a] (coffee | tea | break) [break]" } };

	/**
	 * Null unless speech is installed; the voice-driven branches of actionPerformed check it
	 * before use.
	 */
	protected SpeechHelper helper = null;

	public SliceReviewer() {
		this("slice");
	}

	/**
	 * The prefix is prepended to every property key read or saved here, so two reviewers with
	 * different prefixes keep separate speech, wavelet and autoscroll settings.
	 */
	public SliceReviewer(String propPrefix) {
		super(propPrefix);

		fetchQ = new FetchQ();
		tools = new ReviewTools(this, this);
		LabelledComponent lc = new LabelledComponent(null, tools);
		lc.setBgColor(ABLUE);
		addSideBarApplication("tools", lc, false);

		// The speech panel, grammar and helper thread are only created when an engine exists; the
		// speech button starts from the saved property (default true) and listening is stopped
		// whenever that button is not pressed.
		SpeechMonitor sm = SpeechMonitor.getMonitorInstance();
		if (sm.isSpeechInstalled()) {
			sim = new SpeechInputMonitor(this, sm, this);
			addSideBarApplication("speech", sim, false);
			String[][] customGrammar = makeLocalGrammar();
			sim.setLocalGuiGrammar(customGrammar);
			helper = new SpeechHelper(this);
			helper.start();
			tools.setButtonPressed("speech", NCaseUI.getBoolean(propPrefix
					+ "review.usespeech", true));
			sim.stopListening(!tools.getButtonPressed("speech"));
		}

		// The localizer viewer starts not loading and without study info, so it stays empty until
		// dataUpdate hands it a localizer series.
		lsplash = new Splasher(this);
		lsplash.setLoading(false);
		lsplash.hideStudyInfo(true);
		lsplash.setFixedTitle("Localizer");
		lsplash.setAutoCrop(true);
		addSideBarApplication("localizer", lsplash, false);

		// Wavelet transfer is chosen only when both the property (default true) and the JPEG
		// reader allow it; the compression ratio then defaults to 4 when no property is set.
		if (NCaseUI.getBoolean(propPrefix + "review.usewavelet", true)
				&& JPegDataFile.readsWavelet()) {
			prefMethod = "1.2.840.10008.1.2.4.91";
			prefComp = NCaseUI.getInteger(propPrefix + "review.wavelet.ratio",
					4);
		}
		splash.setFixedTitle(null);
		splash.setPreferredCompression(prefComp);
		splash.setPrefersAutoscroll(NCaseUI.getBoolean(propPrefix
				+ "review.autoscroll", true));

	}

	/**
	 * Subclasses can override this to give the speech monitor a different grammar; it is called
	 * once, from the constructor.
	 */
	protected String[][] makeLocalGrammar() {
		return SLICE_GRAMMAR;
	}

	/**
	 * Pauses the helper so an ongoing repeated step stops advancing while speech is heard; doPause
	 * then waits in pauseDelay slices until no new pause arrives.
	 */
	protected void someoneIsSpeaking() {
		if (helper != null)
			helper.pause(true);
	}

	public void setStudy(String reviewer, DicomStudyRootList studyList, Hdr pat) {
		tools.setPatient(pat);
		super.setStudy(reviewer, studyList, pat);
	}

	/**
	 * Handles three kinds of event. ID 9 either queues the selected priors or starts the loader
	 * for studies with more than one series. ID 5 routes newly loaded images into the localizer or
	 * main viewer. Every other ID is ignored.
	 */
	public void dataUpdate(DataFileEvent dfe) {

		if (dfe.eventId == 9) {
			// An ID 9 event from anything other than vs only queues the current prior selection
			// and clears the busy state.
			if (dfe.eventSource != vs) {
				fetchQ.addPriorsRequest(selectedPriors);

				tools.setBusy(false);
				return;
			}
			int size = vs.getSeriesCount();
			// With a single series nothing more is queued, because queryDone already handled the
			// first series; otherwise series index 1 is requested and the loader is started once.
			if (size > 1 && qLoader == null) {
				fetchQ.addRequest(1);
				qLoader = new FetchQSink(this, fetchQ);
				qLoader.start();
			}
			tools.enable();
			return;
		}

		if (dfe.eventId == 17) {
			return;
		}
		if (dfe.eventId != 5) {
			return;
		}
		VirtualStudy avs = (VirtualStudy) dfe.eventSource;

		// a private packet tag of "1000" marks a thumbnail load, which is ignored here
		if (dfe.data instanceof Vector) {
			Vector v = (Vector) dfe.data;

			// A single element tagged "1000" ends the whole event at once, so no part of a
			// thumbnail batch is displayed.
			for (int qq = 0; qq < v.size(); qq++) {
				Object oo = v.elementAt(qq);
				String pkt = null;
				String uid = null;
				if (oo instanceof DataFile) {
					pkt = ((DataFile) oo).getString("[0x0009][0x3102]");
					uid = ((DataFile) oo).getString("[0x0008][0x0018]");
				} else if (oo instanceof MessageItem) {
					pkt = ((MessageItem) oo).getString("[0x0009][0x3102]");
					uid = ((MessageItem) oo).getString("[0x0008][0x0018]");
				}
				if ("1000".equals(pkt)) {
					if (debug)
						System.out.println("Slicereviewer loaded real thumb "
								+ uid);
					return;
				} else {
					if (debug)
						System.out.println("Slicereviewer loaded non thumb "
								+ pkt);
					avs.isJoinableSet((Vector) dfe.data);
				}

			}
		}

		Vector soFarSet = splash.getDataSet();

		// Finds the whole series that the new data belongs to; all later steps work on that
		// series, not just on the event payload.
		Vector miniset = avs.getSeriesContaining(dfe.data);

		if (miniset == null) {
			System.out.println("Slicereviewer load is not in avs ?");
			return;
		}
		Vector vlsro = new Vector();
		Vector vmain = new Vector();
		// Image type (0008,0008) and series description (0008,103E) decide, per element, whether
		// it goes to the localizer list or the main list; elements of any other type always go to
		// the main list.
		for (int mi = 0; mi < miniset.size(); mi++) {
			Object change = miniset.elementAt(mi);
			if (change instanceof DataFile) {

				String id0008 = ((DataFile) change).getString(
						"[0x0008][0x0008]", "");
				String id1030 = ((DataFile) change).getString(
						"[0x0008][0x103e]", "");
				if (localizerOrProtocol(id0008, id1030)) {
					vlsro.addElement(change);
				} else {
					vmain.addElement(change);
				}
			} else if (change instanceof MessageItem) {
				String id0008 = ((MessageItem) change)
						.getString("[0x0008][0x0008]");
				String id1030 = ((MessageItem) change)
						.getString("[0x0008][0x103e]");
				if (localizerOrProtocol(id0008, id1030)) {
					vlsro.addElement(change);
				} else {
					vmain.addElement(change);
				}
			} else {
				vmain.addElement(change);
			}
		}
		Vector subset = null;
		if (vlsro.size() > 0) {
			// On the first localizer load the viewer is cleared and given the full list; later
			// loads pass the new items as changes to the existing set.
			Vector existingLsro = lsplash.getDataSet();
			if (existingLsro == null) {
				lsplash.setDataSet(null, null);
				lsplash.setDataSet(vlsro, null);
				lsplash.setFixedTitle(getSeriesDescription(vlsro));
				lsplash.setXRefVisible(true, "image", splash);
				// Repaints directly on the event thread; otherwise it blocks until a QuickPainter
				// has repainted on that thread, and any failure is ignored.
				if (SwingUtilities.isEventDispatchThread())
					lsplash.repaint();
				else {
					try {
						SwingUtilities.invokeAndWait(new QuickPainter(lsplash));
					} catch (Exception e) {
					}
				}
			} else {
				lsplash.setDataSet(existingLsro, vlsro);

				lsplash.setFixedTitle(getSeriesDescription(vlsro));
				lsplash.setXRefVisible(true, "image", splash);
			}
			// When the series held only localizer images, progress is reported as complete, using
			// the frame count for both done and total. For example, 3 frames gives 3 of 3.
			if (vmain.size() < 1) {
				try {
					DataFile mosaic = (DataFile) vlsro.elementAt(0);
					tools.setProgress(mosaic.getString("[0x0020][0x000e]", ""),
							"" + mosaic.dimension[2] + "",
							"" + mosaic.dimension[2] + "");
				} catch (Exception e) {
				}
			}
			// A single-series study has nothing left for the main viewer, so its loading indicator
			// is turned off here.
			if (avs.getSeriesCount() < 2)
				splash.setLoading(false);
			// From here on only the non-localizer part is shown in the main viewer; if that part
			// is empty the method returns below.
			miniset = vmain;
		}
		if (miniset.size() < 1)
			return;

		if (debug)
			System.out.println("SliceReviewer fullsize subset= "
					+ miniset.size());

		int miniportion = 0;
		// The first main data set replaces whatever the viewer held, and it becomes the reference
		// set that later updates are applied against.
		if (soFarSet == null) {
			if (debug)
				System.out.println("SliceReviewer fullsize 1st subset= "
						+ miniset);

			splash.setDataSet(null, null);
			splash.setDataSet(miniset, null);
			splash.setLoading(false);
			soFarSet = miniset;
			miniportion += miniset.size();
			if (SwingUtilities.isEventDispatchThread())
				splash.repaint();
			else {
				try {
					SwingUtilities.invokeAndWait(new QuickPainter(splash));
				} catch (Exception e) {
				}
			}
		} else {

			// Later loads are applied as changes against soFarSet. A MessageDataFile contributes
			// its pending changes, or is skipped while it has none; any other element is passed as
			// a one-item change.
			for (int mi = 0; mi < miniset.size(); mi++) {
				subset = null;

				Object change = miniset.elementAt(mi);
				if (change instanceof MessageDataFile) {
					subset = ((MessageDataFile) change).getChanges();
					if (subset == null || subset.size() < 1) {
						if (debug)
							System.out
									.println("SliceReviewer UPDATE no data yet");
						continue;
					}
				} else {
					subset = new Vector();
					subset.addElement(change);
				}
				if (debug) {
					if (subset == null)
						System.out
								.println("SliceReviewer fullsize update subset NULL changes");
					else
						System.out
								.println("SliceReviewer fullsize update subset= "
										+ subset.size());
				}

				if (subset == null || subset.size() < 1)
					continue;
				splash.setDataSet(soFarSet, subset);
				miniportion += subset.size();

			}
		}
		tools.setDisplayedSeries(splash.listAllSeries(),
				lsplash.listAllSeries());
		Vector sers = new Vector();
		int nbs = 0;
		// Scans each series in the displayed set once (duplicate series UIDs are skipped) and
		// counts frames whose SOP instance UID (0008,0018) has medium or high resolution. For
		// example, 40 of 40 found marks the file "review.loaded.all", so later events skip it and
		// nbs counts it.
		for (int sofar = 0; sofar < soFarSet.size(); sofar++) {
			Object oo = soFarSet.elementAt(sofar);
			if (oo instanceof DataFile
					&& !(((DataFile) oo).getBoolean("review.loaded.all"))) {
				DataFile moo = (DataFile) oo;
				String seo = moo.getString("[0x0020][0x000e]");
				if (seo != null && !sers.contains(seo)) {
					sers.addElement(seo);
					int fsize = 0;
					for (int slu = 0; slu < moo.dimension[2]; slu++) {
						if (avs.hasMediumOrHiRes(moo.getString(
								"[0x0008][0x0018]", slu)))
							fsize++;
					}
					if (fsize == moo.dimension[2]) {
						moo.put("review.loaded.all", "true");
						nbs++;
					}

					tools.setProgress(seo, "" + fsize, "" + moo.dimension[2]);
				}
			}
		}

		sers.clear();
		sers = null;

		// After at least one series finishes loading, the localizer cross-reference lines are
		// shown again against the main viewer.
		if (nbs > 0) {
			Vector mayBeLoc = lsplash.getDataSet();
			if (mayBeLoc != null)
				lsplash.setXRefVisible(true, "image", splash);
		}

	}

	/**
	 * Only results from vs are used. A series list goes to the tools panel, then either the first
	 * series is fetched directly or series index 0 is queued. Any other result queues series index
	 * 1.
	 */
	public void queryDone(Object results, Object sender) {
		if (sender != vs) {
			return;
		}

		if (results instanceof DicomSeriesList) {

			DicomSeriesList dsl = (DicomSeriesList) results;
			tools.setSeriesList(dsl);

			if (dsl.size() > 0) {
				ListFields lf = dsl.getFields();
				String bots = lf.getFieldValue((String) dsl.elementAt(0),
						"Images in Series");
				if (bots != null) {
					try {
						int bot = Integer.parseInt(bots);
						// Small first series are fetched directly, with no queue request. For
						// example, "Images in Series" of 4 passes the at-most-6 test and the
						// method returns. A count that does not parse falls through to the
						// description test.
						if (bot <= 6) {
							try {
								vs.getImages(vs.getSeriesUID(0), null,
										prefComp);
							} catch (Exception e) {
								NCaseUI.trace("StudyReviewer",
										"dataUpdate getImages[" + bot
												+ "] failed:" + e, 2);
							}
							return;
						}
					} catch (Exception e) {
					}
				}
				String tops = lf.getFieldValue((String) dsl.elementAt(0),
						"Series Description");
				if (tops != null) {
					// The description is upper-cased with the system locale before matching the
					// fixed English keywords, so "Scout View" matches "SCOUT".
					tops = tops.toUpperCase(NCaseUI.getSystemLocale());

					// localized to english only for fixed strings
					if (tops.indexOf("TOPOGRAM") >= 0
							|| tops.indexOf("LOCALIZER") >= 0
							|| tops.indexOf("SURVIEW") >= 0
							|| tops.indexOf("DOSE INFO") >= 0
							|| tops.indexOf("PATIENT PROTOCOL") >= 0
							|| tops.indexOf("SCOUT") >= 0) {
						try {
							vs.getImages(vs.getSeriesUID(0), null, prefComp);
						} catch (Exception e) {
							NCaseUI.trace("StudyReviewer",
									"dataUpdate getImages failed:" + e, 2);
						}
						return;
					}
				}

			}
			fetchQ.addRequest(0);
		} else {
			fetchQ.addRequest(1);
		}
		// The loader is started here only if dataUpdate has not already started it.
		if (qLoader == null) {
			qLoader = new FetchQSink(this, fetchQ);
			qLoader.start();
		}
	}

	public void queryUpdate(Object results, Object sender, Object data) {
	}

	public void setDragMode(int aworc, String item) {
		super.setDragMode(aworc, item);
		// The null check covers calls made before the constructor assigns lsplash; the localizer
		// viewer gets the same drag mode as the main one.
		if (lsplash != null)
			lsplash.getSplash().setDragMode(aworc, item);
	}

	public void addActionListener(ActionListener al) {
		super.addActionListener(al);
		// The listener is added to the localizer viewer as well, so its actions reach the same
		// listener; lsplash is null-checked for the same reason as in setDragMode.
		if (lsplash != null)
			lsplash.addActionListener(al);
	}

	/**
	 * Each resource is released in its own try so that one failure, such as a null helper or sim
	 * when speech was never installed, does not stop the rest; the inherited dispose runs after
	 * the fetch queue and loader are gone.
	 */
	public void dispose() {
		try {
			helper.stopHelping();
		} catch (Exception e) {
		}
		helper = null;
		try {
			sim.dispose();
		} catch (Exception e) {
		}
		sim = null;
		try {
			fetchQ.dispose();
		} catch (Exception e) {
		}
		fetchQ = null;
		try {
			qLoader.dispose();
		} catch (Exception e) {
		}
		qLoader = null;
		super.dispose();
		try {
			lsplash.dispose();
		} catch (Exception e) {
		}
		lsplash = null;
		try {
			tools.dispose();
		} catch (Exception e) {
		}
		tools = null;
	}

	public void actionPerformed(ActionEvent e)
	{
		String acst = e.getActionCommand();
		// Parses "progress[series]=done/total". For example, "progress[1.2.3]=7/7" gives series
		// "1.2.3", done "7" and total "7". Equal strings hide that series' progress bar and
		// request garbage collection; otherwise the bar is updated.
		if (acst.startsWith("progress[")) {
			acst = acst.substring(9);
			String sst = acst.substring(0, acst.indexOf("]"));
			String pgs = acst.substring(acst.indexOf("=") + 1);
			int pgsp = pgs.indexOf("/");
			String ps1 = pgs.substring(0, pgsp);
			String ptot = pgs.substring(pgsp + 1);
			if (ps1.equals(ptot)) {
				splash.setProgressVisible(sst, false);
				NCaseUI.gc();
			} else {
				splash.setProgress(sst, ps1, ptot);
			}
		} else if ("wavelet".equals(acst)) {
			// Toggles between GZIP and the wavelet transfer syntax, keeps the button state in
			// step, and saves the choice; a failed save is ignored.
			if ("GZIP".equals(prefMethod)) {
				tools.setButtonPressed("wavelet", true);
				prefMethod = "1.2.840.10008.1.2.4.91";
				NCaseUI.addProperty(propPrefix + "review.usewavelet", "true");
			} else {
				tools.setButtonPressed("wavelet", false);
				prefMethod = "GZIP";
				NCaseUI.addProperty(propPrefix + "review.usewavelet", "false");
			}
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception ioe) {
			}
		} else if (acst.startsWith("wc=")) {
			// The ratio is read back from the properties, which the tools panel is expected to
			// have updated before sending "wc=".
			prefComp = NCaseUI.getInteger(propPrefix + "review.wavelet.ratio",
					4);
			splash.setPreferredCompression(prefComp);

		} else if (acst.startsWith("preset=")) {
			WindowPreset[] preset = NCaseUI
					.getAllPresetWindows(splash.getPrimaryModality());
			if (preset == null || preset.length < 1)
				return;
			String sst = acst.substring(7);
			// Preset names are compared ignoring case and the first match wins; an unknown name
			// changes nothing.
			for (int q = 0; q < preset.length; q++) {
				if (sst.equalsIgnoreCase(preset[q].name)) {
					splash.getSplash().setWindowPreset(preset[q]);
					break;
				}
			}
		} else if ("win1".equals(acst)) {
			tools.setDefaultWindowIndex(0);
			splash.setDefaultWindowIndex(0);
		} else if ("win2".equals(acst)) {
			tools.setDefaultWindowIndex(1);
			splash.setDefaultWindowIndex(1);
		} else if (acst.startsWith("wins")) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if (acst.startsWith("setmat")) {
			// The text after "setmat" is the matrix, so "setmat2*2" asks for "2*2".
			splash.getSplash().setImageMatrix(acst.substring(6));
		} else if ("autoscroll".equals(acst)) {
			boolean bp = tools.getButtonPressed("autoscroll");
			tools.setButtonPressed("autoscroll", !bp);
			splash.setPrefersAutoscroll(!bp);
			NCaseUI.addProperty(propPrefix + "review.autoscroll", ""
					+ (!bp));
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception ioe) {
			}

		} else if (acst.startsWith("selseries=")) {
			// Replaces the displayed series. The queue is suspended and, after the series UID has
			// been checked, the method waits in 200 ms steps until the loader is idle and no
			// requests remain, so no load lands in the viewer while its data set is being
			// replaced; an interrupted sleep returns at once.
			tools.setBusy(true);
			splash.getSplash().doTriangulation(false, false);
			fetchQ.suspend();
			String seriid = acst.substring(10);
			int sindex = vs.getIndexOf(seriid);
			// For an unknown series the method clears busy, resumes the queue and returns.
			if (sindex < 0) {
				tools.setBusy(false);
				fetchQ.resume();
				return;
			}
			while (qLoader != null && qLoader.isFetching()) {
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			while (getUnsatisfiedQLength() > 0) {
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			// Moves the chosen series up in the fetch queue before it is shown, so its remaining
			// images are requested next.
			fetchQ.insert(sindex);
			final Vector smsets = vs.getSeries(seriid);
			// A series made only of localizer or protocol images replaces the localizer viewer's
			// content; any other series replaces the main viewer's content and recounts its
			// progress.
			if (isAllLocalizerOrProtocol(smsets)) {
				lsplash.removeKillerBs();
				lsplash.setDataSet(null, null);
				lsplash.setDataSet(smsets, null);
				lsplash.setFixedTitle(getSeriesDescription(smsets));
				lsplash.setXRefVisible(true, "image", splash);
			} else {
				splash.removeKillerBs();
				splash.dropAllProgress();
				splash.setDataSet(null, null);
				splash.setDataSet(smsets, null);
				int ndones = 0;
				int avail = 0;
				// avail sums the frame counts. A single-frame file is checked by its one UID, and
				// a multi-frame file by each indexed UID. For example, two files of 1 and 20
				// frames with 15 loaded give 15 of 21.
				for (int ill = 0; ill < smsets.size(); ill++) {
					Object swo = smsets.elementAt(ill);
					if (swo instanceof DataFile) {
						DataFile iso = (DataFile) swo;
						avail += iso.dimension[2];
						if (iso.dimension[2] < 2) {
							String uid = iso.getString("[0x0008][0x0018]");
							if (vs.hasMediumOrHiRes(uid))
								ndones++;
						} else
							for (int il = 0; il < iso.dimension[2]; il++) {
								String uid = iso.getString("[0x0008][0x0018]",
										il);
								if (vs.hasMediumOrHiRes(uid))
									ndones++;
							}
					}
				}
				tools.setProgress(seriid, "" + ndones, "" + avail);
			}
			tools.setDisplayedSeries(splash.listAllSeries(),
					lsplash.listAllSeries());
			tools.setDisplayedPriors(null);
			tools.setBusy(false);
			fetchQ.resume();
		} else if (acst.startsWith("addseries=")) {
			// Same suspend and drain sequence as "selseries=", but the series is added next to
			// what is shown, and close buttons are attached to each viewer that receives series.
			tools.setBusy(true);
			splash.getSplash().doTriangulation(false, false);
			fetchQ.suspend();
			while (qLoader != null && qLoader.isFetching()) {
				if (debug)
					System.out.println("SliceReviewer Add Wait for suspend");
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			while (getUnsatisfiedQLength() > 0) {
				if (debug)
					System.out.println("SliceReviewer Add Wait for Q");
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			String seriid = acst.substring(10);
			if (debug)
				System.out.println("SliceReviewer add=" + seriid);
			int sindex = vs.getIndexOf(seriid);
			if (sindex < 0) {
				tools.setBusy(false);
				fetchQ.resume();
				return;
			}

			Vector smsets = vs.getSeries(seriid);
			if (debug)
				System.out.println("SliceReviewer add series comps="
						+ smsets.size());
			if (isAllLocalizerOrProtocol(smsets)) {
				lsplash.addDataSet(smsets);
				lsplash.setFixedTitle(getSeriesDescription(smsets));
				lsplash.setXRefVisible(true, "image", splash);
				lsplash.addKillerBs(SliceReviewer.this);
				lsplash.layoutFloaters();
			} else {
				splash.addDataSet(smsets);
				splash.addKillerBs(SliceReviewer.this);
				splash.layoutFloaters();
			}
			fetchQ.insert(sindex);
			tools.setDisplayedSeries(splash.listAllSeries(),
					lsplash.listAllSeries());
			tools.setBusy(false);
			fetchQ.resume();
		} else if ("changepriors".equals(acst)) {
			// Rebuilds the prior studies shown beside the current study after the queue has
			// drained. An empty selection just clears busy and resumes. Priors whose study already
			// loads are added at once, and the rest get a placeholder view and keep the panel
			// busy.
			tools.setBusy(true);
			fetchQ.suspend();
			while (qLoader != null && qLoader.isFetching()) {
				if (debug)
					System.out.println("SliceReviewer Add Wait for suspend");
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			while (getUnsatisfiedQLength() > 0) {
				if (debug)
					System.out.println("SliceReviewer Add Wait for Q");
				try {
					Thread.sleep(200);
				} catch (Exception twi) {
					return;
				}
			}
			splash.removePriors(vs.getStudyUID());
			// -- set priors from tools
			selectedPriors = tools.getSelectedPriors();
			if (selectedPriors == null || selectedPriors.size() < 1) {
				tools.setBusy(false);
				fetchQ.resume();
				return;
			}
			boolean fetching = false;
			for (int p = 0; p < selectedPriors.size(); p++) {
				Hdr priorHdr = (Hdr) selectedPriors.elementAt(p);
				String prStudyUID = priorHdr.getString("[0x0020][0x000d]");
				String prSeriUID = priorHdr.getString("[0x0020][0x000e]");
				String prSOPUID = priorHdr.getString("[0x0008][0x0018]");

				VirtualStudy vsp = getVirtualPrior(prStudyUID, priorHdr);

				if (vsp.hasStartedLoading()) {
					Vector prors = null;
					// Without a SOP instance UID the whole prior series is shown; with one, only
					// the MessageDataFiles whose UID, or first indexed UID, equals it after
					// trimming are kept from a multi-item series.
					if (prSOPUID == null)
						prors = vsp.getSeries(prSeriUID);
					else {
						prors = vsp.getSeriesContaining(priorHdr);
						if (prors != null && prors.size() > 1) { // select one to display
							Vector argh = new Vector();
							for (int cou = 0; cou < prors.size(); cou++) {
								Object addme = prors.elementAt(cou);
								if (addme instanceof MessageDataFile) {
									MessageDataFile mdf = (MessageDataFile) addme;
									String sopuid = mdf.getString(
											"[0x0008][0x0018]",
											mdf.getString("[0x0008][0x0018][0]",
													""));
									if (prSOPUID.equals(sopuid.trim()))
										argh.addElement(addme);
								}
							}
							prors = argh;
						}
					}
					if (prors != null && prors.size() > 0) {
						splash.addDataSet(prors);
					}
				} else {
					fetching = true;
					splash.addTvFor(prStudyUID, prSeriUID, prSOPUID, priorHdr);
				}
			}
			splash.addKillerBs(SliceReviewer.this);
			splash.layoutFloaters();
			// All selected priors are queued even when some were already added, and the queue
			// resumes last.
			fetchQ.addPriorsRequest(selectedPriors);
			tools.setBusy(fetching);
			fetchQ.resume();

		} else if ("killtv".equals(acst)) {
			Object oo = e.getSource();
			if (oo instanceof TvObject) {
				TvObject tvo = (TvObject) oo;
				// The close action comes from a control inside a Tv; whichever viewer contains it
				// loses that view, and a localizer removal also refreshes the localizer title.
				Tv tv = (Tv) SwingUtilities.getAncestorOfClass(Tv.class, tvo);
				if (tv == null)
					return;
				if (SwingUtilities.isDescendingFrom(tv, splash)) {
					splash.removeTv(tv);
					splash.layoutFloaters();
				} else {
					lsplash.removeTv(tv);
					lsplash.layoutFloaters();
					Vector lsset = lsplash.getDataSet();
					lsplash.setFixedTitle(getSeriesDescription(lsset));
				}
			}
			String[] serris = splash.listAllSeries();
			String[] lsser = lsplash.listAllSeries();
			tools.setDisplayedSeries(serris, lsser);
			// Close buttons are removed from a viewer that has fewer than two series left.
			if (serris == null || serris.length < 2)
				splash.removeKillerBs();
			if (lsser == null || lsser.length < 2)
				lsplash.removeKillerBs();
			tools.setDisplayedPriors(splash.getDisplayedPriors());
		} else if ("sernext".equals(acst)) {
			tools.stepSeries(1);
		} else if ("serback".equals(acst)) {
			tools.stepSeries(-1);
		} else if ("speechoff".equals(acst)) {
			tools.setButtonPressed("speech", false);
			NCaseUI.addProperty(propPrefix + "review.usespeech", "false");
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception ioe) {
			}
		} else if ("speechon".equals(acst)) {
			tools.setButtonPressed("speech", true);
			NCaseUI.addProperty(propPrefix + "review.usespeech", "true");
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception ioe) {
			}
		} else if ("speech".equals(acst)) {
			// Flips the speech button, stops listening when it is now off, and saves the new
			// state.
			tools.setButtonPressed("speech", !tools.getButtonPressed("speech"));
			sim.stopListening(!tools.getButtonPressed("speech"));
			NCaseUI.addProperty(propPrefix + "review.usespeech", ""
					+ tools.getButtonPressed("speech") + "");
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception ioe) {
			}
		} else if ("scrollup".equals(acst)) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if ("scrolldown".equals(acst)) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if ("zoomin".equals(acst)) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if ("zoomout".equals(acst)) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if ("reset".equals(acst)) { // reset pan and zoom
			if (helper != null)
				helper.setNoHelpRequired();
			splash.resetPanAndZoom();
			lsplash.resetPanAndZoom();
		} else if ("slice0".equals(acst)) { // run to slice 1st
			splash.selectSliceOffset(0.0);
		} else if ("slicem".equals(acst)) { // run to slice half way
			splash.selectSliceOffset(0.5);
		} else if ("slicen".equals(acst)) { // run to slice last
			splash.selectSliceOffset(1.0);
		} else if ("faster".equals(acst)) {
			if (helper != null)
				helper.faster();
		} else if (acst.startsWith("pan")) {
			if (helper != null)
				helper.setHelpRequiredFor(acst);
		} else if ("slower".equals(acst)) {
			if (helper != null)
				helper.slower();
		} else if ("cough".equals(acst)) {
			System.out.println("Bless you!");
		} else if ("sneeze".equals(acst)) {
			System.out.println("Bless you!");
		} else if ("stop".equals(acst))
		{

			if (helper != null)
				helper.setNoHelpRequired();
		} else {
			// Commands not handled here are forwarded to the parent listener, if one is set.
			if (parentListener != null) {
				System.out.println("SliceRev parent action=" + acst);
				parentListener.actionPerformed(e);
			}
		}
	}

	/**
	 * Returns true only when every element, and every frame inside each MessageDataFile, is
	 * flagged by localizerOrProtocol. A null or empty list, or any element of another type, gives
	 * false; a MessageDataFile with zero frames adds nothing to check.
	 */
	private boolean isAllLocalizerOrProtocol(Vector smst) {
		if (smst == null || smst.size() < 1)
			return false;
		for (int m = 0; m < smst.size(); m++) {
			Object o = smst.elementAt(m);
			if (o instanceof MessageDataFile) {
				MessageDataFile mdf = (MessageDataFile) o;
				for (int il = 0; il < mdf.dimension[2]; il++) {
					Object go = mdf.getDataAt(il);
					if (go instanceof DataFile) {
						DataFile mdfo = (DataFile) go;
						String id0008 = mdfo.getString("[0x0008][0x0008]", "");
						String id1030 = mdfo.getString("[0x0008][0x103e]", "");
						if (localizerOrProtocol(id0008, id1030))
							continue;
						else
							return false;
					} else if (go instanceof MessageItem) {
						MessageItem mdfo = (MessageItem) go;
						String id0008 = mdfo.getString("[0x0008][0x0008]");
						String id1030 = mdfo.getString("[0x0008][0x103e]");
						if (localizerOrProtocol(id0008, id1030))
							continue;
						else
							return false;
					} else {
						return false;
					}
				}
			} else if (o instanceof DataFile) {
				DataFile mdf = (DataFile) o;
				String id0008 = mdf.getString("[0x0008][0x0008]", "");
				String id1030 = mdf.getString("[0x0008][0x103e]", "");
				if (localizerOrProtocol(id0008, id1030))
					continue;
				else
					return false;

			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Image type is matched case-sensitively against upper-case markers, while the description is
	 * lower-cased with the system locale first. For example, "Scout 2" becomes "scout 2" and
	 * matches; a null description returns false unless the image type already matched.
	 */
	private boolean localizerOrProtocol(String id0008, String id1030) {
		if (id0008 != null) {
			if (id0008.indexOf("LOCALIZER") >= 0)
				return true;
			if (id0008.indexOf("DOSE_INFO") >= 0)
				return true;
			if (id0008.indexOf("CT_SOM5 PROT") >= 0)
				return true;
		}
		if (id1030 == null)
			return false;

		id1030 = id1030.toLowerCase(NCaseUI.getSystemLocale());

		// localized to fixed strings in english
		if (id1030.indexOf("localizer") >= 0)
			return true;
		if (id1030.indexOf("scout") >= 0)
			return true;
		if (id1030.indexOf("surview") >= 0)
			return true;
		if (id1030.indexOf("topogram") >= 0)
			return true;
		if (id1030.indexOf("dose info") >= 0)
			return true;
		if (id1030.indexOf("patient protocol") >= 0)
			return true;

		return false;
	}

	/**
	 * Returns the first non-null series description (0008,103E) found in the list, or the
	 * translated default for a null, empty or unlabelled list.
	 */
	private String getSeriesDescription(Vector vlsro2) {
		if (vlsro2 == null || vlsro2.size() < 1)
			return NCaseUI.getTranslation("Scouts & Protocols");
		for (int m = 0; m < vlsro2.size(); m++) {
			Object o = vlsro2.elementAt(m);
			if (o instanceof DataFile) {
				String sd = ((DataFile) o).getString("[0x0008][0x103e]");
				if (sd != null)
					return sd;
			} else if (o instanceof MessageItem) {
				String sd = ((MessageItem) o).getString("[0x0008][0x103e]");
				if (sd != null)
					return sd;
			}
		}
		return NCaseUI.getTranslation("Scouts & Protocols");
	}

	/**
	 * Speech focus changes are forwarded only when a speech monitor exists.
	 */
	public void speechFocusGained() {
		if (sim != null)
			sim.speechFocusGained();
	}

	public void speechFocusLost() {
		if (sim != null)
			sim.speechFocusLost();
	}

	/**
	 * Background thread that turns one voice command into a stream of steps on the owner's main
	 * viewer. setHelpRequiredFor chooses the command, setNoHelpRequired clears it, and stopHelping
	 * ends the thread.
	 */
	protected static class SpeechHelper extends Thread {
		private boolean helpRequired;
		private String helpWith;
		/**
		 * Milliseconds between scroll steps, kept between 200 and 1000 by faster and slower.
		 */
		private int helpDelay;
		/**
		 * Milliseconds between pan, window and zoom steps.
		 */
		private int fastHelpDelay;
		private boolean paused;
		/**
		 * Milliseconds waited per round while speech pauses stepping.
		 */
		private int pauseDelay;
		private final SliceReviewer owner;

		public SpeechHelper(SliceReviewer owner) {
			super("SliceReviewer SpeechHelper");
			this.owner = owner;
			helpDelay = 1000;
			fastHelpDelay = 40;
			paused = false;
			pauseDelay = 750;
		}

		public void pause(boolean pause) {
			paused = pause;
		}

		/**
		 * Without a pause this sleeps for interval and returns false. With a pause it clears the
		 * flag and sleeps pauseDelay, repeating while someoneIsSpeaking sets the flag again, so
		 * stepping resumes only after a quiet 750 ms; it then returns true.
		 */
		private boolean doPause(int interval) {
			if (!paused) {
				try {
					sleep(interval);
				} catch (Exception ee) {
				}
				return false;
			}
			while (paused) {
				paused = false;
				try {
					sleep(pauseDelay);
				} catch (Exception ee) {
				}
			}
			return true;
		}

		public void run() {
			helpRequired = true;
			helpWith = null;
			// Polls every 100 ms while no command is set. An interrupt during that wait ends the
			// thread.
			while (helpRequired) {
				if (helpWith == null || helpWith.length() < 1) {
					try {
						sleep(100);
					} catch (Exception e) {
						return;
					}
					continue;
				}
				// Each inner loop repeats its step until the step returns false, which clears the
				// command, or until the command changes, which breaks back to the outer loop to
				// start the new command.
				if (helpWith.startsWith("pan")) {
					boolean keepgoing = true;
					String ws = helpWith;
					while (helpRequired && keepgoing) {
						// The text after "pan" selects the direction, so "panul" passes "ul".
						if (!owner.splash.stepPan(ws.substring(3)))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(fastHelpDelay);
							if (!ws.equals(helpWith))
								break;
						}
					}
				} else if (helpWith.startsWith("wins")) {
					boolean keepgoing = true;
					String ws = helpWith;
					while (helpRequired && keepgoing) {
						if (!owner.splash.stepWindow(ws.substring(4)))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(fastHelpDelay);
							if (!ws.equals(helpWith))
								break;
						}
					}
				} else if ("scrollup".equals(helpWith)) {
					boolean keepgoing = true;
					while (helpRequired && keepgoing) {
						if (!owner.splash.scroll(-1))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(helpDelay);
							if (!"scrollup".equals(helpWith))
								break;
						}
					}
				} else if ("scrolldown".equals(helpWith)) {
					boolean keepgoing = true;
					while (helpRequired && keepgoing) {
						if (!owner.splash.scroll(1))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(helpDelay);
							if (!"scrolldown".equals(helpWith))
								break;
						}
					}
				} else if ("zoomin".equals(helpWith)) {
					boolean keepgoing = true;
					while (helpRequired && keepgoing) {
						// Zoom moves by 0.010 per step, one step every fastHelpDelay.
						if (!owner.splash.stepZoom(true, 0.010))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(fastHelpDelay);
							if (!"zoomin".equals(helpWith))
								break;
						}
					}
				} else if ("zoomout".equals(helpWith)) {
					boolean keepgoing = true;
					while (helpRequired && keepgoing) {
						if (!owner.splash.stepZoom(false, 0.010))
						{
							keepgoing = false;
							helpWith = "";
						} else {
							doPause(fastHelpDelay);
							if (!"zoomout".equals(helpWith))
								break;
						}
					}
				}
			}
		}

		/**
		 * Steps down by 200 while above 200: 1000, 800, 600, 400, 200, then no further.
		 */
		public void faster() {
			if (helpDelay > 200)
				helpDelay -= 200;
		}

		/**
		 * Steps up by 200 while below 1000, so 200 reaches 1000 after four calls.
		 */
		public void slower() {
			if (helpDelay < 1000)
				helpDelay += 200;
		}

		public void setHelpRequiredFor(String hrf) {
			// A null command is stored as the empty string, which the run loop treats as idle.
			if (hrf == null)
				helpWith = "";
			else
				helpWith = hrf;
		}

		public void setNoHelpRequired() {
			helpWith = "";
		}

		/**
		 * Ends the outer loop and any inner loop at its next check; a step already under way still
		 * finishes.
		 */
		public void stopHelping() {
			helpRequired = false;
		}
	}
}
