/*
 * Builds a fused CT and functional (PT or NM) viewer on top of TvContainer. setDataSet picks a
 * CT/functional pair, seeds the window presets and the SUV factor, then setImageLayout chooses a
 * grid and a list of Tv ids, and loadTvs fills each Tv by reading its id. Slice positions are
 * shared as fractions in startAxial, startCoronal and startSagittal; crosshair events, slice
 * stepping and drag listeners change them through setAxial, setCoronal and setSagittal, which
 * refresh every Tv showing that plane. Colour bar, pan and zoom changes spread to linked Tvs, and
 * popup menus toggle SUV and tissue overlays.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.swing.colour.ContourScale;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSorter;
import ncase.util.DateUtil;
import ncase.util.DialogGenerator;
import ncase.util.ImageFile;
import ncase.util.Mip;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

/**
* PetCTTv
* <br>Subclassed on: TvContainer
*/
public class PetCTTv extends TvContainer implements DataFileListener, CrosshairListener,
	ActionListener, TvMenuGenerator, ColorBarEventListener, CrosshairValueProvider,
	TvSetListener, TvWidgetListener, DialogGenerator {

	/**
	 * Each layout is an int id paired with an array of Tv ids; setImageLayout maps the int to its
	 * array and a grid format, and loadTvs turns each id into a view. The int values are also what
	 * gets stored under the Fusion.layout preference, so they must stay stable.
	 */
	public static final int ONE_AXIAL_OF_EACH_AND_MIP = 0;
	public static final String OAOEAM[] = { "AxialCT", "AxialPT", "AxialFusedMix", "MipPT" };

	public static final int ONE_AXIAL_OF_EACH_BOTH_MIX_AND_MIP = 1;
	public static final String OAOEBAM[] = { "AxialCT", "AxialFusedMix", "AxialPT", "AxialFusedOverlay", "MipPT" };

	public static final int ONE_CORONAL_OF_EACH_AND_CT = 2;
	public static final String OCOEAC[] = { "CoronalCT", "CoronalPT", "CoronalFusedMix", "AxialCT", "SagittalCT" };

	public static final int ONE_SAGITTAL_OF_EACH_AND_CT = 3;
	public static final String OSOEAC[] = { "SagittalCT", "SagittalPT", "SagittalFusedMix", "AxialCT", "CoronalCT" };


	/**
	 * Triangulation layouts set the ghost crosshair flags for all three planes in setImageLayout,
	 * so every axial, coronal and sagittal view draws its crosshair in the default style.
	 */
	public static final int FUSED_TRIANGULATION = 4;
	public static final String FTRIG[] = { "AxialFusedMix", "MipPT", "CoronalFusedMix", "SagittalFusedMix" };

	public static final int FUSED_TRIANGULATION_AND_AXIALS = 5;
	public static final String FTRIGALL[] = { "MipPT", "CoronalFusedMix", "SagittalFusedMix", "AxialPT", "AxialCT", "AxialFusedMix", "AxialFusedOverlay" };

	public static final int AXIAL_FILMSTRIP = 6;
	/**
	 * A bracketed suffix such as [5*1] is cut off in loadTvs and passed to prepareTv as the Tv's
	 * fixed matrix, so that Tv shows several slices at once; initTvs and
	 * recordPanAndZoomPreferences strip it again to key the saved pan and zoom.
	 */
	public static final String AXFILM[] = { "AxialCT[5*1]", "AxialPT[5*1]", "AxialFusedMix[5*1]" };

	public static final int AXIAL_FILMSTRIP_AND_MIP = 7;
	public static final String AXFAM[] = { "AxialCT[4*1]", "AxialPT[4*1]", "AxialFusedMix[4*1]", "MipPT" };
	
	public static final int CORONAL_FILMSTRIP = 8;
	public static final String CORFILM[] = { "CoronalCT[5*1]", "CoronalPT[5*1]", "CoronalFusedMix[5*1]" };

	public static final int SAGITTAL_FILMSTRIP = 9;
	public static final String SAGFILM[] = { "SagittalCT[5*1]", "SagittalPT[5*1]", "SagittalFusedMix[5*1]" };

	public static final int ONE_AXIAL_OF_EACH = 10;
	public static final String OAOE[] = { "AxialCT", "AxialPT" };

	public static final int AXIAL_CT = 11;
	/**
	 * AxialsCT and AxialsPT are matched exactly in loadTvs and get a fixed 3x2 matrix over the
	 * whole series, unlike the AxialCT and AxialPT prefix ids, which get a slice range starting at
	 * startAxial.
	 */
	public static final String ACT[] = { "AxialsCT" };

	public static final int AXIAL_FUN = 12;
	public static final String APT[] = { "AxialsPT" };

	public static final int BIG_FUSED_AXIAL = 13;
	public static final String BFA[] = { "AxialFusedMix", "MipPT" };

	public static final int PET_TRIANGULATION = 14;
	public static final String PTRIG[] = { "AxialPT", "MipPT", "CoronalPT", "SagittalPT" };

	public static final int PAIRED_VIEW = 15;
	public static final String PAIRS[] = { "AxialCT", "CoronalCT", "SagittalCT", "AxialFusedMix", "CoronalFusedMix", "SagittalFusedMix" };

	public static final int COLUMNS_VIEW = 16;
	public static final String COLUMNS[] = { "AxialCT", "AxialFusedMix", "CoronalCT", "CoronalFusedMix", "SagittalCT", "SagittalFusedMix" };

	/**
	 * The pair on screen: index 0 holds the CT, index 1 the functional series. The slice setters
	 * and the stepping code scale fractions by dataset[0] and dataset[1] dimensions directly, and
	 * disposeAllDerivedData uses both entries to tell shared source data from derived data.
	 */
	protected ImageFile dataset[] = new ImageFile[2];

	//Current slice positions as fractions of the dataset size
	protected double startCoronal, startSagittal, startAxial;

	/**
	 * MIPs built lazily in loadTvs from dataset[1] and dataset[0] and reused across layouts;
	 * disposeAllDerivedData leaves them alone, while loadData, loadAlternative and dispose release
	 * them.
	 */
	protected Mip petmip = null;
	protected Mip ctmip = null;
	/**
	 * Last window presets per kind of view, reapplied whenever Tvs are reloaded after a layout,
	 * pair or slice change. setDataSet seeds them from the data range and colorBarChange
	 * overwrites them as the user windows.
	 */
	protected WindowPreset lastMipWindow = null;
	protected WindowPreset lastCTWindow = null;
	protected WindowPreset lastFusedCTWindow = null;
	protected WindowPreset lastFunWindow = null;
	protected WindowPreset lastFusedFunWindow = null;

	/**
	 * Maps a Tv id without matrix suffix to Object[]{Double zoom, Point pan, Boolean SUV map
	 * shown, Boolean tissue map shown}; recordPanAndZoomPreferences fills it before a layout
	 * change, initTvs and loadTvs read it back.
	 */
	protected Hashtable panAndZoom;
	/**
	 * Set by setImageLayout for layouts that show other planes and passed to addCrosshair as
	 * doGhostCrosshair; when false the new crosshair is switched to style 1.
	 */
	protected boolean axialsNeedCrosshairs = false;
	protected boolean sagsNeedCrosshairs = false;
	protected boolean corsNeedCrosshairs = false;

	protected ProtocolUI tvUI = null;

	/**
	 * Multiplier from BQML pixel values to SUV, left at 0 when getBQMLtoSUVScalingFactor lacks the
	 * header values it needs. Zero makes getValuesFor print 'SUV ?' and lets createSuvContourMap
	 * fall back to a private header factor.
	 */
	protected double bqmlToSuv = 0;
	/**
	 * When false, colorBarChange and tvActionPerformed stop sharing window, zoom and pan between
	 * Tvs.
	 */
	protected boolean viewsAreLinked = true;
	/**
	 * Overlay opacities in percent, changed by slider events in actionPerformed and turned into an
	 * alpha byte each time a transparent map is rebuilt.
	 */
	protected int suvOpacity = 50;
	protected int tissueOpacity = 50;
	/**
	 * Layout id last passed to setImageLayout; widget 2 in widgetPressed returns to it after the
	 * two-Tv view.
	 */
	protected int lastLayout;
	/**
	 * True once a fusion slider has put the mix level property without saving; dispose saves it,
	 * and setImageLayout and the mixmode command clear it after their own save.
	 */
	protected boolean mixLevelNeedsSaving = false;

	//For Multi pair datasets
	private MultiPairDialog mpd = null;
	/**
	 * Class objects for the getAncestorOfClass lookups, loaded on first use through loadClass.
	 */
	static Class pukkaAppClass;
	static Class tvClass;

	public PetCTTv() {
		super(false);
		initPetCtTv();
	}
	public PetCTTv(boolean useLeftOver) {
		super(false);
		initPetCtTv();
	}
	/**
	 * Rotation and reformatting are switched off on the shared TvSet and this class becomes its
	 * menu generator, so popup menus come from makeMenu; panAndZoom has to exist before the first
	 * layout change records into it.
	 */
	private void initPetCtTv() {
		panAndZoom = new Hashtable();
		TvSet tvs = getTvSet();
		tvs.setRotateEnabled(false);
		tvs.setReformatEnabled(false);
		tvs.setMenuGenerator(this);
		tvs.dClickMaximize();
	}
	/**
	 * Supplies the fusion-specific format dialog that screenFormat(TvObject) shows.
	 */
	public ScreenFormatUI getScreenFormatUI(Frame w) {
		return new PetCTFormatUI(w);
	}
	/**
	 * A format with ';' after index 0 carries a local caption after it, as built by
	 * PetCTFormatMenu, e.g. '2*2;Fused Triangulation' selects FUSED_TRIANGULATION and reloads the
	 * current pair; other strings go to the TvContainer handler. Pan and zoom are recorded first
	 * so the rebuilt Tvs in initTvs can restore them.
	 */
	public void screenFormat(String format) {
		recordPanAndZoomPreferences();
		//If it is not one of the "System" types then it will be one of the local types...
		int i = -1;
		if ((i = format.indexOf(";")) > 0) {
			String type = format.substring(i + 1);
			//The user has picked one of the local options, so load up the current data...
			if ("Axials & MIP".equals(type))
				setImageLayout(ONE_AXIAL_OF_EACH_AND_MIP);
			else if ("Axials & Full Height MIP".equals(type))
				setImageLayout(ONE_AXIAL_OF_EACH_BOTH_MIX_AND_MIP);
			else if ("Sagittals & CT Cross Reference".equals(type))
				setImageLayout(ONE_SAGITTAL_OF_EACH_AND_CT);
			else if ("Axial CT Only".equals(type))
				setImageLayout(AXIAL_CT);
			else if ("Functional Only".equals(type))
				setImageLayout(AXIAL_FUN);
			else if ("Fused Triangulation".equals(type))
				setImageLayout(FUSED_TRIANGULATION);
			else if ("Fused Triangulation & Axials".equals(type))
				setImageLayout(FUSED_TRIANGULATION_AND_AXIALS);
			else if ("Functional Triangulation".equals(type))
				setImageLayout(PET_TRIANGULATION);
			else if ("Triangulation Pairs".equals(type))
				setImageLayout(PAIRED_VIEW);
			else if ("Columns".equals(type))
				setImageLayout(COLUMNS_VIEW);
			else if ("Axial Filmstrip".equals(type))
				setImageLayout(AXIAL_FILMSTRIP);
			else if ("Axial Filmstrip & MIP".equals(type))
				setImageLayout(AXIAL_FILMSTRIP_AND_MIP);
			else if ("Coronal Filmstrip".equals(type))
				setImageLayout(CORONAL_FILMSTRIP);
			else if ("Sagittal Filmstrip".equals(type))
				setImageLayout(SAGITTAL_FILMSTRIP);
			else if ("Both Axials Only".equals(type))
				setImageLayout(ONE_AXIAL_OF_EACH);
			else if ("Big Fused Axial & MIP".equals(type))
				setImageLayout(BIG_FUSED_AXIAL);
			else
					//Default : One Coronal of each and CT cross reference
				setImageLayout(ONE_CORONAL_OF_EACH_AND_CT);

			//Redo the images in the new format.
			loadTvs(dataset);
		} else
			super.screenFormat(format);

		// Either branch may change the number and arrangement of Tvs, so the container is
		// revalidated and repainted.
		invalidate();
		repaint();
	}
	/**
	 * Point mode is on only for drag mode 6, the mode setDataSet installs with the label 'Point'.
	 * Crosshairs on plane 0, used by the MIP view, keep their lines in every mode; all other
	 * planes hide them outside mode 6.
	 */
	public void setDragMode(int mode, String label) {
		super.setDragMode(mode, label);
		//Set only the cross in the MIP hidden...
		for (int i = 0; i < getNumTvs(); i++) {
			Tv tv = getTv(i);
			Crosshair ch = tv.getCrosshair();
			if (ch != null) {
				ch.setPointMode(mode == 6);
				if (ch.getPlane() != 0)
				//Hide the crosshair lines in all view but the cross of an axial form an mip.
					ch.setHidden(mode != 6);
			}
		}
	}
	/**
	 * Entry point for new data: centres the slices, picks the default pair, seeds presets and the
	 * SUV factor, restores the saved layout and mix settings, loads the Tvs and forces point mode.
	 * The pair dialog is shown last, and only when findDefaultPair created one for more than one
	 * matched pair.
	 */
	public void setDataSet(Vector set, boolean isOneStudy, Vector alternates) {
		this.set = set;

		chooseCentreSlices();
		ImageFile[] sets = findDefaultPair(set);
		if (sets[0] != null) {
			// The CT window is the data range clamped to -1200..1450: a series with true min -3024
			// and max 3071 gets -1200..1450, one with min -1000 and max 1000 gets -1000..1000.
			// Fused and plain CT start from equal but separate preset objects.
			double sMin = sets[0].getTrueMin();
			int minInt = -1200;
			if ((int) sMin > minInt)
				minInt = (int) sMin;

			double sMax = sets[0].getTrueMax();
			int maxInt = 1450;
			if ((int) sMax < maxInt)
				maxInt = (int) sMax;

			lastCTWindow = new WindowPreset("PetCT.CT", "CT", minInt, maxInt, "HU", "White on Black", 0, null);
			lastFusedCTWindow = new WindowPreset("PetCT.CT", "CT", minInt, maxInt, "HU", "White on Black", 0, null);
		}
		if (sets[1] != null) {
			bqmlToSuv = getBQMLtoSUVScalingFactor(sets[1]);
			double sMin = sets[1].getTrueMin();
			double sMax = sets[1].getTrueMax();
			String units = sets[1].getString("[0x0054][0x1001]", sets[1].getString("[0x0028][0x1054]", "CNTS"));
			String modality = sets[1].getString("[0x0008][0x0060]", "*");
			// Functional windows run from the true minimum to half the true maximum, e.g. a
			// maximum of 20000 gives 10000; units fall back through two header values to 'CNTS'.
			// The MIP preset is a fixed 0..50 percent.
			lastFunWindow = new WindowPreset("PetCT.FUN", modality, sMin, (int) (50.0 * sMax / 100.0), units, "Black on White", 1, null);
			lastMipWindow = new WindowPreset("PetCT.MIP", modality, 0.0, 50.0, "%", "Black on White", 1, null);
			lastFusedFunWindow = new WindowPreset("PetCT.Fused.FUN", modality, sMin, (int) (50.0 * sMax / 100.0), units, "Heat", 2, null);

			if (!sets[1].getJoinedUp()) {
			}
		}
		tvUI = new ProtocolUI(sets[0]);

		//The following decides which format will be shown
		setImageLayout(NCaseUI.getInteger("Fusion.layout", ONE_AXIAL_OF_EACH_BOTH_MIX_AND_MIP));
		// The saved mix level and mode are read after setImageLayout, which itself saves the
		// layout; loadData then hands them to the fused Tvs it fills.
		fusionMixLevel = NCaseUI.getInteger("Fusion.mixlevel", 50);
		overlayDrawMode = NCaseUI.getInteger("Fusion.mixmode", 4);

		//Put out the completed dataset and tvs
		loadData(sets);
		// Point mode is set and announced so other listeners of this container learn the new drag
		// mode.
		setDragMode(6, "Point");
		informListeners(this, "dragmode=6");

		//Show the pair chooser above the application
		if (mpd != null) {
			Dimension d = mpd.getSize();
			// The pair dialog is placed above the top-right corner of the enclosing PukkaApp
			// ancestor, 32 pixels in from its right edge and its own height above it; without that
			// ancestor it aligns with this component's right edge. The point is converted to
			// screen coordinates because the dialog is a separate window.
			Component pu = SwingUtilities.getAncestorOfClass((pukkaAppClass == null) ? pukkaAppClass = loadClass("ncase.swing.PukkaApp") : pukkaAppClass, this);
			Point mpdLoc;
			if (pu != null) {
				Rectangle pb = pu.getBounds();
				mpdLoc = new Point(pb.x + pb.width - (d.width + 32), pb.y - d.height);
				SwingUtilities.convertPointToScreen(mpdLoc, pu);
			} else {
				Rectangle b = getBounds();
				mpdLoc = new Point(b.width - d.width, -d.height);
				SwingUtilities.convertPointToScreen(mpdLoc, this);
			}
			mpd.setLocation(mpdLoc.x, mpdLoc.y);
			mpd.setVisible(true);
		}
	}
	/** Set the pane count and the layout of the tvs.*/
	protected void setImageLayout(int which) {

		// Cine is stopped before initTvs disposes the Tvs it would step.
		lastLayout = which;
		getTvSet().stopCineTimer();

		//Change in layout or reload of data : First remove all visible tvs and tvcolorbars
		if (!(getLayout() instanceof TvGridLayout)) {
			// If the container's layout is not a TvGridLayout, a 1x1 grid is installed on TvSet
			// layer 2 before the cast below.
			System.out.println("PetCtTv found incorrect layout");
			getTvSet().getTvLayer(2).setLayout(new TvGridLayout("1x1"));
		}
		TvGridLayout tvGrid = (TvGridLayout) getLayout();

		String s[] = null;
		axialsNeedCrosshairs = false;
		sagsNeedCrosshairs = false;
		corsNeedCrosshairs = false;

		// Each case chooses the Tv ids, the grid format and which planes draw ghost crosshairs.
		// ONE_AXIAL_OF_EACH and any other value fall to the two-axial default, so a stored
		// preference outside 0..16 still yields a layout.
		switch (which) {
			case ONE_AXIAL_OF_EACH_AND_MIP:
				//4*1
				s = OAOEAM;
				tvGrid.setFormat("2*2");
				break;
			case ONE_CORONAL_OF_EACH_AND_CT:
				//5*1
				s = OCOEAC;
				tvGrid.setFormat("4*1(1*1/1*1/1*1/1*2)");
				axialsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case ONE_SAGITTAL_OF_EACH_AND_CT:
				//5*1
				s = OSOEAC;
				tvGrid.setFormat("4*1(1*1/1*1/1*1/1*2)");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				break;
			case ONE_AXIAL_OF_EACH_BOTH_MIX_AND_MIP:
				//5*1
				s = OAOEBAM;
				tvGrid.setFormat("3*1(1*2/1*2/1*1)");
				break;
			case FUSED_TRIANGULATION:
				//4*1
				s = FTRIG;
				tvGrid.setFormat("2*2");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case FUSED_TRIANGULATION_AND_AXIALS:
				//7*1
				s = FTRIGALL;
				tvGrid.setFormat("4*1(1*1/1*1/1*1/1*4");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case AXIAL_FILMSTRIP:
				//3*1
				s = AXFILM;
				tvGrid.setFormat("1*3");
				break;
			case AXIAL_FILMSTRIP_AND_MIP:
				//4*1
				s = AXFAM;
				tvGrid.setFormat("2<0.8,0.2>*1(1*3/1*1)");
				break;
			case CORONAL_FILMSTRIP:
				//3*1
				s = CORFILM;
				tvGrid.setFormat("1*3");
				break;
			case SAGITTAL_FILMSTRIP:
				//3*1
				s = SAGFILM;
				tvGrid.setFormat("1*3");
				break;
			case AXIAL_CT:
				//1*1 
				s = ACT;
				tvGrid.setFormat("1*1");
				break;
			case AXIAL_FUN:
				//1*1
				s = APT;
				tvGrid.setFormat("1*1");
				break;
			case BIG_FUSED_AXIAL:
				//2*1
				s = BFA;
				tvGrid.setFormat("2<0.75,0.25>*1(1*1/1*1)");
				break;
			case PET_TRIANGULATION:
				//4*1
				s = PTRIG;
				tvGrid.setFormat("2*2");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case PAIRED_VIEW:
				//6*1
				s = PAIRS;
				tvGrid.setFormat("3*2");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case COLUMNS_VIEW:
				//6*1
				s = COLUMNS;
				tvGrid.setFormat("2*3");
				axialsNeedCrosshairs = true;
				corsNeedCrosshairs = true;
				sagsNeedCrosshairs = true;
				break;
			case ONE_AXIAL_OF_EACH:
			default:
				//2*1
				s = OAOE;
				tvGrid.setFormat("2*1");
				break;
		}
		// initTvs only creates and tags the Tvs; callers load the data afterwards through loadTvs
		// or loadData.
		initTvs(s);

		//Saving (the type of) the last layout into the locale properties.
		NCaseUI.addProperty("Fusion.layout", "" + lastLayout);
		// The layout is saved at once so the next study opens with it; a failed save is ignored
		// and the property stays in memory. The save writes any pending mix level too, hence the
		// flag reset.
		try {
			NCaseUI.saveLocalProps();
		} catch (Exception e) {
		}
		mixLevelNeedsSaving = false;
	}
	/** Set up the tvs and restore their pan and zoom (if possible)*/
	protected void initTvs(String[] tvids) {
		// Derived images are released and a collection requested before the Tv count changes,
		// since every layout rebuilds its slice images.
		disposeAllDerivedData();
		NCaseUI.gc();

		// Each Tv is reduced to one pane without overlay objects and tagged with its id, which
		// loadTvs later reads to decide what to show.
		setTvCount(tvids.length, tvUI);
		for (int loop = 0; loop < tvids.length; loop++) {
			Tv tv = getTv(loop);
			tv.setPaneCount(1, true);
			tv.getPane(0).setOverlayObjects(null);
			tv.setID(tvids[loop]);

			// Saved pan and zoom are keyed by the id without its matrix suffix, so 'AxialCT[5*1]'
			// reuses the settings stored for 'AxialCT'. The pan point is passed to setZoom as well
			// as to setPan.
			String key = tvids[loop];
			int index;
			if ((index = key.indexOf("[")) > 0)
				key = key.substring(0, index);

			//Restore the zoom and pan
			Object values = panAndZoom.get(key);
			if (values != null) {
				Object valuesArray[] = (Object[]) values;
				tv.setZoom(((Double) valuesArray[0]).doubleValue(), (Point) valuesArray[1]);
				tv.setPan((Point) valuesArray[1]);
			}
		}
	}
	/** Stop the timers and dispose all Tvs and all Derived or created datafiles...*/
	private void disposeAllDerivedData() {
		// Only data files made for display are disposed: the two MIPs and the two source series
		// are shared across layouts and released elsewhere. Overlay layers 1 and 0 and the TvSet
		// images are cleared after the Tvs.
		getTvSet().stopCineTimer();
		for (int loop = 0; loop < getNumTvs(); loop++) {
			Tv tv = getTv(loop);
			DataFile df;

			df = tv.getDataFile();
			if (df != null && df != petmip && df != ctmip && df != dataset[0] && df != dataset[1]) {
				df.dispose();
			}
			df = tv.getOverlayedData();
			if (df != null && df != petmip && df != ctmip && df != dataset[0] && df != dataset[1]) {
				df.dispose();
			}
			tv.dispose();
		}
		//Remove all the overlay objects
		TvSet tvset = getTvSet();
		((TvOverlay) tvset.getTvLayer(1)).clearOverlay();
		tvset.clearImages();
		((TvOverlay) tvset.getTvLayer(0)).clearOverlay();
	}
	/**
	 * Teardown order: the pair dialog, any unsaved mix level, the derived data, the source series
	 * and MIPs, then all references. Each dispose sits in its own try block so a null or failing
	 * entry does not stop the rest.
	 */
	public void dispose() {
		if (mpd != null) {
			mpd.setVisible(false);
			mpd.dispose();
			mpd = null;
		}
		if (mixLevelNeedsSaving) {
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception e) {
			}
		}
		disposeAllDerivedData();
		try {
			dataset[1].dispose();
			dataset[1] = null;
		} catch (Exception e) {
		}
		try {
			dataset[0].dispose();
			dataset[0] = null;
		} catch (Exception e) {
		}
		try {
			petmip.dispose();
		} catch (Exception e) {
		}
		try {
			ctmip.dispose();
		} catch (Exception e) {
		}
		try {
			panAndZoom.clear();
		} catch (Exception e) {
		}
		panAndZoom = null;
		petmip = null;
		ctmip = null;
		dataset = null;
		set = null;
		lastMipWindow = null;
		lastCTWindow = null;
		lastFusedCTWindow = null;
		lastFunWindow = null;
		lastFusedFunWindow = null;
		try {
			tvUI.dispose();
		} catch (Exception e) {
		}
		tvUI = null;
		super.dispose();
	}
	/** Choose the CT and functional series to show first */
	protected ImageFile[] findDefaultPair(Vector set) {
		//First check for matched pairs
		ImageFile[] currentBest = new ImageFile[2];
		// Matched pairs win when getMatchedPairs finds any. Otherwise the loop picks the CT and
		// the functional series separately; a configured description match sets pathCT or pathPT
		// to 1, which stops later series from replacing that choice by slice count.
		ImageFile lastPT = null;
		ImageFile lastUC = null;
		int pathPT = 0;
		int pathCT = 0;

		// The first pair in acquisition time order is shown; a dialog to step through the others
		// is built only when there is more than one pair.
		ImageFile[][] multiPairs = getMatchedPairs(set, false);
		if (multiPairs != null) {
			currentBest[0] = multiPairs[0][0];
			currentBest[1] = multiPairs[0][1];
			//Show a multiPair dialog
			if (multiPairs.length > 1)
				mpd = new MultiPairDialog(this, NCaseUI.getParentFrame(this), this, multiPairs);
			return currentBest;
		}

		for (int zz = 0; zz < set.size(); zz++) {
			DataFile im = ((DataFile) set.elementAt(zz));

			if (im instanceof ImageFile && im.subtype == 5) {
				String modality = im.getString("[0x0008][0x0060]", "");
				String serDesc = im.getString("[0x0008][0x103e]");
				if ("CT".equals(modality)) {
					//First try the configured series descriptions
					int si;
					String img = null;
					// Descriptions are read from fusion.CT.description[0], [1], and so on until a
					// key is missing; a case-insensitive match on the series description selects
					// that CT.
					for (si = 0; serDesc != null && (img = NCaseUI.getString("fusion.CT.description[" + si + "]")) != null; si++) {
						if (serDesc.equalsIgnoreCase(img)) {
							currentBest[0] = (ImageFile) im;
							pathCT = 1;
							break;
						}
					}
					// The first CT seen is the fallback; later CTs replace it only while no
					// description has matched and they have more slices, e.g. 300 slices replaces
					// 120.
					if (currentBest[0] == null)
						//If not found then set the first found as the Fall Back
						currentBest[0] = (ImageFile) im;
					else {
						//Without a configured match take the series with most slices
						if (pathCT == 0) {
							if (im.dimension[2] > currentBest[0].dimension[2]) {
								currentBest[0] = (ImageFile) im;
							}
						}
					}
				} else if ("NM".equals(modality) || "PT".equals(modality)) {
					//First try the configured series descriptions
					int si;
					String img = null;
					// Same scheme with the modality in the key, e.g. fusion.PT.description[0]. A
					// matched description containing UNCORRECTED makes the series the uncorrected
					// candidate, any other match the corrected one.
					for (si = 0; serDesc != null && (img = NCaseUI.getString("fusion." + modality + ".description[" + si + "]")) != null; si++) {
						if (serDesc.equalsIgnoreCase(img)) {
							if (img.toUpperCase(NCaseUI.getSystemLocale()).indexOf("UNCORRECTED") >= 0)
								lastUC = (ImageFile) im;
							else
								lastPT = (ImageFile) im;
							pathPT = 1;
							break;
						}
					}

					// For the first functional series without a configured match, UNCOR, NO AC or
					// NAC in the upper-cased description mark it uncorrected; anything else,
					// including a missing description, counts as corrected.
					if (lastUC == null && lastPT == null) {
						//First try some general rules
						if (serDesc != null && ((serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("UNCOR") >= 0)
							|| (serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("NO AC") >= 0)
							|| (serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("NAC") >= 0)))
							lastUC = (ImageFile) im;
						else
							lastPT = (ImageFile) im;
					} else {
						//If previous found, check if more appropriate avaiable
						if (pathPT == 0) {
							// Later unmatched series replace a candidate of the same kind when
							// they have more slices; in this branch only UNCORRECTED marks a
							// series as uncorrected.
							if (serDesc != null && serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("UNCORRECTED") >= 0) {
								//New series is uncorrected
								if (lastUC == null || im.dimension[2] > lastUC.dimension[2])
									lastUC = (ImageFile) im;
							} else {
								//New series not uncorrected
								if (lastPT == null || im.dimension[2] > lastPT.dimension[2])
									lastPT = (ImageFile) im;
							}
						}
					}
				}
			}
		}
		//Corrected has priority over uncorrected
		if (lastPT != null)
			currentBest[1] = lastPT;
		else
			currentBest[1] = lastUC;

		// Either entry can be null when the set holds no usable CT or functional series;
		// setDataSet and loadTvs test each entry before use.
		return currentBest;
	}
	/** Get matching CT and functional series, each in order of their acquisition time*/
	private ImageFile[][] getMatchedPairs(Vector set, boolean hasLargestSets) {
		// Collects CT and functional series with at least 8 slices, each list kept in acquisition
		// time order. Pairs exist only when both lists are non-empty and equal in length and every
		// CT has the same slice count as the functional series at its position; any mismatch gives
		// null. hasLargestSets only prints a notice.
		Vector ctSeries = new Vector();
		Vector petSeries = new Vector();
		for (int zz = 0; zz < set.size(); zz++) {
			DataFile im = ((DataFile) set.elementAt(zz));
			if (im instanceof ImageFile && im.subtype == 5 && im.dimension[2] >= 8) {
				String modality = im.getString("[0x0008][0x0060]", "");
				String serDesc = im.getString("[0x0008][0x103e]", "");
				if ("CT".equals(modality)) {
					int si = 0;
					String img = null;
					// si counts configured descriptions; when the very first key is missing, si is
					// still 0 and every CT qualifies.
					for (; (img = NCaseUI.getString("fusion.CT.description[" + si + "]")) != null; si++) {
						if (serDesc.equalsIgnoreCase(img)) {
							addSeriesInTimeOrder(ctSeries, im);
							break;
						}
					}
					//If no descriptions are configured then add all
					if (img == null && si == 0) {
						addSeriesInTimeOrder(ctSeries, im);
					}
				} else if ("NM".equals(modality) || "PT".equals(modality)) {
					int si;
					String img = null;
					for (si = 0; (img = NCaseUI.getString("fusion." + modality + ".description[" + si + "]")) != null; si++) {
						if (serDesc.equalsIgnoreCase(img)) {
							addSeriesInTimeOrder(petSeries, im);
							break;
						}
					}
					//If no descriptions are configured then add all corrected series
					if (img == null && si == 0) {
						// Without configured descriptions, only series whose upper-cased
						// description lacks UNCOR, NO AC and NAC are paired, e.g. 'PET NAC' is
						// left out.
						if (!(((serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("UNCOR") >= 0) || (serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("NO AC") >= 0) || (serDesc.toUpperCase(NCaseUI.getSystemLocale()).indexOf("NAC") >= 0))))
							addSeriesInTimeOrder(petSeries, im);
					}
				}
			}
		}
		// E.g. CTs of 250 and 180 slices with functional series of 250 and 180 give two pairs; 250
		// against 200 gives null and findDefaultPair falls back to choosing single series.
		if (ctSeries.size() > 0 && ctSeries.size() == petSeries.size()) {
			for (int c = 0; c < ctSeries.size(); c++) {
				//Must have the same number of slices
				if (((DataFile) ctSeries.elementAt(c)).dimension[2] != ((DataFile) petSeries.elementAt(c)).dimension[2]) {
					return null;
				}
			}
			if (hasLargestSets) {
				System.out.println("PetCTTv: Biggest first Option not available");
			}
			ImageFile[][] ret = new ImageFile[ctSeries.size()][2];
			for (int c = 0; c < ctSeries.size(); c++) {
				ret[c][0] = (ImageFile) ctSeries.elementAt(c);
				ret[c][1] = (ImageFile) petSeries.elementAt(c);
			}
			return ret;
		}
		return null;
	}
	/**
	 * Insertion by series date plus time: series without a normalized date are appended; a dated
	 * series goes before the first undated one or before the first later one. The comparison is
	 * strict, so equal times keep arrival order.
	 */
	private void addSeriesInTimeOrder(Vector set, DataFile im) {
		String imDate = im.getString("[0x0008][0x0021]");
		if (!NCaseUI.isNormalizedDate(imDate)) {
			set.addElement(im);
		} else {
			long imTime = DateUtil.convertDicomDateTimeToSystemTime(imDate + im.getString("[0x0008][0x0031]", ""));
			for (int i = 0; i < set.size(); i++) {
				DataFile curr = (DataFile) set.elementAt(i);
				String currDate = curr.getString("[0x0008][0x0021]");
				if (!NCaseUI.isNormalizedDate(currDate)) {
					set.insertElementAt(im, i);
					return;
				} else {
					long currTime = DateUtil.convertDicomDateTimeToSystemTime(currDate + curr.getString("[0x0008][0x0031]", ""));
					if (imTime < currTime) {
						set.insertElementAt(im, i);
						return;
					}
				}
			}
			set.addElement(im);
		}
	}
	/**
	 * Replaces the pair on screen: old MIPs are disposed so loadTvs rebuilds them from the new
	 * series, and pixel sizes of CT and functional are rationalized together before any slice is
	 * cut.
	 */
	private void loadData(ImageFile[] sets) {
		dataset = sets;

		if (petmip != null)
			petmip.dispose();
		petmip = null;

		if (ctmip != null)
			ctmip.dispose();
		ctmip = null;

		//Rationalize pixel sizes across CT and PT
		if (sets[0] != null && sets[1] != null && (sets[0].dimension[0] != sets[1].dimension[0] || sets[0].dimension[0] != sets[1].dimension[0])) {
			Vector rats = new Vector();
			rats.addElement(sets[0]);
			rats.addElement(sets[1]);
			DataFileSorter.rationalizePixelSizes(rats);
		}

		loadTvs(sets);
	}
	/**
	 * Fills every Tv made by initTvs from its id and the current slice fractions. A branch sets up
	 * the colour bars, cuts the slices the Tv's panes can show, adds a crosshair and drag-slice
	 * listener and rebuilds SUV or tissue overlays the Tv had. When the needed series is null the
	 * branch continues to the next Tv, skipping the listener code at the end.
	 */
	private void loadTvs(ImageFile[] sets) {
		getTvSet().stopCineTimer();

		int numberOfTvs = getNumTvs();

		// Layout widgets are offered on axial views only when a MIP id is on screen and there are
		// more than two Tvs.
		boolean includesThumbs = tvsIncludeMip() && numberOfTvs > 2;
		for (int loop = 0; loop < numberOfTvs; loop++) {
			Tv tv = getTv(loop);
			// This class stops listening while ranges and presets are set, so those changes do not
			// reach colorBarChange; the listener is added back after a branch completes.
			if (tv.getColorBar() != null) {
				tv.getColorBar().removeColorBarListener(this);
			}

			//Get method and parameters
			String id = tv.getID();
			// numbs is the text inside the brackets, e.g. 'AxialCT[5*1]' gives '5*1'; for plain
			// ids it stays null and prepareTv uses a one-slice matrix.
			int index;
			String numbs = null;
			if ((index = id.indexOf("[")) > 0)
				numbs = id.substring(index + 1, id.length() - 1);

			//Flags to control what is shown next
			boolean showSuvMap = false;
			boolean showTissueMap = false;

			//Returned as [Zoom, Pan, SUV, Tissue]
			Object values = panAndZoom.get(id);
			if (values != null) {
				Object valuesArray[] = (Object[]) values;
				showSuvMap = ((Boolean) valuesArray[2]).booleanValue();
				tv.putClientProperty("SuvMap", new Boolean(showSuvMap));
				tv.putClientProperty("OpaqueSuvMap", new Boolean(false));
				showTissueMap = ((Boolean) valuesArray[3]).booleanValue();
				tv.putClientProperty("TissueMap", new Boolean(showTissueMap));
				tv.putClientProperty("OpaqueTissueMap", new Boolean(false));
			}
			// Only the first Tv annotates itself.
			tv.setAutoAnnotate(loop == 0, loop == 0);

			//Ids are a view name, optionally followed by a matrix such as [5*1]
			if ("MipPT".equals(id)) {
				// The functional MIP is computed once per pair and reused; calculate reports
				// progress to dataUpdate. The first Tv registers its component as an object
				// generator on layer 1, later Tvs add pane overlay objects instead, a pattern
				// every branch below repeats.
				prepareTv(tv, 24, 1, false, numbs, false, false);
				if (sets[1] == null)
					continue;
				try {
					if (petmip == null) {
						petmip = new Mip(sets[1], 0.0, 10.0, 35);
						petmip.calculate(this);
					}
					tv.setDataFile(petmip);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastMipWindow != null)
						tv.getColorBar().setPreset(0, lastMipWindow);

					// The MIP crosshair uses plane 0; its vertical position starts at startAxial
					// and its horizontal one at the centre.
					addCrosshair(tv, true, "Axial", false, null, 0, petmip.dimension[0], petmip.dimension[1], petmip.pixelWidth(), petmip.pixelZ(), startAxial, 0.5);
					//Run if completed
					if (petmip.getAnglesCalculated() == petmip.dimension[2]) {
						tv.setCineSpeed(100);
						getTvSet().startCineTimer();
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no MIP:" + ex, 3);
				}
			} else if ("MipFused".equals(id)) {
				// MipFused shows the CT MIP as base with the functional MIP as overlay, using the
				// two-bar setup of prepareTv.
				prepareTv(tv, 24, 0, true, 4, false, numbs, false, false);
				//CT MIP
				if (sets[0] == null)
					continue;
				try {
					if (ctmip == null) {
						ctmip = new Mip(sets[0], 0.0, 10.0, 35);
						ctmip.calculate(this);
					}
					tv.setDataFile(ctmip);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					addCrosshair(tv, true, "Axial", false, null, 0, ctmip.dimension[0], ctmip.dimension[1], ctmip.pixelWidth(), ctmip.pixelZ(), startAxial, 0.5);
					if (ctmip.getAnglesCalculated() == ctmip.dimension[2]) {
						tv.setCineSpeed(100);
						getTvSet().startCineTimer();
						if (lastCTWindow != null)
							tv.getColorBar().setPreset(0, lastCTWindow);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no MIP:" + ex, 3);
				}
				//PET overlay
				if (sets[1] == null)
					continue;
				try {
					if (petmip == null) {
						petmip = new Mip(sets[1], 0.0, 10.0, 35);
						petmip.calculate(this);
					}

					tv.setOverlayMixMode(overlayDrawMode);
					tv.setFusionMixLevel(fusionMixLevel);
					tv.setFusionMode(true);
					tv.getColorBar().setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 1);
					tv.setOverlayedData(petmip);

					if (lastMipWindow != null)
						tv.getColorBar().setPreset(1, lastMipWindow);
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no MIP:" + ex, 3);
				}

			} else if (id.startsWith("AxialCT")) {
				// Axial CT builds an ImageFile from sets[0] at index startAxial times depth with
				// one slice per visible pane, e.g. 0.5 of 300 slices gives index 150.
				prepareTv(tv, 24, 0, true, numbs, true, includesThumbs);
				int slice = tv.getVisiblePanes();
				if (sets[0] == null)
					continue;
				try {
					ImageFile imc = new ImageFile(sets[0], (int) (startAxial * sets[0].dimension[2]), slice);

					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);

					// Axial crosshairs use plane 1 with Coronal and Sagittal lines, scaled by the
					// CT's in-plane matrix and pixel spacing.
					addCrosshair(tv, true, "Coronal", true, "Sagittal", 1, sets[0].dimension[0], sets[0].dimension[1], sets[0].pixelWidth(), sets[0].pixelHeight(), startCoronal, startSagittal, axialsNeedCrosshairs);
					tv.setDataFile(imc);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastCTWindow != null)
						tv.getColorBar().setPreset(0, lastCTWindow);
					// Dragging in this Tv reports slice moves back to this class, bounded by the
					// CT depth.
					tv.setDragSliceListener(this, sets[0].dimension[2]);
					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(imc, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Axial:" + ex, 3);
				}
			} else if ("AxialsCT".equals(id)) {
				// AxialsCT is one Tv showing the whole CT in a 3x2 matrix with the scrollbar off
				// and the cine frame at the current axial fraction; it gets no crosshair.
				prepareTv(tv, 24, 0, true, "3x2", false, false);
				if (sets[0] == null)
					continue;
				ColorBarContainer cb = tv.getColorBar();
				cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);
				tv.setDataFile(sets[0]);
				tv.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
				tv.setScrollbarEnabled(false);
				tv.setCineFrame((int) (startAxial * sets[0].dimension[2]));
				if (lastCTWindow != null)
					tv.getColorBar().setPreset(0, lastCTWindow);

				tv.setDragSliceListener(this, sets[0].dimension[2]);

			} else if ("AxialsPT".equals(id)) {
				prepareTv(tv, 24, 1, false, "3x2", false, false);
				if (sets[1] == null)
					continue;
				tv.getColorBar().setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 0);
				tv.setDataFile(sets[1]);
				tv.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
				tv.setScrollbarEnabled(false);
				tv.setCineFrame((int) (startAxial * sets[1].dimension[2]));
				if (lastFunWindow != null)
					tv.getColorBar().setPreset(0, lastFunWindow);
				tv.setDragSliceListener(this, sets[1].dimension[2]);

			} else if (id.startsWith("CoronalCT")) {
				prepareTv(tv, 24, 0, true, numbs, true, false);
				if (sets[0] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					// Coronal slices index the second dimension: startCoronal 0.5 of 512 rows
					// gives row 256.
					ImageFile coronal = sets[0].coronal((int) (startCoronal * sets[0].dimension[1]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);

					addCrosshair(tv, true, "Axial", true, "Sagittal", 2, sets[0].dimension[0], sets[0].dimension[2], sets[0].pixelWidth(), sets[0].pixelZ(), startAxial, startSagittal, corsNeedCrosshairs);
					tv.setDataFile(coronal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastCTWindow != null)
						tv.getColorBar().setPreset(0, lastCTWindow);
					tv.setDragSliceListener(this, sets[0].dimension[1]);
					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(coronal, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}

				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Coronal:" + ex, 3);
				}
			} else if (id.startsWith("SagittalCT")) {
				prepareTv(tv, 24, 0, true, numbs, true, false);
				if (sets[0] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					ImageFile sagittal = sets[0].sagittal((int) (startSagittal * sets[0].dimension[0]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);

					// Sagittal crosshairs use plane 3 with the CT's row count and depth; the
					// horizontal start is 1 - startCoronal because addCrosshair inverts the x
					// scale for plane 3, e.g. startCoronal 0.3 starts at 0.7.
					addCrosshair(tv, true, "Axial", true, "Coronal", 3, sets[0].dimension[1], sets[0].dimension[2], sets[0].pixelHeight(), sets[0].pixelZ(), startAxial, 1.0 - startCoronal, sagsNeedCrosshairs);
					tv.setDataFile(sagittal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastCTWindow != null)
						tv.getColorBar().setPreset(0, lastCTWindow);
					tv.setDragSliceListener(this, sets[0].dimension[0]);
					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(sagittal, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Sagittal CT:" + ex, 3);
				}
			} else if (id.startsWith("SagittalPT")) {
				// Functional sagittal: same slicing as the CT sagittal but on sets[1], with the
				// SUV map instead of the tissue map.
				prepareTv(tv, 24, 1, false, numbs, true, false);
				if (sets[1] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					ImageFile sagittal = sets[1].sagittal((int) (startSagittal * sets[1].dimension[0]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 0);

					addCrosshair(tv, true, "Axial", true, "Coronal", 3, sets[1].dimension[1], sets[1].dimension[2], sets[1].pixelHeight(), sets[1].pixelZ(), startAxial, 1.0 - startCoronal, sagsNeedCrosshairs);

					tv.setDataFile(sagittal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastFunWindow != null)
						tv.getColorBar().setPreset(0, lastFunWindow);

					tv.setDragSliceListener(this, sets[1].dimension[0]);
					if (showSuvMap || showingSuvMap(tv)) {
						// SUV maps built during loading get no CT partner and pass true as the
						// last flag, as every SUV overlay does; tissue maps pass false.
						BufferedImage images[] = createSuvContourMap(sagittal, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Sagittal CT:" + ex, 3);
				}
			} else if (id.startsWith("AxialPT")) {
				// Functional axial mirrors the CT axial on sets[1]; its crosshair is added after
				// the data is set.
				prepareTv(tv, 24, 1, false, numbs, true, includesThumbs);

				if (sets[1] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					ImageFile im = new ImageFile(sets[1], (int) (startAxial * sets[1].dimension[2]), slice);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 0);
					tv.setDataFile(im);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}

					addCrosshair(tv, true, "Coronal", true, "Sagittal", 1, sets[1].dimension[0], sets[1].dimension[1], sets[1].pixelWidth(), sets[1].pixelHeight(), startCoronal, startSagittal, axialsNeedCrosshairs);

					if (lastFunWindow != null)
						tv.getColorBar().setPreset(0, lastFunWindow);

					tv.setDragSliceListener(this, sets[1].dimension[2]);

					if (showSuvMap || showingSuvMap(tv)) {
						BufferedImage images[] = createSuvContourMap(im, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Axial:" + ex, 3);
				}
			} else if (id.startsWith("CoronalPT")) {
				prepareTv(tv, 24, 1, false, numbs, true, false);

				if (sets[1] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					ImageFile coronal = sets[1].coronal((int) (startCoronal * sets[1].dimension[1]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 0);

					addCrosshair(tv, true, "Axial", true, "Sagittal", 2, sets[1].dimension[0], sets[1].dimension[2], sets[1].pixelWidth(), sets[1].pixelZ(), startAxial, startSagittal, corsNeedCrosshairs);
					tv.setDataFile(coronal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}

					if (lastFunWindow != null)
						tv.getColorBar().setPreset(0, lastFunWindow);

					tv.setDragSliceListener(this, sets[1].dimension[1]);

					if (showSuvMap || showingSuvMap(tv)) {
						BufferedImage images[] = createSuvContourMap(coronal, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Coronal PT:" + ex, 3);
				}
			} else if (id.startsWith("AxialFusedMix") || id.startsWith("AxialFusedOverlay")) {
				// Fused axials use two bars: bar 0 for the CT base and bar 1 for the functional
				// overlay.
				prepareTv(tv, 24, 0, true, 4, false, numbs, true, includesThumbs);
				if (sets[0] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					//Load the CT first
					ImageFile imc = new ImageFile(sets[0], (int) (startAxial * sets[0].dimension[2]), slice);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);
					tv.setDataFile(imc);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastFusedCTWindow != null)
						tv.getColorBar().setPreset(0, lastFusedCTWindow);
					tv.setDragSliceListener(this, sets[0].dimension[2]);

					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(imc, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Axial:" + ex, 3);
				}

				// Mix ids use the shared draw mode and mix level; overlay ids always use mix mode
				// 1.
				if (id.startsWith("AxialFusedMix")) {
					tv.setOverlayMixMode(overlayDrawMode);
					tv.setFusionMixLevel(fusionMixLevel);
				} else {
					tv.setOverlayMixMode(1);
				}
				// Without a functional series the Tv stays a plain CT view and fusion mode is
				// never switched on.
				if (sets[1] == null)
					continue;
				tv.setFusionMode(true);
				try {
					//Load the function
					ImageFile imf = new ImageFile(sets[1], (int) (startAxial * sets[1].dimension[2]), slice);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 1);
					tv.setOverlayedData(imf);

					//Then add the crosshair
					Crosshair newCh = addCrosshair(tv, true, "Coronal", true, "Sagittal", 1, sets[0].dimension[0], sets[0].dimension[1], sets[0].pixelWidth(), sets[0].pixelHeight(), startCoronal, startSagittal, axialsNeedCrosshairs);
					newCh.setBlanking(true);

					if (lastFusedFunWindow != null)
						tv.getColorBar().setPreset(1, lastFusedFunWindow);

					if (showSuvMap || showingSuvMap(tv)) {
						BufferedImage images[] = createSuvContourMap(imf, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Axial:" + ex, 3);
				}
			} else if (id.startsWith("CoronalFusedMix")) {
				// The CT coronal is the base image and the functional coronal at the same fraction
				// is fused over it.
				prepareTv(tv, 24, 0, true, 4, false, numbs, true, false);
				if (sets[0] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					//Load the CT-BW
					ImageFile coronal = sets[0].coronal((int) (startCoronal * sets[0].dimension[1]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);
					Crosshair newCh = addCrosshair(tv, true, "Axial", true, "Sagittal", 2, sets[0].dimension[0], sets[0].dimension[2], sets[0].pixelWidth(), sets[0].pixelZ(), startAxial, startSagittal, corsNeedCrosshairs);
					newCh.setBlanking(true);
					tv.setDataFile(coronal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastFusedCTWindow != null)
						tv.getColorBar().setPreset(0, lastFusedCTWindow);

					tv.setDragSliceListener(this, sets[0].dimension[1]);
					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(coronal, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Coronal:" + ex, 3);
				}

				//Now fuse in the function as colour
				if (sets[1] == null)
					continue;
				try {
					// The functional row is startCoronal scaled by the functional series' own
					// rows, so different matrix sizes land at the same relative place, e.g. 0.5
					// gives row 256 of 512 and row 64 of 128.
					ImageFile pet = sets[1].coronal((int) (startCoronal * sets[1].dimension[1]), slice, 1);
					tv.setOverlayMixMode(overlayDrawMode);
					tv.setFusionMixLevel(fusionMixLevel);
					tv.setFusionMode(true);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 1);
					tv.setOverlayedData(pet);

					if (lastFusedFunWindow != null)
						tv.getColorBar().setPreset(1, lastFusedFunWindow);

					if (showSuvMap || showingSuvMap(tv)) {
						BufferedImage images[] = createSuvContourMap(pet, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Coronal PT:" + ex, 3);
				}
			} else if (id.startsWith("SagittalFusedMix")) {
				prepareTv(tv, 24, 0, true, 4, false, numbs, true, false);
				if (sets[0] == null)
					continue;
				int slice = tv.getVisiblePanes();
				try {
					//Load the CT-BW
					ImageFile sagittal = sets[0].sagittal((int) (startSagittal * sets[0].dimension[0]), slice, 1);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[0].getTrueMin(), sets[0].getTrueMax(), 0);
					Crosshair newCh = addCrosshair(tv, true, "Axial", true, "Coronal", 3, sets[0].dimension[1], sets[0].dimension[2], sets[0].pixelHeight(), sets[0].pixelZ(), startAxial, 1.0 - startCoronal, sagsNeedCrosshairs);
					newCh.setBlanking(true);
					tv.setDataFile(sagittal);
					if (loop == 0) {
						tv.getOverlayObjects();
						((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) tv.getTvComponent());
					} else {
						tv.addPaneOverlayObjects();
					}
					if (lastFusedCTWindow != null)
						tv.getColorBar().setPreset(0, lastFusedCTWindow);

					tv.setDragSliceListener(this, sets[0].dimension[0]);
					if (showTissueMap || showingTissueMap(tv)) {
						BufferedImage images[] = createTissueMap(sagittal, isOpaqueTissueMap(tv));
						tv.setOverlayImageLayer(images, true, false);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Sagittal:" + ex, 3);
				}

				//Now fuse in the function
				if (sets[1] == null)
					continue;
				try {
					ImageFile pet = sets[1].sagittal((int) (startSagittal * sets[1].dimension[0]), slice, 1);
					tv.setOverlayMixMode(overlayDrawMode);
					tv.setFusionMixLevel(fusionMixLevel);
					tv.setFusionMode(true);
					ColorBarContainer cb = tv.getColorBar();
					cb.setMinMax(this, sets[1].getTrueMin(), sets[1].getTrueMax(), 1);
					tv.setOverlayedData(pet);

					if (lastFusedFunWindow != null)
						tv.getColorBar().setPreset(1, lastFusedFunWindow);

					if (showSuvMap || showingSuvMap(tv)) {
						BufferedImage images[] = createSuvContourMap(pet, null, isOpaqueSuvMap(tv));
						tv.setOverlayImageLayer(images, true, true);
						tv.getCrosshair().setBlanking(true);
					}
				} catch (Exception ex) {
					NCaseUI.trace("PetCTTv", "loadData - no Sagittal PT:" + ex, 3);
				}
			}

			// Reached only when the branch did not continue: the colour bar listener is added back
			// and pane 0 reports to tvActionPerformed.
			ColorBarContainer cb = tv.getColorBar();
			if (cb != null) {
				cb.addColorBarListener(this);
			}

			//Add the listener
			tv.getPane(0).addTvListener(this);
		}
	}
	/**
	 * All three planes start at the middle of the volume; subclasses can override this to start
	 * elsewhere.
	 */
	protected void chooseCentreSlices() {
		startAxial = 0.5;
		startCoronal = 0.5;
		startSagittal = 0.5;
	}
	/**
	 * One-bar setup: a null matrix means a single slice; the layout widget 1 sends presses to
	 * widgetPressed; the bar gets the size limit, colour scale and absolute flag given.
	 */
	protected void prepareTv(Tv tv, int size, int doThisInColorMode, boolean doAbsolutes, String matrix, boolean doTheseLinked, boolean addLayoutWidget) {
		if (matrix == null) {
			tv.setFixedMatrix(1);
		} else {
			tv.setFixedMatrix(matrix);
		}
		if (addLayoutWidget) {
			int widgets[] = new int[1];
			widgets[0] = 1;
			tv.enableWidgetSet(true, widgets);
			tv.setWidgetListener(this);
		}
		tv.showColorBar(true);

		tv.setIsLinked(doTheseLinked);

		ColorBarContainer cb = tv.getColorBar();
		cb.setMaxSize(size);
		cb.setScale(doThisInColorMode);
		cb.setAbsolute(doAbsolutes);
		cb.setDefaultWindowInstalled(true);
	}
	/**
	 * Two-bar setup for fused views: bar 0 gets the base image's scale and absolute flag, bar 1
	 * the overlay's.
	 */
	protected void prepareTv(Tv tv, int size, int doThisGray, boolean doAbsGray, int doThisInColor, boolean doAbsColor, String matrix, boolean doTheseLinked, boolean addLayoutWidget) {
		if (matrix == null) {
			tv.setFixedMatrix(1);
		} else {
			tv.setFixedMatrix(matrix);
		}
		if (addLayoutWidget) {
			int widgets[] = new int[1];
			widgets[0] = 1;
			tv.enableWidgetSet(true, widgets);
			tv.setWidgetListener(this);
		}
		tv.showColorBar(true);

		tv.setIsLinked(doTheseLinked);

		ColorBarContainer cb = tv.getColorBar();
		cb.setMaxSize(size);
		cb.setNumBars(2);
		cb.setScale(0, doThisGray);
		cb.setScale(1, doThisInColor);
		cb.getBar(0).setIsAbsolute(doAbsGray);
		cb.getBar(1).setIsAbsolute(doAbsColor);
		cb.setDefaultWindowInstalled(true);
	}
	/** Listener for DataFileEvents */
	public void dataUpdate(DataFileEvent nce) {
		//If not from Mip then return
		if (nce.eventSource instanceof Mip) {
			Mip m = (Mip) nce.eventSource;
			// At 100 percent the Tv holding this MIP is moved to its last frame and its image
			// refreshed, and the saved window is reapplied with this listener detached so
			// colorBarChange does not fire. For a non-CT MIP the window is first set to 0..80 on
			// the bar showing it, bar 1 when fused, and rotation starts.
			if (nce.percentThru == 100) {
				Tv tv = getParentTvOfDataFile(m);

				if (tv == null)
					return;
				//Put back to start
				tv.setCineFrame(m.dimension[2] - 1);
				tv.getPane(0).getTvImage(true);

				//Need to place into correct colorbars and put back the last windowing
				String modality = m.getString("[0x0008][0x0060]", "");
				if ("CT".equals(modality)) {
					if (lastCTWindow != null) {
						tv.getColorBar().removeColorBarListener(this);
						tv.getColorBar().setPreset(0, lastCTWindow);
						tv.getColorBar().addColorBarListener(this);
					}
				} else {
					tv.getColorBar().removeColorBarListener(this);
					if (tv.getFusionMode())
						tv.getColorBar().setWindowLevel(1, 0.0, 80.0);
					else
						tv.getColorBar().setWindowLevel(0, 0.0, 80.0);
					if (lastMipWindow != null) {
						if (tv.getFusionMode())
							tv.getColorBar().setPreset(1, lastMipWindow);
						else
							tv.getColorBar().setPreset(0, lastMipWindow);
					}
					tv.getColorBar().addColorBarListener(this);
					tv.setCineSpeed(100);
					getTvSet().startCineTimer();
				}
			} else {
				// While calculating, the Tv moves to the newest filled frame, e.g. 12 angles done
				// shows frame 11.
				int slicesDone = m.getAnglesCalculated();
				if (slicesDone > 0) {
					Tv tv = getParentTvOfDataFile(m);
					if (tv != null) {
						//Move up to the last filled slice...
						tv.resetFrame(slicesDone - 1);
						tv.setCineFrame(slicesDone - 1);
						tv.notifyShapeChange();
						tv.getPane(0).scheduleRepaint();
					}
				}
			}
		}
	}
	/**
	 * Turns a moved crosshair into new slice positions, then passes the event to every other
	 * crosshair. Positions arrive as fractions and are scaled by CT dimensions and rounded, e.g. x
	 * 0.25 on a 512-wide CT gives sagittal (int)(128.5) = 128.
	 */
	public void crosshairUpdate(CrosshairEvent e) {

		Tv tv = null;
		// The Tv is found by walking up from the crosshair's overlay parent.
		tv = (Tv) SwingUtilities.getAncestorOfClass((tvClass == null) ? tvClass = loadClass("ncase.swing.Tv") : tvClass, ((Crosshair) e.getSource()).getOverlayParent());

		if (tv == null) {
			System.out.println("PetCTTv - crosshair has no parent = " + e.getSource());
			return;
		}
		DataFile df = tv.getDataFile();

		//Then work out how to relate (it can only be Crosshair <- Crosshair)
		if (e.getPlane() == 1) {
			// Axial crosshair: x picks the sagittal slice, y the coronal one.
			setSagittal((int) ((e.getX() * dataset[0].dimension[0]) + 0.5));
			setCoronal((int) ((e.getY() * dataset[0].dimension[1]) + 0.5));
		} else if (e.getPlane() == 0) {

			// MIP crosshair: the MIP maps its point at the current rotation frame back to a point
			// of its source series; x and y are normalised by that series (CT or functional by
			// modality) and rescaled by CT dimensions. The vertical position sets the axial slice
			// directly.
			double xInDataset = startCoronal;
			double yInDataset = startSagittal;
			int sl = tv.getCineFrame();

			//Translate from the mips point to the datasets point
			Point p = ((Mip) df).getReferencedPoint(sl, e.getX(), e.getY());
			String modality = df.getString("[0x0008][0x0060]", "");
			if ("CT".equals(modality)) {
				xInDataset = p.x / (double) dataset[0].dimension[0];
				yInDataset = p.y / (double) dataset[0].dimension[1];
			} else {
				xInDataset = p.x / (double) dataset[1].dimension[0];
				yInDataset = p.y / (double) dataset[1].dimension[1];
			}
			setAxial((int) ((e.getY() * dataset[0].dimension[2]) + 0.5));
			setCoronal((int) ((yInDataset * dataset[0].dimension[1]) + 0.5));
			setSagittal((int) ((xInDataset * dataset[0].dimension[0]) + 0.5));
		} else if (e.getPlane() == 3) {
			// Sagittal crosshair: x runs inverted, so x 0.2 on 512 rows gives coronal (int)(0.8 *
			// 512 + 0.5) = 410; y gives the axial slice.
			setCoronal((int) ((1.0 - e.getX()) * dataset[0].dimension[1] + 0.5));
			setAxial((int) ((e.getY() * dataset[0].dimension[2]) + 0.5));
		} else if (e.getPlane() == 2) {
			// Coronal crosshair: x gives the sagittal slice, y the axial one.
			setSagittal((int) ((e.getX() * dataset[0].dimension[0]) + 0.5));
			setAxial((int) ((e.getY() * dataset[0].dimension[2]) + 0.5));
		}
		// Crosshairs on the same plane copy the values directly. Others get labels naming which of
		// their lines the event moves; for axial and sagittal sources y or x is inverted for the
		// call and restored afterwards, because the same event object goes on to the next
		// crosshair.
		for (int loop = 0; loop < getNumTvs(); loop++) {
			Crosshair ch = getTv(loop).getCrosshair();
			if (ch != null && ch != e.getSource()) {
				if (e.getPlane() == ch.getPlane()) {
					ch.takeEventValues(e);
				} else {
					//Not so easy...
					String secondLabel = "";
					String firstLabel = "";
					boolean changeEventY = false;
					boolean changeEventX = false;
					switch (e.getPlane()) {
						case 0:
							secondLabel = "Axial";
							break;
						case 1:
							firstLabel = "Sagittal";
							secondLabel = "Coronal";
							//Change to top at bottom
							changeEventY = true;
							e.invertY();
							break;
						case 2:
							firstLabel = "Sagittal";
							secondLabel = "Axial";
							break;
						case 3:
							firstLabel = "Coronal";
							secondLabel = "Axial";
							//As the scales are inverted :
							changeEventX = true;
							e.invertX();
							break;
					}
					ch.takeEventValues(e, firstLabel, secondLabel);
					if (changeEventX)
						e.invertX();
					if (changeEventY)
						e.invertY();
				}
			}
		}

		TvSet tvs = getTvSet();
		RepaintManager.currentManager(tvs).isCompletelyDirty(tvs);
		tvs.repaint();
	}

	/**
	 * Dispatches menu items, pair dialog buttons, overlay sliders and Tv step actions; menu items
	 * carry their Tv in the client property 'TvObject'. Most commands return once handled. next,
	 * previous, mpd, mixmode=, triangulate and the format and alternative series commands fall
	 * through to the stepping code, which acts only when the source is a Tv.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		String command = e.getActionCommand();
		int direction = 0;

		if ("next".equals(command))
			++direction;
		else if ("previous".equals(command))
			--direction;
		else if ("NextPair".equals(command)) {
			// Pair commands come from the selector buttons; each asks the dialog for a pair and
			// reloads through loadData.
			loadData(mpd.getNextPair());
			return;
		} else if ("PreviousPair".equals(command)) {
			loadData(mpd.getPreviousPair());
			return;
		} else if ("MergePairs".equals(command)) {
			loadData(mpd.getMergedPair());
			return;
		} else if ("UnmergePairs".equals(command)) {
			loadData(mpd.getCurrentPair());
			return;
		} else if ("mpd".equals(command)) {
			mpd.setVisible(true);
		} else if ("showTissueMap".equals(command) || "showTransparentTissueMap".equals(command)) {
			// 'showTissueMap' makes the map opaque, the transparent variant uses tissueOpacity.
			// The flags are stored even when the base image is not CT, in which case no map is
			// drawn.
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			boolean opaque = "showTissueMap".equals(command);
			Tv tv = (Tv) tvo;
			tv.putClientProperty("TissueMap", new Boolean(true));
			tv.putClientProperty("OpaqueTissueMap", new Boolean(opaque));
			ImageFile ctImage = (ImageFile) tv.getPane(0).getDataFile();
			String modality = ctImage.getString("[0x0008][0x0060]", "");
			if (!"CT".equals(modality))
				return;
			BufferedImage images[] = createTissueMap(ctImage, opaque);
			tv.setOverlayImageLayer(images, true, false);
			tv.stepCineFrame(0);
			tv.getCrosshair().setBlanking(true);
			tv.repaint();
			return;
		} else if ("hideTissueMap".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Tv tv = (Tv) tvo;
			tv.putClientProperty("TissueMap", new Boolean(false));
			tv.setOverlayImageLayer(null, true, false);
			tv.stepCineFrame(0);
			// Blanking stays on while something else still draws over the image: fusion or the
			// other map.
			tv.getCrosshair().setBlanking(tv.getFusionMode() || showingSuvMap(tv));
			tv.repaint();
			return;
		} else if ("showSuvMap".equals(command) || "showTransparentSuvMap".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			boolean opaque = "showSuvMap".equals(command);
			Tv tv = (Tv) tvo;
			tv.putClientProperty("SuvMap", new Boolean(true));
			tv.putClientProperty("OpaqueSuvMap", new Boolean(opaque));
			// On a fused CT view the functional data is taken from the overlay; a functional view
			// uses its own data. The CT partner passed on is null here.
			ImageFile petImage = (ImageFile) tv.getPane(0).getDataFile();
			String modality = petImage.getString("[0x0008][0x0060]", "");
			ImageFile ctImage = null;
			if ("CT".equals(modality)) {
				petImage = (ImageFile) tv.getPane(0).getOverlayedData();
				if (petImage == null)
					return;
			}
			BufferedImage images[] = createSuvContourMap(petImage, ctImage, opaque);
			tv.setOverlayImageLayer(images, true, true);
			tv.stepCineFrame(0);
			tv.getCrosshair().setBlanking(true);
			tv.repaint();
			return;
		} else if ("hideSuvMap".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Tv tv = (Tv) tvo;
			tv.putClientProperty("SuvMap", new Boolean(false));
			tv.setOverlayImageLayer(null, true, true);
			tv.stepCineFrame(0);
			tv.getCrosshair().setBlanking(tv.getFusionMode() || showingTissueMap(tv));
			tv.repaint();
			return;
		} else if ("continuousOn".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Crosshair ch = ((Tv) tvo).getCrosshair();
			if (ch != null) {
				ch.setContinuous(true);
			}
			return;
		} else if ("continuousOff".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Crosshair ch = ((Tv) tvo).getCrosshair();
			if (ch != null) {
				ch.setContinuous(false);
			}
			return;
		} else if ("link".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Tv tv = ((Tv) tvo);
			tv.setIsLinked(true);
			return;
		} else if ("unlink".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Tv tv = ((Tv) tvo);
			tv.setIsLinked(false);
			return;
		} else if ("opacity".equals(command)) {
			// Opens an OverlaySlider on layer 0 for the Tv, starting at the stored level of the
			// chosen map: 'suv', 'fusion', or tissue for anything else. The slider's events return
			// here as 'slider.' commands and it takes the colour bar's overlay colours.
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			String map = (String) ((JMenuItem) src).getClientProperty("Map");
			if (map == null)
				return;
			OverlaySlider os;
			if ("suv".equals(map)) {
				os = new OverlaySlider(new JComponent[] { (JComponent) tvo }, 0, suvOpacity, map);
			} else if ("fusion".equals(map)) {
				os = new OverlaySlider(new JComponent[] { (JComponent) tvo }, 0, fusionMixLevel, map);
			} else {
				os = new OverlaySlider(new JComponent[] { (JComponent) tvo }, 0, tissueOpacity, map);
			}
			TvOverlay tvol = ((TvOverlay) getTvSet().getTvLayer(0));
			tvol.add(os);
			tvol.doLayout();
			tvol.repaint();
			os.addActionListener(this);//Now all Slider events come here....
			if (tvo instanceof TvWindow) {//The case for Tvs
				ColorBarContainer cbc = ((TvWindow) tvo).getColorBar();
				if (cbc != null) {
					os.setColorMap(cbc.getOverlayColors());
				}
			}
			return;
		} else if (command.startsWith("mixmode=")) {
			// The mode follows 'mixmode=', e.g. 'mixmode=3' gives 3, and a bad number keeps 4. For
			// a linked Tv the mode and level are saved and copied to other linked fused Tvs whose
			// mode is already 4 or higher; lower modes are left alone.
			int mode = 4;
			try {
				mode = Integer.parseInt(command.substring(8));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			Tv tv = (Tv) tvo;
			overlayDrawMode = mode;
			tv.setOverlayMixMode(mode);
			if (tv.getIsLinked()) {
				//Write it out into the preferences so that it lasts.
				NCaseUI.addProperty("Fusion.mixmode", "" + overlayDrawMode);
				NCaseUI.addProperty("Fusion.mixlevel", "" + fusionMixLevel);
				try {
					NCaseUI.saveLocalProps();
				} catch (Exception e2) {
				}
				mixLevelNeedsSaving = false;
				//Gets all Tvs (the condition on isLinked is tested below)
				int numberOfTvs = getNumTvs();
				for (int i = 0; i < numberOfTvs; i++) {
					Tv t = getTv(i);
					if (t == tv)
						continue;
					if (t.getFusionMode() && t.getIsLinked() && t.getOverlayMixMode() >= 4) {
						t.setOverlayMixMode(mode);
					}
				}
			}
		} else if (command.startsWith("slider.")) {
			// Commands ending in '.exit' come from a closing slider and only repaint. Otherwise
			// the text after 'slider.' holds the map before '.%' and the level after '=', e.g.
			// 'slider.suv.%=70' gives map 'suv' and level 70.
			if (!command.endsWith(".exit")) { //Only succeeds if the slider has not exited
				String args = command.substring(7);
				int level = Integer.parseInt(args.substring(args.indexOf("=") + 1));
				String map = args.substring(0, args.indexOf(".%"));
				if ("suv".equals(map)) {
					suvOpacity = level;
					Tv tv = (Tv) ((OverlaySlider) src).getOverlayParent();
					//Dont go through the Tvs since the other Tvs will get the update in the normal cine update.
					ImageFile petImage = (ImageFile) tv.getDataFile();
					String modality = petImage.getString("[0x0008][0x0060]", "");
					ImageFile ctImage = null;
					if ("CT".equals(modality)) {
						petImage = (ImageFile) tv.getOverlayedData();
						if (petImage == null)
							return;
					}
					BufferedImage images[] = createSuvContourMap(petImage, ctImage, isOpaqueSuvMap(tv));
					tv.setOverlayImageLayer(images, true, true);
				} else if ("fusion".equals(map)) {
					// Fusion levels go to the slider's Tv and, when it is linked, to other linked
					// fused Tvs with mode 4 or above; the property is only marked for saving at
					// dispose rather than written on every step.
					fusionMixLevel = level;
					Tv cursrcT = (Tv) ((OverlaySlider) src).getOverlayParent();
					cursrcT.setFusionMixLevel(level);
					if (cursrcT.getIsLinked()) {
						NCaseUI.addProperty("Fusion.mixlevel", "" + fusionMixLevel);
						mixLevelNeedsSaving = true;//Props are saved later
						//Gets all Tvs (the condition on isLinked is tested below)
						int numberOfTvs = getNumTvs();
						for (int i = 0; i < numberOfTvs; i++) {
							Tv t = getTv(i);
							if (t == cursrcT)
								continue;
							if (t.getFusionMode() && t.getIsLinked() && t.getOverlayMixMode() >= 4) {
								t.setFusionMixLevel(level);
							}
						}
					}
				} else {
					tissueOpacity = level;
					Tv tv = (Tv) ((OverlaySlider) src).getOverlayParent();
					//Dont go through the Tvs since the other Tvs will get the update in the normal cine update.
					ImageFile ctImage = (ImageFile) tv.getDataFile();
					String modality = ctImage.getString("[0x0008][0x0060]", "");
					if (!"CT".equals(modality))
						return;
					BufferedImage images[] = createTissueMap(ctImage, isOpaqueTissueMap(tv));
					tv.setOverlayImageLayer(images, true, false);
				}
			}
			TvSet tvs = getTvSet();
			RepaintManager.currentManager(tvs).isCompletelyDirty(tvs);
			tvs.repaint();
			return;
		} else if ("triangulate".equals(command)) {
			setDragMode(6, "Point");
			informListeners(this, "dragmode=6");
		} else if ("ScreenFormat".equals(command)) {
			TvObject tvo = (TvObject) ((JMenuItem) src).getClientProperty("TvObject");
			if (tvo == null)
				return;
			screenFormat(tvo);
		} else if (command.startsWith("screenformat=")) {
			screenFormat(command.substring(13));
		} else if (command.startsWith("functional image=")) {
			loadFunctionalAlternative(command.substring(17));
		} else if (command.startsWith("ct image=")) {
			loadCTAlternative(command.substring(9));
		} else
			return;

		// Only Tv action events reach the stepping code; direction is +1 for next, -1 for previous
		// and 0 for other commands.
		if (!(src instanceof Tv))
			return;

		//Processes Tv actions : step the slice of the plane shown in the Tv
		Tv tv = (Tv) src;
		String id = tv.getID();

		if (id.startsWith("CoronalCT") || id.startsWith("CoronalPT") || id.startsWith("CoronalFusedMix")) {
			// Stepping uses CT slice indices and the last start must leave room for every pane,
			// e.g. 100 CT rows and 5 panes allow 0..95.
			int newFrameNum = ((int) (startCoronal * dataset[0].dimension[1] + 0.5)) + direction;
			if (newFrameNum < 0 || newFrameNum > dataset[0].dimension[1] - tv.getVisiblePanes())
				return;
			setCoronal(newFrameNum);
		} else if (id.startsWith("SagittalCT") || id.startsWith("SagittalPT") || id.startsWith("SagittalFusedMix")) {
			int newFrameNum = ((int) (startSagittal * dataset[0].dimension[0] + 0.5)) + direction;
			if (newFrameNum < 0 || newFrameNum > dataset[0].dimension[0] - tv.getVisiblePanes())
				return;
			setSagittal(newFrameNum);
		} else if (id.startsWith("AxialCT") || id.startsWith("AxialPT") || id.startsWith("AxialFusedOverlay") || id.startsWith("AxialFusedMix")) {
			int newFrameNum = ((int) (startAxial * dataset[0].dimension[2] + 0.5)) + direction;
			if (newFrameNum < 0 || newFrameNum > dataset[0].dimension[2] - tv.getVisiblePanes())
				return;
			setAxial(newFrameNum);
		} else if ("AxialsPT".equals(id)) {
			// Whole-series views step their own cine frame and store the new fraction, e.g. frame
			// 40 of 200 gives startAxial 0.2; setAxial is not called, so other Tvs are not
			// refreshed.
			int newFrameNum = tv.getCineFrame() + direction;
			if (newFrameNum < 0 || newFrameNum > dataset[1].dimension[2] - tv.getVisiblePanes())
				return;
			startAxial = newFrameNum / (double) dataset[1].dimension[2];
			tv.setCineFrame(newFrameNum);
		} else if ("AxialsCT".equals(id)) {
			int newFrameNum = tv.getCineFrame() + direction;
			if (newFrameNum < 0 || newFrameNum > dataset[0].dimension[2] - tv.getVisiblePanes())
				return;
			startAxial = newFrameNum / (double) dataset[0].dimension[2];
			tv.setCineFrame(newFrameNum);
		}
	}
	/**
	 * Sets startCoronal from a CT row and refreshes every coronal Tv. CT and functional slice sets
	 * are cut once and shared by all Tvs of that kind, sized by the first such Tv's pane count.
	 * Axial crosshairs take the new y, sagittal ones the inverted x, the rest redraw.
	 */
	private void setCoronal(int frame) {
		String modality;
		startCoronal = frame / (double) dataset[0].dimension[1];
		ImageFile ctCoronal = null;
		ImageFile mixCoronal = null;
		for (int loop = 0; loop < getNumTvs(); loop++) {
			Tv t = getTv(loop);

			String id = t.getID();
			if (id.startsWith("CoronalCT")) {
				if (ctCoronal == null) {
					try {
						ctCoronal = dataset[0].coronal(frame, t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctCoronal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctCoronal, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
			} else if (id.startsWith("CoronalPT")) {
				if (mixCoronal == null) {
					try {
						// The functional row is the same fraction of its own row count, e.g. CT
						// row 256 of 512 is 0.5 and gives row 64 of 128.
						mixCoronal = dataset[1].coronal((int) (startCoronal * dataset[1].dimension[1]), t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(mixCoronal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixCoronal, ctCoronal, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
			} else if (id.startsWith("CoronalFusedMix")) {
				if (ctCoronal == null) {
					try {
						ctCoronal = dataset[0].coronal(frame, t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctCoronal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctCoronal, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
				if (mixCoronal == null) {
					try {
						mixCoronal = dataset[1].coronal((int) (startCoronal * dataset[1].dimension[1]), t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.setOverlayedData(mixCoronal);
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixCoronal, ctCoronal, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
			}
			Crosshair ch = t.getCrosshair();
			if (ch != null) {
				modality = t.getDataFile().getString("[0x0008][0x0060]", "");
				if (ch.getPlane() == 1)
					ch.setY(startCoronal);
				else if (ch.getPlane() == 3)
					ch.setX(1.0 - startCoronal);
				else
					ch.dataHasChanged();
			}
		}
	}
	/**
	 * Sets startSagittal from a CT column and refreshes sagittal Tvs with shared slice sets, as
	 * setCoronal does. Crosshairs on planes 1 and 2 take the new x; others redraw.
	 */
	private void setSagittal(int frame) {
		startSagittal = frame / (double) dataset[0].dimension[0];
		ImageFile ctSagittal = null;
		ImageFile mixSagittal = null;
		for (int loop = 0; loop < getNumTvs(); loop++) {
			Tv t = getTv(loop);
			String id = t.getID();
			if (id.startsWith("SagittalCT")) {
				if (ctSagittal == null) {
					try {
						ctSagittal = dataset[0].sagittal(frame, t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctSagittal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctSagittal, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
			} else if (id.startsWith("SagittalPT")) {
				if (mixSagittal == null) {
					try {
						mixSagittal = dataset[1].sagittal((int) (startSagittal * dataset[1].dimension[0]), t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(mixSagittal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixSagittal, ctSagittal, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
			} else if (id.startsWith("SagittalFusedMix")) {
				if (ctSagittal == null) {
					try {
						ctSagittal = dataset[0].sagittal(frame, t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctSagittal);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctSagittal, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
				if (mixSagittal == null) {
					try {
						mixSagittal = dataset[1].sagittal((int) (startSagittal * dataset[1].dimension[0]), t.getVisiblePanes(), 1);
					} catch (Exception ex) {
					}
				}
				t.setOverlayedData(mixSagittal);
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixSagittal, ctSagittal, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
			}
			Crosshair ch = t.getCrosshair();
			if (ch != null) {
				if (ch.getPlane() == 1 || ch.getPlane() == 2)
					ch.setX(startSagittal);
				else
					ch.dataHasChanged();
			}

		}
	}
	/**
	 * Sets startAxial from a CT slice and refreshes all axial Tvs with shared CT and functional
	 * sets; the whole-series AxialsCT and AxialsPT ids start with 'Axials' and match none of these
	 * branches. Crosshairs on planes 0, 2 and 3 take the new y.
	 */
	private void setAxial(int frame) {
		startAxial = frame / (double) dataset[0].dimension[2];
		ImageFile ctAxial = null;
		ImageFile mixAxial = null;
		boolean completed = false;

		for (int loop = 0; loop < getNumTvs(); loop++) {
			Tv t = getTv(loop);
			completed = false;

			String id = t.getID();
			if (id.startsWith("AxialCT")) {
				if (ctAxial == null) {
					try {
						ctAxial = new ImageFile(dataset[0], frame, t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctAxial);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctAxial, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
				completed = true;
			} else if (id.startsWith("AxialFusedMix")) {
				if (ctAxial == null) {
					try {
						ctAxial = new ImageFile(dataset[0], frame, t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctAxial);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (mixAxial == null) {
					try {
						// The functional index uses its own depth, e.g. CT slice 150 of 300 is 0.5
						// and gives slice 100 of 200.
						mixAxial = new ImageFile(dataset[1], (int) (startAxial * dataset[1].dimension[2]), t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.setOverlayedData(mixAxial);
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctAxial, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixAxial, ctAxial, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
				completed = true;
			} else if (id.startsWith("AxialFusedOverlay")) {
				if (ctAxial == null) {
					try {
						ctAxial = new ImageFile(dataset[0], frame, t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(ctAxial);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingTissueMap(t)) {
					BufferedImage images[] = createTissueMap(ctAxial, isOpaqueTissueMap(t));
					t.setOverlayImageLayer(images, true, false);
				}

				if (mixAxial == null) {
					try {
						mixAxial = new ImageFile(dataset[1], (int) (startAxial * dataset[1].dimension[2]), t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.setOverlayedData(mixAxial);
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixAxial, ctAxial, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
				completed = true;
			} else if (id.startsWith("AxialPT")) {
				if (mixAxial == null) {
					try {
						mixAxial = new ImageFile(dataset[1], (int) (startAxial * dataset[1].dimension[2]), t.getVisiblePanes());
					} catch (Exception ex) {
					}
				}
				t.updateDataFileFrame(mixAxial);
				t.getOverlayObjects();
				((TvOverlay) getTvSet().getTvLayer(1)).addObjectGenerator((TvObject) t.getTvComponent());
				if (showingSuvMap(t)) {
					BufferedImage images[] = createSuvContourMap(mixAxial, ctAxial, isOpaqueSuvMap(t));
					t.setOverlayImageLayer(images, true, true);
				}
				completed = true;
			}
			Crosshair ch = t.getCrosshair();
			if (ch != null) {
				if (ch.getPlane() == 3 || ch.getPlane() == 2 || ch.getPlane() == 0)
					ch.setY(startAxial);
				else
					ch.dataHasChanged();
			}
		}
	}

	/** Remove previous crosshairs and add a new one*/
	protected Crosshair addCrosshair(Tv tv, boolean first3Dimage, String first, boolean second3Dimage, String second, int thisPlane, int xPixels, int yPixels, double sx, double sy, double startY, double startX) {
		// The short form always asks for the ghost crosshair.
		return addCrosshair(tv, first3Dimage, first, second3Dimage, second, thisPlane, xPixels, yPixels, sx, sy, startY, startX, true);
	}
	/**
	 * Replaces any crosshair the Tv has: the old one leaves pane 0 and layer 1 and is disposed.
	 * The new one starts centred, then gets its plane, labels (second before first), pixel scale,
	 * position, colour map and this class as listener and value provider. startY is the vertical
	 * fraction, startX the horizontal one.
	 */
	protected Crosshair addCrosshair(Tv tv, boolean first3Dimage, String first, boolean second3Dimage, String second, int thisPlane, int xPixels, int yPixels, double sx, double sy, double startY, double startX, boolean doGhostCrosshair) {
		TvSet tvs = getTvSet();
		Crosshair ch = tv.getCrosshair();
		if (ch != null) {
			tv.getPane(0).removeOverlayObject(ch);
			tvs.getTvLayer(1).remove(ch);
			ch.dispose();
		}
		Crosshair newCh;
		if (first3Dimage && second3Dimage) {
			newCh = new Crosshair(tv.getPane(0), 3, 0, 0, 0.5, 0.5, 0.0, 0.0);
		} else if (first3Dimage) {
			newCh = new Crosshair(tv.getPane(0), 1, 0, 0, 0.5, 0.5, 0.0, 0.0);
		} else {
			newCh = new Crosshair(tv.getPane(0), 2, 0, 0, 0.5, 0.5, 0.0, 0.0);
		}
		if (!doGhostCrosshair) {
			newCh.setStyle(1);
		}
		newCh.setPlane(thisPlane);

		newCh.setLabels(second, first);
		newCh.setScale(xPixels, yPixels, sx, sy);
		newCh.setX(startX);
		newCh.setY(startY);
		newCh.map = tv.getColorBar().getOverlayColors();
		newCh.addParentListener(tvs);
		newCh.addCrosshairListener(this);
		newCh.addValueProvider(this);
		newCh.setZoom(tv.getZoom());

		// Plane 3, used by sagittal views, runs its x scale backwards, which is why sagittal
		// callers pass 1 - startCoronal.
		if (thisPlane == 3) {
			newCh.setXScaleInverted(true);
		}
		tvs.getTvLayer(2).doLayout();
		tv.getPane(0).addOverlayObject(newCh);
		tvs.getTvLayer(1).add(newCh);
		tvs.getTvLayer(1).doLayout();

		// The new crosshair follows the current drag mode by the same rule as setDragMode.
		newCh.setPointMode(tvs.getDragMode() == 6);
		if (thisPlane != 0)
		//Hide the crosshair lines in all view but the cross of an axial form an mip.
			newCh.setHidden(tvs.getDragMode() != 6);
		RepaintManager.currentManager(tvs).isCompletelyDirty(tvs);
		tvs.repaint();
		return newCh;
	}
	/** Listen for changes in the pet color window and level and apply the same settings to all the pet's and the fused ct*/
	public void colorBarChange(ColorBarEvent cbe) {
		// Bar event types 1, 2 and 4 only redraw the Tv's crosshair and, for bar 0, recolour its
		// sliders. Any other type stores the bar's preset in the matching last window field and,
		// for linked Tvs, copies the bar to other linked Tvs whose data on the same bar index has
		// the same modality.
		if (!(cbe.eventSource instanceof ColorBar))
			return;
		ColorBar cb = (ColorBar) cbe.eventSource;
		Tv tv = (Tv) SwingUtilities.getAncestorOfClass((tvClass == null) ? tvClass = loadClass("ncase.swing.Tv") : tvClass, cb);
		if (tv == null)
			return;
		int index = cb.getIndex();
		switch (cbe.eventType) {
			case 1:
			case 2:
			case 4:
				//Crosshair first
				Crosshair ch = tv.getCrosshair();
				if (ch != null) {
					ch.dataHasChanged();
					ch.repaint();
				}
				if (index == 0) {
					//Set the overlay colours of the sliders on this Tv.
					changeOverlayColors(tv, cb.getOverlayColors());
				}
				return;
			default:
				String modality = "";
				DataFile df = null;
				if (index == 0)
					df = tv.getDataFile();
				else
					df = tv.getOverlayedData();
				if (df == null)
					return;
				modality = df.getString("[0x0008][0x0060]", "");
				// MIP changes go to lastMipWindow; CT changes are stored only from linked Tvs,
				// split by fusion mode; every other case, CT on unlinked Tvs included, lands in
				// the functional presets.
				if (df instanceof Mip)
					lastMipWindow = cb.getWindowPreset();
				else if (tv.getIsLinked() && "CT".equals(modality)) {
					if (tv.getFusionMode())
						lastFusedCTWindow = cb.getWindowPreset();
					else
						lastCTWindow = cb.getWindowPreset();
				} else {
					if (tv.getFusionMode())
						lastFusedFunWindow = cb.getWindowPreset();
					else
						lastFunWindow = cb.getWindowPreset();
				}

				if (!viewsAreLinked || !tv.getIsLinked())
					return; //No sharing

				// A bar showing the series maximum is not shared, and target bars in that state
				// are skipped.
				if (cb.isSeriesMax()) {
					return;
				}
				for (int loop = 0; loop < getNumTvs(); loop++) {
					Tv t = getTv(loop);
					if (t == tv || !t.getIsLinked())
						continue;
					ColorBarContainer tcb = null;
					df = t.getDataFile();
					if (index == 0 && df != null && df.getString("[0x0008][0x0060]", "").equals(modality)) {
						tcb = t.getColorBar();
						if (tcb != null && !tcb.getBar(0).isSeriesMax()) {
							// The listener is detached while cloning so the copy does not call
							// back into colorBarChange inside this loop.
							tcb.removeColorBarListener(this);
							tcb.cloneBarSettings(0, cb);
							tcb.addColorBarListener(this);
						}
					} else if (index == 1 && (df = t.getOverlayedData()) != null && df.getString("[0x0008][0x0060]", "").equals(modality)) {
						tcb = t.getColorBar();
						if (tcb != null && !tcb.getBar(1).isSeriesMax()) {
							tcb.removeColorBarListener(this);
							tcb.cloneBarSettings(1, cb);
							tcb.addColorBarListener(this);
						}
					}

				}
		}
	}
	/**
	 * Fixed series count reported to the container.
	 */
	public int getNumSeries() {
		return 5;
	}
	/** Pick the pan and zoom messages sent to one Tv, and send them to the others which are on the same plane */
	public void tvActionPerformed(TvEvent e) {
		// Type 5 events copy the source Tv's zoom and pan to every other linked Tv; type 6 copies
		// only the pan, and only between Tvs of the same plane.
		super.tvActionPerformed(e);
		if (!viewsAreLinked)
			return;

		if (e.getType() == 5) {
			Tv tv = (Tv) e.getSource();
			for (int loop = 0; loop < getNumTvs(); loop++) {
				Tv t = getTv(loop);
				if (t == tv || !t.getIsLinked())
					continue;
				t.setZoom(tv.getZoom(), tv.getPan(), false);
			}
		} else if (e.getType() == 6) {
			Tv tv = (Tv) e.getSource();
			String id = tv.getID();
			for (int loop = 0; loop < getNumTvs(); loop++) {
				Tv t = getTv(loop);
				if (t == tv || !t.getIsLinked())
					continue;
				String id2 = t.getID();

				//Pan things form the same plane
				if ((!("AxialCT".equals(id) || "AxialPT".equals(id) || "AxialFusedMix".equals(id) || "AxialFusedOverlay".equals(id)) || !("AxialCT".equals(id2) || "AxialPT".equals(id2) || "AxialFusedMix".equals(id2) || "AxialFusedOverlay".equals(id2))) && (!("SagittalCT".equals(id) || "SagittalPT".equals(id) || "SagittalFusedMix".equals(id) || "SagittalFusedOverlay".equals(id)) || !("SagittalCT".equals(id2) || "SagittalPT".equals(id2) || "SagittalFusedMix".equals(id2) || "SagittalFusedOverlay".equals(id2))) && (!("CoronalCT".equals(id) || "CoronalPT".equals(id) || "CoronalFusedMix".equals(id) || "CoronalFusedOverlay".equals(id)) || !("CoronalCT".equals(id2) || "CoronalPT".equals(id2) || "CoronalFusedMix".equals(id2) || "CoronalFusedOverlay".equals(id2)))) {
					continue;
				} else {
					t.setPan(tv.getPan(), false);
				}
			}
		}
	}
	/** Record zoom, pan and mapping preferences */
	protected void recordPanAndZoomPreferences() {
		// Stores per stripped id the zoom, pan and whether each overlay map is shown, replacing
		// any earlier entry under that key.
		for (int loop = 0; loop < getNumTvs(); loop++) {
			Tv tv = getTv(loop);
			String key = tv.getID();
			int index;
			if ((index = key.indexOf("[")) > 0)
				key = key.substring(0, index);

			Object[] array = new Object[4];
			array[0] = new Double(tv.getZoom());
			array[1] = tv.getPan();
			array[2] = new Boolean(showingSuvMap(tv));
			array[3] = new Boolean(showingTissueMap(tv));
			panAndZoom.put(key, array);
		}
	}
	/** Used to make the SUV contour overlay */
	protected BufferedImage[] createSuvContourMap(ImageFile pet, ImageFile ct, boolean opaque) {
		// Builds one ARGB image per slice of the functional data. Each raw value is read unsigned,
		// rescaled with slope and intercept and multiplied by the SUV factor. Below 2.5 is
		// transparent, 15 and up gets the last of ten colours, between them the index is (suv -
		// 2.5) / 1.25, e.g. SUV 5.0 gives colour 2. Returns null when the data is not a short
		// array.
		short petData[] = null;
		Object ctData = null;
		try {
			petData = (short[]) pet.getData();
		} catch (Exception ex) {
			return null;
		}

		BufferedImage[] images = new BufferedImage[pet.dimension[2]];
		int sliceBase = pet.dimension[0] * pet.dimension[1];
		double cutoff = 2.5;
		double ceiling = 15.0;
		ContourScale cs1 = new ContourScale(256, null, 0);
		int colours[] = new int[10];
		for (int i = 0; i < colours.length; i++)
			colours[i] = cs1.getRGB((double) i / (double) colours.length);
		double increment = (ceiling - cutoff) / (double) 10;

		// The factor is bqmlToSuv unless it is 0 and the manufacturer value starts with the one
		// vendor name checked, in which case a private header value is parsed; with neither, the
		// factor is 0, every pixel becomes 0 and the map stays empty.
		double factorCheck = 0;
		double sl = 1.0;		//slope	
		double  si = 0;	//intercept

		sl = pet.getSlope();
		si = pet.getIntercept();
		String man = null;
		Object obman;
		if ((obman = dataset[1].get("[0x7053][0x0010]")) != null) {
			if (obman instanceof String)
				man = (String) obman;
			else if (obman instanceof byte[])
				man = new String((byte[]) obman);
		}

		if (man != null && bqmlToSuv == 0 && man.startsWith("Philips")) {
			//Use the Philips SUV factor from the private tag
			if ((obman = dataset[1].get("[0x7053][0x1000]")) != null) {
				if (obman instanceof byte[])
					factorCheck = new Double(new String((byte[]) obman)).doubleValue();
				else if (obman instanceof String)
					factorCheck = new Double((String) obman).doubleValue();
			}
		} else
			factorCheck = bqmlToSuv;

		// Alpha is suvOpacity percent of 255 in the top byte, e.g. 50 gives 127, 0x7F000000;
		// opaque maps get full alpha.
		int alpha = 0xff;
		alpha = ((255 * suvOpacity / 100) & 0xff) << 24;
		if (opaque)
			alpha = 0xff000000;
		for (int i = 0; i < images.length; i++) {
			images[i] = new BufferedImage(pet.dimension[0], pet.dimension[1], BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < pet.dimension[1]; y++) {
				for (int x = 0; x < pet.dimension[0]; x++) {
					// The pixel index is slice * width * height + y * width + x; masking with
					// 0xffff reads the short as 0..65535.
					int value = petData[i * sliceBase + y * pet.dimension[0] + x] & 0xffff;
					double rescaledSuv = ((double) value) * sl + si;
					rescaledSuv *= factorCheck;

					if (rescaledSuv >= ceiling)
						images[i].setRGB(x, y, alpha | colours[colours.length - 1]);
					else if (rescaledSuv >= cutoff) {
						int index = (int) ((rescaledSuv - cutoff) / increment);
						if (index < 0)
							index = 0;
						else if (index >= colours.length)
							index = colours.length - 1;
						images[i].setRGB(x, y, alpha | colours[index]);
					} else
						images[i].setRGB(x, y, 0);
				}
			}
		}
		return images;
	}
	/** Used to make the tissue overlay */
	protected BufferedImage[] createTissueMap(ImageFile ct, boolean opaque) {
		// Colours each CT pixel by its HU value through a TissueMap of fixed points and ranges,
		// with alpha from tissueOpacity or full when opaque. Values are read unsigned and rescaled
		// before lookup, e.g. raw 1024 with slope 1 and intercept -1024 gives 0 HU, inside the
		// water range. Returns null when the data is not a short array.
		short ctData[] = null;
		try {
			ctData = (short[]) ct.getData();
		} catch (Exception ex) {
			return null;
		}

		BufferedImage[] images = new BufferedImage[ct.dimension[2]];
		int sliceBase = ct.dimension[0] * ct.dimension[1];

		double sl = 1.0;		//slope	
		double  si = 0;	//intercept

		sl = ct.getSlope();
		si = ct.getIntercept();

		//Create the map
		TissueMap tm = new TissueMap();
		// The fixed entries seed the lookup table; the gaps between them are filled on the first
		// getRGB call.
		tm.addFixedTissuePoint("Air", -1000, 0x000000);
		tm.addFixedTissueRange("Gas", -600, -400, 0x448844);
		tm.addFixedTissuePoint("Fibre", -150, 0x00ff00);
		tm.addFixedTissueRange("Fat", -120, -50, 0xffff00);
		tm.addFixedTissueRange("Water", -10, 10, 0x0000ff);
		tm.addFixedTissuePoint("Kidney", 30, 0xff8000);
		tm.addFixedTissueRange("Blood", 38, 42, 0xff0000);
		tm.addFixedTissuePoint("Liver", 60, 0x9c5a3c);
		tm.addFixedTissueRange("Cartilage", 100, 150, 0xff00ff);
		tm.addFixedTissueRange("Bone", 200, 1800, 0xffffff);
		tm.addFixedTissuePoint("Metal", 2000, 0xaaaaaa);

		//Create the alpha
		int alpha = 255;
		alpha = ((255 * tissueOpacity / 100) & 0xff) << 24;
		if (opaque)
			alpha = 0xff000000;

		for (int i = 0; i < images.length; i++) {
			images[i] = new BufferedImage(ct.dimension[0], ct.dimension[1], BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < ct.dimension[1]; y++) {
				for (int x = 0; x < ct.dimension[0]; x++) {

					int value = (ctData[i * sliceBase + y * ct.dimension[0] + x] & 0xffff);
					double rescaledHu = ((double) value) * sl + si;

					// HU is truncated to int, and values outside -1000..2000 take the end colours
					// of the table.
					images[i].setRGB(x, y, alpha | tm.getRGB((int) rescaledHu));
				}
			}
		}
		return images;
	}
	/** Return the value of image pixel under the cursor. */
	public String[] getValuesFor(Object source, double xRel, double yRel) {
		// Returns text lines for the pixel under a crosshair: the pane's own description, plus SUV
		// for BQML data, or BQML and SUV from private factors for CNTS data. Null when the source
		// is not a crosshair, it has no Tv or data, or the data is not a short array.
		if (!(source instanceof Crosshair))
			return null;
		Crosshair ch = (Crosshair) source;
		Tv tv = (Tv) SwingUtilities.getAncestorOfClass((tvClass == null) ? tvClass = loadClass("ncase.swing.Tv") : tvClass, ch.getOverlayParent());
		if (tv == null)
			return null;
		DataFile df = tv.getDataFile();
		if (df == null)
			return null;
		if (!(df.getData() instanceof short[]))
			return null;
		TvPane tvp = tv.getPane(0);
		Dimension d = tvp.getDataSize();

		// Relative positions are scaled to the pane's data size, e.g. 0.5 on a 128-wide image
		// gives column 64.
		String pd = tvp.getPixelDescription((int) (xRel * d.width), (int) (yRel * d.height));
		String[] ret = null;
		if (pd.endsWith("BQML")) {
			ret = new String[2];
			ret[0] = pd;
			if (bqmlToSuv != 0.0) {
				try {
					// The number is the description without its last five characters, the unit and
					// one separator, e.g. '5000 BQML' gives 5000; with factor 0.000378 that is
					// 1.89, truncated rather than rounded to two decimals.
					double cs = new Double(pd.substring(0, pd.length() - 5)).doubleValue();
					cs = (int) (cs * bqmlToSuv * 100.0) / 100.0;
					ret[1] = "SUV " + cs;
				} catch (Exception ex) {
					ret[1] = "SUV ***.**";
				}
			} else
				ret[1] = "SUV ?";
		} else if (pd.endsWith("CNTS")) {
			//Get the Philips CNTS-as-BQML factor
			ret = new String[3];
			ret[0] = pd;
			//Get manufacturer
			String man = null;
			Object obman;
			if ((obman = dataset[1].get("[0x7053][0x0010]")) != null) {
				if (obman instanceof String)
					man = (String) obman;
				else if (obman instanceof byte[])
					man = new String((byte[]) obman);
			}

			// Only for that vendor are the two private factors read; each line shows '?' when its
			// factor is missing or zero. Any other manufacturer gets placeholder lines.
			if (man != null && man.startsWith("Philips")) {
				double factorCheck = 0;
				if ((obman = dataset[1].get("[0x7053][0x1009]")) != null) {
					if (obman instanceof byte[])
						factorCheck = new Double(new String((byte[]) obman)).doubleValue();
					else if (obman instanceof String)
						factorCheck = new Double((String) obman).doubleValue();
				}
				try {
					double result = new Double(pd.substring(0, pd.length() - 5)).doubleValue() * factorCheck;
					double cs = (int) (result * 100.0) / 100.0;
					if (factorCheck == 0.0) {
						ret[1] = "? bqml";

					} else {
						ret[1] = "" + cs + " bqml";

					}
				} catch (Exception ex) {
					ret[1] = "bqml ***.**";
				}
				//Consult the [0x7053][0x1000] for SUV-as-BQML factor
				factorCheck = 0;
				if ((obman = dataset[1].get("[0x7053][0x1000]")) != null) {
					if (obman instanceof byte[])
						factorCheck = new Double(new String((byte[]) obman)).doubleValue();
					else if (obman instanceof String)
						factorCheck = new Double((String) obman).doubleValue();
				}
				try {
					double result = new Double(pd.substring(0, pd.length() - 5)).doubleValue() * factorCheck;
					double cs = (int) (result * 100.0) / 100.0;
					if (factorCheck == 0.0) {
						ret[2] = "suv ?";
					} else {
						ret[2] = "suv "+ cs;
					}
				} catch (Exception ex) {
					ret[2] = "suv ***.**";
				}
			} else {
				ret[1] = "BQML ?";
				ret[2] = "SUV ?";
			}
		} else {
			ret = new String[1];
			ret[0] = pd;
		}
		return ret;
	}
	/** Factor for converting BQML values to SUV */
	protected double getBQMLtoSUVScalingFactor(ImageFile image) {
		// Returns 0 unless units are BQML and weight, dose and start time are present and
		// positive. The result is weight * 1000 / (dose * decay) with decay = exp(-0.693 * s /
		// halfLife), e.g. 70 kg, dose 370000000 and s equal to one half life give decay about 0.5
		// and a factor of 70000 / 185000000, about 0.000378.
		if (!"BQML".equalsIgnoreCase(image.getString("[0x0054][0x1001]", "")))
			return 0.0;

		final double weight = image.getFloat("[0x0010][0x1030]");
		if (weight <= 0)
			return 0.0;
		final double injectedDose = image.getFloat("[0x0054][0x0016][0].[0x0018][0x1074]");
		if (injectedDose <= 0.0)
			return 0.0;
		final String startOfTimeVal = image.getString("[0x0054][0x0016][0].[0x0018][0x1072]");
		if (startOfTimeVal == null || startOfTimeVal.length() < 1)
			return 0.0;
		final double halfLifeSeconds = image.getFloat("[0x0054][0x0016][0].[0x0018][0x1075]");
		//Use the latest of the series, acquisition and content times
		String timeValFound = image.getString("[0x0008][0x0031]");//Series time
		// The image time is the latest of series, acquisition and content times, compared as plain
		// numbers, e.g. 101500 beats 093000; unparsable values are skipped.
		double timeValue = 0;
		try {
			timeValue = new Double(timeValFound).doubleValue();
		} catch (Exception ex) {
		}
		String acqTime = image.getString("[0x0008][0x0032]");//Acq time
		try {
			double possTime = new Double(acqTime).doubleValue();
			if (possTime > timeValue) {
				timeValue = possTime;
				timeValFound = acqTime;
			}
		} catch (Exception ex) {
		}
		String contentTime = image.getString("[0x0008][0x0033]");//Content time
		try {
			double possTime = new Double(contentTime).doubleValue();
			if (possTime > timeValue) {
				timeValue = possTime;
				timeValFound = contentTime;
			}
		} catch (Exception ex) {
		}
		if (timeValue == 0.0)
			return 0.0;

		//Compute the time difference in seconds
		int s = DateUtil.timeDifference(startOfTimeVal, timeValFound);
		// A negative difference is taken to cross midnight and 86400 seconds are added, e.g. -3600
		// becomes 82800.
		if (s < 0) {
			System.out.println("PetCTTv - dose time is after image time ? Assuming times span midnight...");
			s += 86400;
		} else if (s == 0) {
			System.out.println("PetCTTv - time from dose prep to image time is 0?");
		}
		//Compute the decay factor
		double decayFactor = Math.exp(-(0.693 * s) / halfLifeSeconds);
		//Compute the SUV normalisation
		return (weight * 1000.0) / (injectedDose * decayFactor);
	}
	/**
	 * Builds the popup menu for a Tv; other objects and MIP views get the TvSet's default menu.
	 * Items send commands to actionPerformed with the Tv as client property 'TvObject'. Series
	 * pickers appear only without a pair dialog and with more than one candidate; 'Choose Data'
	 * appears when the dialog exists but is hidden.
	 */
	public javax.swing.JPopupMenu makeMenu(TvObject tvo, int x, int y) {
		if (!(tvo instanceof Tv))
			return getTvSet().makeMenu(tvo, x, y, true);
		Tv tv = (Tv) tvo;
		JMenuItem item;
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

		//Tv mips have little in common with other tvs
		if (tv.getDataFile() instanceof Mip)
		//Call the parents method
			return getTvSet().makeMenu(tvo, x, y, true);

		//Allow the user to choose another functional series
		int count;
		// The count includes any series already shown, so one is taken off to list only the
		// others, e.g. 3 candidates list 2.
		if (mpd == null && (count = getNumFunctionalSeries()) > 1) {
			count--;
			String labels[] = new String[count];
			boolean selected[] = new boolean[count];
			String icons[] = new String[count];
			for (int i = 0; i < count; i++) {
				ImageFile secondFunctional = getNthOtherFunctionalSeries(i);
				labels[i] = secondFunctional.getString("[0x0008][0x103e]", "" + i);
				selected[i] = true;
				icons[i] = "modality/" + secondFunctional.getString("[0x0008][0x0060]", "PT") + ".gif";
			}
			menu.add(new TvMenu("Functional Image", NCaseUI.getIcon("Fusion.gif"), labels, selected, icons, this, tvo, x, y));
		}
		if (mpd == null && (count = getNumCTSeries()) > 1) {
			count--;
			String labels[] = new String[count];
			boolean selected[] = new boolean[count];
			String icons[] = new String[count];
			for (int i = 0; i < count; i++) {
				labels[i] = (getNthOtherCTSeries(i)).getString("[0x0008][0x103e]", "" + i);
				selected[i] = true;
				icons[i] = "modality/CT.gif";
			}
			menu.add(new TvMenu("CT Image", NCaseUI.getIcon("Fusion.gif"), labels, selected, icons, this, tvo, x, y));
		}
		if (mpd != null && !mpd.isVisible()) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("searchconfig.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("Choose Data"), t);
			item.setActionCommand("mpd");
			item.addActionListener(this);
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		menu.add(new PetCTFormatMenu(this, NCaseUI.getTranslation("Screen Format"), "ScreenFormat.gif", this));

		//Same as TvSet
		menu.add(new TvMenu("Zoom", "zoom.gif", TvMenuUtilities.zoomOptions, null, getTvSet(), tvo, x, y));

		//Same as TvSet
		menu.add(getTvSet().tvMenuItem(tvo, "Pan..", "Pan"));
		double zoom = tv.getZoom();
		Point pan = tv.getPan();
		if (zoom != 1.0 || pan.x != 0 || pan.y != 0)
			menu.add(getTvSet().tvMenuItem(tvo, "Reset Pan & Zoom", "Reset"));

		//Same as TvSet
		if (tvo.getMaximized())
			menu.add(getTvSet().tvMenuItem(tvo, "Minimize", "Minimize"));
		else
			menu.add(getTvSet().tvMenuItem(tvo, "Maximize", "Maximize"));

		//Same as TvSet
		menu.add(getTvSet().tvMenuItem(tvo, "Window..", "window"));

		if (getTvSet().getDragMode() != 6) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("pointmode.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("      " + NCaseUI.getTranslation("Triangulate..."), t);
			item.addActionListener(this);
			item.setBackground(NCaseUI.getColor("TvMenu.color", Color.white));
			item.setActionCommand("triangulate");
			menu.add(item);
		}

		// CT base images offer the tissue map toggle; the show item always asks for the
		// transparent variant.
		String modality = tv.getDataFile().getString("[0x0008][0x0060]", "");
		if ("CT".equals(modality)) {
			if (showingTissueMap(tv)) {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("tissueoff.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Hide Tissue Map"), t);
				item.setActionCommand("hideTissueMap");
			} else {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("tissueon.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Show Tissue Map"), t);
				item.setActionCommand("showTransparentTissueMap");
			}
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		// Fusion mix and algorithm items only for fused 'Mix' views without an open slider, so one
		// Tv does not get two sliders.
		if (tv.getFusionMode() && tv.getID().endsWith("Mix") && !isShowingSlider(tv)) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("colourmix.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("Fusion Mix"), t);
			item.setActionCommand("opacity");
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.putClientProperty("Map", "fusion");
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
			menu.add(new MixAlgorithmMenu(tv, this));
		}

		if (showingTissueMap(tv) && !isShowingSlider(tv)) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("colourmix.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("Tissue Opacity"), t);
			item.setActionCommand("opacity");
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.putClientProperty("Map", "tissue");
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		// The SUV toggle is offered on functional views and on fused CT views.
		if (!"CT".equals(modality) || tv.getFusionMode()) {
			if (showingSuvMap(tv)) {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("pathologyoff.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Hide Suv Map"), t);
				item.setActionCommand("hideSuvMap");
			} else {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("pathologyon.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Show Suv Map"), t);
				item.setActionCommand("showTransparentSuvMap");
			}
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		if (showingSuvMap(tv) && !isShowingSlider(tv)) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("colourmix.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("SUV Opacity"), t);
			item.setActionCommand("opacity");
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.putClientProperty("Map", "suv");
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		// The continuous toggle appears only while the crosshair lines are visible.
		Crosshair ch = tv.getCrosshair();
		if (ch != null && !ch.getHidden()) {
			if (ch.getContinuous()) {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("continuousoff.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Continous OFF"), t);
				item.setActionCommand("continuousOff");
			} else {
				Thumbnail t = new Thumbnail(NCaseUI.getIcon("continuouson.gif"));
				t.setPreferredSize(TvMenu.getPreferredIconSize());
				item = new JMenuItem("     " + NCaseUI.getTranslation("Continous ON"), t);
				item.setActionCommand("continuousOn");
			}
			item.addActionListener(this);
			item.putClientProperty("TvObject", tvo);
			item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			menu.add(item);
		}

		//LINK ---------------
		if (tv.getIsLinked()) {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("unlink.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("Unlink"), t);
			item.setActionCommand("unlink");
		} else {
			Thumbnail t = new Thumbnail(NCaseUI.getIcon("link.gif"));
			t.setPreferredSize(TvMenu.getPreferredIconSize());
			item = new JMenuItem("     " + NCaseUI.getTranslation("Link"), t);
			item.setActionCommand("link");
		}
		item.addActionListener(this);
		item.putClientProperty("TvObject", tvo);
		item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		menu.add(item);

		//Same as TvSet
		item = getTvSet().tvMenuItem(tvo, "Show Header Info", "AnalyzeImageContents");
		item.putClientProperty("Point", new Point(x, y));
		menu.add(item);
		return menu;
	}
	public void collapseMenu() {
		getTvSet().collapseMenu();
	}
	/**
	 * Overlay flags live in Tv client properties; an absent flag means the map is not shown.
	 */
	protected boolean showingTissueMap(Tv tv) {
		Object prop = tv.getClientProperty("TissueMap");
		if (prop == null)
			return false;
		return ((Boolean) prop).booleanValue();
	}
	/**
	 * An absent opacity flag counts as opaque, so a map shown without a stored flag is drawn with
	 * full alpha.
	 */
	protected boolean isOpaqueTissueMap(Tv tv) {
		Object prop = tv.getClientProperty("OpaqueTissueMap");
		if (prop == null)
			return true;
		return ((Boolean) prop).booleanValue();
	}
	protected boolean showingSuvMap(Tv tv) {
		Object prop = tv.getClientProperty("SuvMap");
		if (prop == null)
			return false;
		return ((Boolean) prop).booleanValue();
	}
	protected boolean isOpaqueSuvMap(Tv tv) {
		Object prop = tv.getClientProperty("OpaqueSuvMap");
		if (prop == null)
			return true;
		return ((Boolean) prop).booleanValue();
	}
	/**
	 * Scans layer 0 for an OverlaySlider whose overlay parent is this Tv.
	 */
	protected boolean isShowingSlider(Tv tv) {
		JComponent jc = getTvSet().getTvLayer(0);
		int num = jc.getComponentCount();
		for (int i = 0; i < num; i++) {
			Component c = jc.getComponent(i);
			if (!(c instanceof OverlaySlider))
				continue;
			if ((((OverlaySlider) c).getOverlayParent()) == tv)
				return true;
		}
		return false;
	}
	/**
	 * Called by colorBarChange so open sliders follow bar 0's new colours.
	 */
	protected void changeOverlayColors(Tv tv, Color colors[]) {
		JComponent jc = getTvSet().getTvLayer(0);
		int num = jc.getComponentCount();
		for (int i = 0; i < num; i++) {
			Component c = jc.getComponent(i);
			if (!(c instanceof OverlaySlider))
				continue;
			OverlaySlider os = (OverlaySlider) c;
			if (os.getOverlayParent() == tv) {
				os.setColorMap(colors);
			}
		}
	}
	/**
	 * Same crosshair rule as setDragMode, applied when the drag action changes.
	 */
	public void setDragAction(int mode) {
		super.setDragAction(mode);
		for (int i = 0; i < getNumTvs(); i++) {
			Crosshair ch = getTv(i).getCrosshair();
			if (ch != null) {
				ch.setPointMode(mode == 6);
				if (ch.getPlane() != 0)
				//Hide the crosshair lines in all view but the cross of an axial form an mip.
					ch.setHidden(mode != 6);
			}
		}
	}
	/**
	 * Shows the format dialog centred on this component with cine paused; a non-null result goes
	 * to screenFormat(String), and cine restarts only if it was running before.
	 */
	protected void screenFormat(TvObject tvo) {
		Frame w = NCaseUI.getParentFrame(this);
		boolean cineRunning = getTvSet().cineTimerActive();
		if (cineRunning)
			getTvSet().stopCineTimer();

		//Screen format Dialog Location and visibility
		ScreenFormatUI ui = getScreenFormatUI(w);
		Rectangle b = getBounds();
		Point uiLoc = new Point(b.x + b.width / 2 - ui.getPreferredSize().width / 2, b.y + b.height / 2 - ui.getPreferredSize().height / 2);

		SwingUtilities.convertPointToScreen(uiLoc, this);
		ui.setLocation(uiLoc);
		ui.setVisible(true);
		String format = ui.getScreenFormat();
		ui.dispose();
		if (format != null)
			screenFormat(format);
		if (cineRunning)
			getTvSet().startCineTimer();
	}
	/**
	 * True once every MIP angle is calculated; false before loadTvs has built the MIP.
	 */
	public boolean petMipIsComplete() {
		if (petmip == null)
			return false;
		return petmip.getAnglesCalculated() == petmip.dimension[2];
	}
	private int getNumFunctionalSeries() {
		return getNumSeries("PT|NM");
	}
	private int getNumCTSeries() {
		return getNumSeries("CT");
	}
	/**
	 * Counts series of subtype 5 with at least 32 slices; 'PT|NM' accepts either modality, 'CT'
	 * only CT, any other string counts nothing. The 32-slice limit here is higher than the 8 of
	 * getMatchedPairs.
	 */
	private int getNumSeries(String modality) {
		if (set == null)
			return 0;
		int count = 0;
		for (int i = 0; i < set.size(); i++) {
			DataFile curr = (DataFile) set.elementAt(i);
			if (curr instanceof ImageFile) {
				ImageFile im = (ImageFile) curr;
				if (im.subtype == 5 && im.dimension[2] >= 32) {
					String mod = im.getString("[0x0008][0x0060]", "");
					if (("PT|NM".equals(modality) && ("PT".equals(mod) || "NM".equals(mod))) || ("CT".equals(modality) && "CT".equals(mod))) {
						count++;
					}
				}
			}
		}
		return count;
	}
	private ImageFile getNthOtherFunctionalSeries(int ith) {
		return getNthOtherSeries(ith, "PT|NM");
	}
	private ImageFile getNthOtherCTSeries(int ith) {
		return getNthOtherSeries(ith, "CT");
	}
	/**
	 * Returns the ith qualifying series not currently shown, counting from 0 in set order, or null
	 * when there are fewer.
	 */
	private ImageFile getNthOtherSeries(int ith, String modality) {
		if (set == null)
			return null;
		int count = 0;
		for (int i = 0; i < set.size(); i++) {
			DataFile curr = (DataFile) set.elementAt(i);
			if (curr instanceof ImageFile) {
				ImageFile im = (ImageFile) curr;
				if (im != dataset[0] && im != dataset[1] && im.subtype == 5 && im.dimension[2] >= 32) {
					String mod = im.getString("[0x0008][0x0060]", "");
					if (("PT|NM".equals(modality) && ("PT".equals(mod) || "NM".equals(mod))) || ("CT".equals(modality) && "CT".equals(mod))) {
						if (count == ith) {
							return im;
						}
						count++;
					}
				}
			}
		}
		return null;
	}
	protected void loadFunctionalAlternative(String description) {
		loadAlternative(description, "PT|NM");
	}
	protected void loadCTAlternative(String description) {
		loadAlternative(description, "CT");
	}
	/**
	 * Finds the first series of that modality not shown whose description matches
	 * case-insensitively, swaps it into dataset, drops that side's MIP and reloads; the other side
	 * stays. Nothing happens when no series matches.
	 */
	protected void loadAlternative(String description, String modality) {
		if (set == null)
			return;
		for (int i = 0; i < set.size(); i++) {
			DataFile curr = (DataFile) set.elementAt(i);
			if (curr instanceof ImageFile) {
				ImageFile im = (ImageFile) curr;
				if (im != dataset[0] && im != dataset[1] && im.subtype == 5 && im.dimension[2] >= 32) {
					String mod = im.getString("[0x0008][0x0060]", "");
					if (modality.equals("PT|NM") && ("PT".equals(mod) || "NM".equals(mod))) {
						if ((im.getString("[0x0008][0x103e]", "")).equalsIgnoreCase(description)) {
							dataset[1] = im;
							//Reload a new mip.
							if (petmip != null) {
								getTvSet().stopCineTimer();
								petmip.dispose();
								petmip = null;
							}
							loadData(dataset);
							return;
						}
					} else if (modality.equals("CT")) {
						if ("CT".equals(mod)) {
							if ((im.getString("[0x0008][0x103e]", "")).equalsIgnoreCase(description)) {
								dataset[0] = im;
								//Reload a new mip.
								if (ctmip != null) {
									getTvSet().stopCineTimer();
									ctmip.dispose();
									ctmip = null;
								}
								loadData(dataset);
								return;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Widget 1 switches to a two-Tv view of the pressed Tv and the MIP; widget 2, put on that
	 * view, returns to lastLayout. A maximized Tv is restored first, and pan and zoom are recorded
	 * so the rebuilt Tvs pick them up.
	 */
	public void widgetPressed(Object tvSource, int widgetWanted) {
		if (!(tvSource instanceof Tv))
			return;

		Tv tv = (Tv) tvSource;
		if (tv.getMaximized()) {
			getTvSet().doMaximize(tv, false);
		}

		recordPanAndZoomPreferences();
		String id = tv.getID();
		//Widget 1 shows the selected Tv big next to the mip, widget 2 restores the last layout.
		if (widgetWanted == 1) {

			int num = getNumTvs();
			boolean mipWasFound = false;
			boolean selectedWasFound = false;
			Tv curr;
			String mipID = "Mip";
			TvGridLayout tgl = (TvGridLayout) getLayout();
			// mipWasFound ends true only when a MIP id comes before the pressed Tv; then the MIP
			// goes first at a quarter width. E.g. with AxialCT, AxialFusedMix, AxialPT,
			// AxialFusedOverlay, MipPT and AxialPT pressed, the MIP comes later, so AxialPT goes
			// left at three quarters.
			for (int loop = 0; loop < num; loop++) {
				curr = getTv(loop);
				if (curr == tvSource) {
					if (mipWasFound)
						break;
					selectedWasFound = true;
				} else {
					String currID = curr.getID();
					if (currID.indexOf("Mip") >= 0) {
						mipID = currID;
						if (selectedWasFound)
							break;
						mipWasFound = true;
					}
				}
			}
			String tvIDs[] = new String[2];
			int whichTheFusion = 0;
			if (mipWasFound) {
				//Place the mip first and thinner than its partner
				tgl.setFormat("2<0.25,0.75>*1(1*1/1*1)");
				tvIDs[0] = mipID;
				tvIDs[1] = id;
				whichTheFusion = 1;
			} else {
				tgl.setFormat("2<0.75,0.25>*1(1*1/1*1)");
				tvIDs[0] = id;
				tvIDs[1] = mipID;
			}
			initTvs(tvIDs);
			loadTvs(dataset);
			// The restore widget goes on the pressed Tv's new slot: index 1 when the MIP leads,
			// otherwise 0.
			int[] arr = new int[1];
			arr[0] = 2;
			Tv newT = getTv(whichTheFusion);
			newT.enableWidgetSet(true, arr);
			newT.setWidgetListener(this);

		} else if (widgetWanted == 2) {
			setImageLayout(lastLayout);
			loadTvs(dataset);
		}
		invalidate();
		repaint();
	}
	/**
	 * True when any Tv id contains 'Mip'.
	 */
	protected boolean tvsIncludeMip() {
		int num = getNumTvs();
		for (int i = 0; i < num; i++) {
			if (getTv(i).getID().indexOf("Mip") >= 0)
				return true;
		}
		return false;
	}
	/**
	 * Delegates to getScreens with a 512 by 512 size.
	 */
	public Vector getDataSet() {
		return getScreens(true, true, 512, 512, false);
	}
	/**
	 * This viewer always reports a single study.
	 */
	public boolean getIsOneStudy() {
		return true;
	}

	public void collapseDialog() {
		if (mpd != null) {
			mpd.setVisible(false);
		}
	}
	/**
	 * A Class.forName failure becomes NoClassDefFoundError, which is unchecked, so listener
	 * methods need no try block.
	 */
	static Class loadClass(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	/**Format menu*/
	protected static class PetCTFormatMenu extends TvMenu {
		private final PetCTTv owner;

		/**
		 * Each entry of PetCTFormatUI.fixedFormats is split at its first and last comma into grid
		 * format and caption, e.g. 'a,2*2,Fused Triangulation' gives '2*2' and 'Fused
		 * Triangulation'. Items send 'screenformat=' + format + ';' + caption, which
		 * screenFormat(String) resolves by caption.
		 */
		public PetCTFormatMenu(PetCTTv ptv, String label, String iconName, ActionListener listener) {
			super(label, iconName, null, null, listener, null, -1, -1);
			owner = ptv;
			JMenuItem item;
			String eventLabel="screenformat=";		
			String[] formats = PetCTFormatUI.fixedFormats;
			for (int i = 0; i < formats.length; ++i) {
				int firstComma = formats[i].indexOf(",");
				int secondComma = formats[i].lastIndexOf(",");
				String format = formats[i].substring(firstComma + 1, secondComma);
				String caption = formats[i].substring(secondComma + 1);
				item = new JMenuItem(caption, new ScreenFormatIcon(format));
				item.addActionListener(listener);
				item.setActionCommand(eventLabel + format + ";" + caption);
				item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
				add(item);
			}
		}
	}
	/** Maps Hounsfield units to tissue colours*/
	protected class TissueMap {
		/**
		 * recalc marks fixed entries added since the last interpolation. lut holds 3001 colours
		 * for HU -1000..2000 at index hu + 1000.
		 */
		private boolean recalc = false;
		private int lut[] = null;
		public TissueMap() {
			lut = new int[3001];
		}
		/**Fail silently*/
		public void addFixedTissuePoint(String name, int hu, int rgb) {
			// Points outside -1000..2000 are ignored, e.g. Liver at 60 HU sets index 1060.
			if (hu < -1000 || hu > 2000)
				return;
			lut[hu + 1000] = rgb;
			recalc = true;
		}
		/**Fail silently*/
		public void addFixedTissueRange(String name, int hufrom, int hutill, int rgb) {
			// Ranges are clipped to the table: a start below -1000 is raised and the loop stops at
			// 2000, e.g. Bone 200..1800 fills indices 1200..2800.
			if (hufrom < -1000)
				hufrom = -1000;
			for (int i = hufrom; (i <= hutill && i <= 2000); i++) {
				lut[i + 1000] = rgb;
			}
			recalc = true;
		}
		/**
		 * Interpolates on first use after any change; values below -1000 or above 2000 take the
		 * first or last entry.
		 */
		public int getRGB(int hu) {
			if (recalc)
				interpolateLut();
			if (hu < -1000) {
				return lut[0];
			} else if (hu > 2000) {
				return lut[lut.length - 1];
			} else {
				return lut[hu + 1000];
			}
		}
		//Fill the blank entries between fixed colours by linear interpolation
		private void interpolateLut() {
			// An entry of 0 counts as blank, black set on purpose included, so Air at -1000 only
			// seeds the first colour. Each run of blanks between set entries gets a linear blend,
			// e.g. Gas ends at index 600 (0x448844) and Fibre sits at 850 (0x00ff00), a gap of
			// 249, so red falls by 68/249 per step. Blanks after the last set entry stay 0.
			recalc = false;
			int firstColour = lut[0];
			int lastNonBlank = 0;
			for (int i = 1; i < lut.length; i++) {
				if (lut[i] == 0)
					continue;
				if (i == (lastNonBlank + 1)) {
					firstColour = lut[i];
					lastNonBlank = i;
					continue;
				}
				int step = i - (lastNonBlank + 1);
				double rdiff = (double) (((lut[i] >> 16) & 0xff) - ((firstColour >> 16) & 0xff));
				double rincr = rdiff / (double) step;
				double gdiff = (double) (((lut[i] >> 8) & 0xff) - ((firstColour >> 8) & 0xff));
				double gincr = gdiff / (double) step;
				double bdiff = (double) (((lut[i] >> 0) & 0xff) - ((firstColour >> 0) & 0xff));
				double bincr = bdiff / (double) step;

				int mult = 1;
				for (int j = lastNonBlank + 1; j < i; j++) {
					// Each channel is computed from the left colour and truncated toward zero,
					// then masked back into 0x00RRGGBB.
					int r = (((firstColour >> 16) & 0xff) + (int) (mult * rincr));
					int g = (((firstColour >> 8) & 0xff) + (int) (mult * gincr));
					int b = (((firstColour >> 0) & 0xff) + (int) (mult * bincr));
					lut[j] = (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
					mult++;
				}
				firstColour = lut[i];
				lastNonBlank = i;
			}
		}
	}
	/** Multiple pairs dialog*/
	protected static class MultiPairDialog extends JDialog {
		private final PetCTTv owner;
		/**
		 * Non-modal dialog that hides on close instead of disposing; dispose clears the selector
		 * panel before the window itself.
		 */
		public MultiPairDialog(PetCTTv ptv, Frame w, ActionListener listener, ImageFile[][] multiPairs) {
			super(w, NCaseUI.getTranslation("Choose Fusable Pair"), false);
			owner = ptv;
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			setResizable(false);
			setContentPane(new MultiPairSelector(ptv, listener, multiPairs));
			pack();
		}
		public ImageFile[] getNextPair() {
			return ((MultiPairSelector) getContentPane()).getNextPair();
		}
		public ImageFile[] getPreviousPair() {
			return ((MultiPairSelector) getContentPane()).getPreviousPair();
		}
		public ImageFile[] getCurrentPair() {
			return ((MultiPairSelector) getContentPane()).getCurrentPair();
		}
		public ImageFile[] getMergedPair() {
			return ((MultiPairSelector) getContentPane()).getMergedPair();
		}
		public void dispose() {
			((MultiPairSelector) getContentPane()).dispose();
			super.dispose();
		}
	}
	/** Multiple pairs selector*/
	protected static class MultiPairSelector extends JPanel {
		/**
		 * currentPair indexes pairs; getCurrentPair and getMergedPair keep the buttons' enabled
		 * state in step with it.
		 */
		private ImageFile[][] pairs;
		private int currentPair;
		private JButton merge, back, next;
		private final PetCTTv owner;
		/**
		 * Adds back, merge and next buttons in that order, which doLayout relies on, sending
		 * PreviousPair, MergePairs and NextPair to the listener. Back starts disabled because pair
		 * 0 is shown first.
		 */
		public MultiPairSelector(PetCTTv ptv, ActionListener listener, ImageFile[][] multiPairs) {
			owner = ptv;
			currentPair = 0;
			pairs = multiPairs;
			setLayout(null);
			setBackground(NCaseUI.getColor("Toolbar.background", SystemColor.control));

			Thumbnail t = new Thumbnail(NCaseUI.getIcon("CineStepBack.gif"));
			back = new JButton(t);
			back.setToolTipText(NCaseUI.getTranslation("Previous Pair"));
			back.setActionCommand("PreviousPair");
			back.addActionListener(listener);
			back.setContentAreaFilled(false);
			back.setFocusPainted(false);
			back.setOpaque(false);
			back.setBorder(null);
			t = new Thumbnail(NCaseUI.getIcon("CineStepBack.gif"));
			t.setEnabled(false);
			back.setDisabledIcon(t);
			back.setEnabled(false);
			add(back);

			t = new Thumbnail(NCaseUI.getIcon("stitch.gif"));
			merge = new JButton(t);
			merge.setToolTipText(NCaseUI.getTranslation("Stitch into one dataset"));
			merge.setContentAreaFilled(false);
			merge.setFocusPainted(false);
			merge.setOpaque(false);
			merge.setBorder(null);
			merge.setActionCommand("MergePairs");
			merge.addActionListener(listener);
			t = new Thumbnail(NCaseUI.getIcon("unstitch.gif"));
			merge.setSelectedIcon(t);
			add(merge);

			t = new Thumbnail(NCaseUI.getIcon("CineStepUp.gif"));
			next = new JButton(t);
			next.setContentAreaFilled(false);
			next.setFocusPainted(false);
			next.setOpaque(false);
			next.setBorder(null);
			t = new Thumbnail(NCaseUI.getIcon("CineStepUp.gif"));
			t.setEnabled(false);
			next.setDisabledIcon(t);
			next.setToolTipText(NCaseUI.getTranslation("Next Pair"));
			next.setActionCommand("NextPair");
			next.addActionListener(listener);
			add(next);
		}
		public ImageFile[] getNextPair() {
			// Next and previous wrap around, e.g. with 3 pairs next from 2 gives 0, though
			// getCurrentPair disables the buttons at the ends.
			currentPair++;
			if (currentPair >= pairs.length)
				currentPair = 0;
			return getCurrentPair();
		}
		public ImageFile[] getPreviousPair() {
			currentPair--;
			if (currentPair < 0)
				currentPair = pairs.length - 1;
			return getCurrentPair();
		}
		public ImageFile[] getCurrentPair() {
			ImageFile[] retPair = new ImageFile[2];
			retPair[0] = pairs[currentPair][0];
			retPair[1] = pairs[currentPair][1];
			merge.setToolTipText(NCaseUI.getTranslation("Stitch into one dataset"));
			merge.setActionCommand("MergePairs");
			merge.setSelected(false);
			back.setEnabled(currentPair > 0);
			next.setEnabled(currentPair < (pairs.length - 1));
			return retPair;
		}
		/** Stitch all pairs into one CT and one functional dataset*/
		public ImageFile[] getMergedPair() {
			// Starts from the first pair and stitches each later pair on: getOverlap finds the
			// later functional slices inside the z span of the growing functional series, and the
			// rest, skip slices, is cut from both later series and inserted before or after. Pairs
			// without overlap, with nothing left over or that throw are skipped; the CT pixel size
			// is written back after each insert.
			ImageFile[] ret = new ImageFile[2];
			ImageFile ct = pairs[0][0];
			ImageFile pt = pairs[0][1];
			for (int i = 1; i < pairs.length; i++) {
				OverlappingSlices olp = getOverlap(pt, pairs[i][1]);
				if (olp == null)
					continue;
				// E.g. a later series of 60 slices whose slices 40..59 overlap gives offset -40
				// and skip 40, so its first 40 slices are prepended; if slices 0..19 overlap,
				// offset 0 becomes the current depth and slices 20..59 are appended.
				int skip = pairs[i][1].dimension[2] - olp.span;
				if (skip < 1)
					continue;
				int offset = -olp.offset;
				if (olp.offset == 0)
					offset = pt.dimension[2];

				ImageFile newCt = null;
				ImageFile newPt = null;

				try {
					double currentPixelWidth = ct.pixelWidth();
					if (offset < 0) {
						newCt = pairs[i][0].group(0, skip, 1);
						ct = ct.insertFrames(newCt, 0);
						ct.put("pixel size", "" + currentPixelWidth);
						ct.put("pixel size[0]", "" + currentPixelWidth);
					} else {
						newCt = pairs[i][0].group(olp.span, skip, 1);
						ct = ct.insertFrames(newCt, ct.dimension[2]);
						ct.put("pixel size", "" + currentPixelWidth);
						ct.put("pixel size[0]", "" + currentPixelWidth);
					}

					if (offset < 0) {							
						newPt = pairs[i][1].group(0, skip, 1);
						// When the new functional width differs, the new CT and functional pieces
						// are rationalized together before insertion.
						if (newPt.dimension[0] != pt.dimension[0]) {
							Vector rats = new Vector();
							rats.addElement(newCt);
							rats.addElement(newPt);
							DataFileSorter.rationalizePixelSizes(rats);
						}

						pt = pt.insertFrames(newPt, 0);
					} else {
						newPt = pairs[i][1].group(olp.span, skip, 1);
						if (newPt.dimension[0] != pt.dimension[0]) {
							Vector rats = new Vector();
							rats.addElement(newCt);
							rats.addElement(newPt);
							DataFileSorter.rationalizePixelSizes(rats);
						}

						pt = pt.insertFrames(newPt, pt.dimension[2]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			ret[0] = ct;
			ret[1] = pt;
			// Stepping is disabled while merged and the button turns into Unstitch, sending
			// UnmergePairs, which reloads the current pair.
			back.setEnabled(false);
			next.setEnabled(false);
			merge.setToolTipText(NCaseUI.getTranslation("Unstitch"));
			merge.setActionCommand("UnmergePairs");
			merge.setSelected(true);
			return ret;
		}
		/** Find the slices of smaller that lie within the z range of bigger*/
		private OverlappingSlices getOverlap(ImageFile bigger, ImageFile smaller) {
			// Reads the position values of the first and last slice of bigger, split on backslash,
			// using element 2 as z. A slice of smaller overlaps when its z is at or above the last
			// slice's z and below the first's, so bigger is taken to run downward in z. Returns
			// the first overlapping index and how many follow it contiguously, or null when
			// positions are missing or none overlap.
			String arg = "\\";
			double bigz[] = bigger.getDoubleArray("[0x0020][0x0032][0]", arg);
			if (bigz.length < 3)
				return null;
			String tag = "[0x0020][0x0032][" + (bigger.dimension[2] - 1) + "]";
			double bigy[] = bigger.getDoubleArray(tag, arg);
			if (bigy.length < 3)
				return null;
			int smallStart = -1;
			int i = 0;
			for (; i < smaller.dimension[2]; i++) {
				tag = "[0x0020][0x0032][" + i + "]";
				double smallz[] = smaller.getDoubleArray(tag, arg);
				if (smallz.length < 3)
					return null;
				if (smallz[2] >= bigy[2] && smallz[2] < bigz[2]) {
					smallStart = i;
					break;
				}
			}
			if (smallStart < 0)
				return null;
			int span = 1;
			for (i = smallStart + 1; i < smaller.dimension[2]; i++) {
				tag = "[0x0020][0x0032][" + i + "]";
				double smallz[] = smaller.getDoubleArray(tag, arg);
				if (smallz[2] >= bigy[2] && smallz[2] < bigz[2]) {
					span++;
				} else
					break;
			}
			// z is always 1.0 here; getMergedPair reads only offset and span.
			return owner.new OverlappingSlices(smallStart, span, 1.0);
		}
		public void doLayout() {
			Dimension d = getSize();
			Dimension bd = getComponent(0).getPreferredSize();

			// Spaces three equal buttons evenly, e.g. width 256 and 32-pixel buttons give a gap of
			// 40 and x positions 40, 112 and 184.
			int shift = (d.width - 3 * bd.width) / 4;
			int horStart = shift;
			int vertStart = (d.height - bd.height) / 2;

			for (int i = 0; i < getComponentCount(); i++) {
				getComponent(i).setBounds(horStart, vertStart, bd.width, bd.height);
				horStart += bd.width + shift;
			}
		}
		/**
		 * Fixed size that pack() in MultiPairDialog and the placement in setDataSet work from.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(256, 72);
		}
		/**
		 * Drops the pairs and buttons so the panel keeps no image references after its dialog is
		 * disposed.
		 */
		public void dispose() {
			pairs = null;
			back = null;
			merge = null;
			next = null;
			super.removeAll();
		}
	}
	/** Temp class for matching offsets*/
	private class OverlappingSlices {
		/**
		 * offset is the first overlapping slice of the smaller series and span the number of
		 * contiguous overlapping slices.
		 */
		public int offset;
		public int span;
		public double z;
		public OverlappingSlices(int os, int sp, double thisz) {
			offset = os;
			span = sp;
			z = thisz;
		}
		public String toString() {
			return "OverlappingSlices[" + offset + "," + span + "," + z + "]";
		}
	}
}
