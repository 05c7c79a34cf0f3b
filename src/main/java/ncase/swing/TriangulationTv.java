/*
 * Shows one image volume as four linked views: a reference image (a maximum intensity projection,
 * a cross-section drawing, or a single planar axial slice) and axial, coronal and sagittal slice
 * views. The shared position is three fractions (axial, coronal, sagittal), each from 0 to 1.
 * Crosshair drags and slice scrolling all lead into setAxialLimits. That method turns the
 * fractions into slice indices, rebuilds each slice view's data and moves every crosshair. Loading
 * is asynchronous: setDataSet starts it, and dataUpdate tracks progress and calls initDisplay on
 * the event dispatch thread once the data is in. In the 1*4 layout, the sagittal stack is computed
 * first and the coronal stack after it, both through dataUpdate.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.IndexColorModel;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorScale;
import ncase.tree.Thumbnail;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.ImageFile;
import ncase.util.MessageDataFile;
import ncase.util.Mip;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

/**
 * A display of two-dimension slices along the axial, coronal and sagittal
 * planes, intersecting at a crosshair, together with a reference view
 * (MIP, cross-section or planar axial) used to locate the slices.
 */

public class TriangulationTv extends TvContainer implements DataFileListener, CrosshairListener, TvListener, TvMenuGenerator, ActionListener, Runnable, OverlayObjectListener
{
    /**
     * Tilt kinds passed to TiltedImage. They select which shear or rotation doTilt applies when
     * getXSection draws the cross-section.
     */
    public final static int AXIAL = 0;
    public final static int SAGITTAL = 1;
    public final static int CORONAL = 2;

    /**
     * Menu labels and crosshair axis labels. actionPerformed picks a branch by searching the
     * chosen command for "Maximum", "Planar" or "Section", so these labels must keep those words.
     */
    private static final String stringAxialReference = "Axial";
    private static final String stringCoronalReference = "Coronal";
    private static final String stringSagittalReference = "Sagittal";
    private static final String stringXSectionReference = "Cross-Section";
    private static final String stringSurfaceReference = "3D Surface";
    private static final String stringPlanarReference = "Planar";
    private static final String stringMIPReference = "Maximum Intensity Projection";

    /**
     * The order matters: makeMenu's gray[] flags are indexed by position in this array, and
     * referenceGifs must list its icons in the same order.
     */
    private static final String[] referenceChoices = {
            stringMIPReference,
            stringXSectionReference,
            stringPlanarReference,
            stringSurfaceReference
    };

    /**
     * Icon file names for the reference menu, one per entry of referenceChoices and in the same
     * order.
     */
    private static final String[] referenceGifs = {
            "mip.gif", "xs.gif",
            "planar.gif", "surface.gif"
    };

    /**
     * Both equal 1/sqrt(2). getXSection uses them to project the volume's axes onto the 45-degree
     * cross-section drawing, so a 256-pixel axis takes about 181 pixels before scaling.
     */
    private static final double COS45 = 0.707106781;
    private static final double SIN45 = 0.707106781;

    /**
     * One of MIP, CROSS_SECTION, SURFACE or PLANAR. createReferenceView stores each new value
     * here, and setAxialLimits, setDragMode, crosshairUpdate and makeMenu branch on it.
     */
    private int referenceImageType = MIP;

    /**
     * The four display panes. initDisplay creates them all, and the other methods assume they are
     * non-null until dispose.
     */
    private Tv referenceTv;
    private Tv	axialTv, coronalTv, sagittalTv;
    /**
     * Built lazily by updateReferenceLabel and reused afterwards. setDataSet clears it so a new
     * data set gets a fresh label.
     */
    OverlayObject	referenceLabel;

    /**
     * rawData is the first file of the data set. axialData is derived from it by
     * getStandardOrientation, and all geometry (dimensions, stack height, slicing) is read from
     * axialData. The head-to-feet and reverse actions change rawData and then derive axialData
     * again.
     */
    private ImageFile			rawData;
    private ImageFile			axialData;

    /**
     * Projection for the reference view. It is created lazily in createReferenceView, computed in
     * the background with progress sent to dataUpdate, and disposed when the slice order changes.
     */
    private Mip				mipIfl;
    /**
     * Physical pixel and slice sizes. initDisplay fills them, and each crosshair's setScale uses
     * them so drags follow the true aspect ratio.
     */
    private double			pixelWidth;
    private double			pixelHeight;
    /**
     * Starts equal to pixelWidth; initDisplay replaces it when a numeric thickness can be read
     * from the data.
     */
    private double			sliceThickness;
    /**
     * Reformatted sagittal and coronal stacks used only by the 1*4 layout. A null value means the
     * stack has not been computed yet. Sagittals are always computed before coronals.
     */
    private ImageFile			sagIfl;
    private ImageFile			corIfl;

    /**
     * xCrosshair sits on the reference view; the other three sit on their slice views. Their
     * setPlane numbers (0 to 3) decide which branch of crosshairUpdate handles their events.
     */
    private Crosshair			xCrosshair;
    private Crosshair			axialCrosshair;
    private Crosshair			coronalCrosshair;
    private Crosshair			sagittalCrosshair;

    /**
     * Current position as fractions of the axis lengths: axial of the stack height, coronal of
     * dimension[1], sagittal of dimension[0]. For example, sagittal 0.25 on a 256-wide volume
     * means column 64.
     */
    private double			axial,coronal,sagittal;

    /**
     * Holds a single outside listener; addCrosshairListener replaces it. crosshairUpdate forwards
     * only the events that start inside this view.
     */
    private CrosshairListener	crossListener;

    public TriangulationTv() {}
    public TriangulationTv(boolean scroll) { super(scroll);	}

    /**
     * Only element 0 of ifls is used, and an empty Vector makes elementAt throw. When the data is
     * a MessageDataFile, or loadData returns non-null, the display is built at once. Otherwise
     * initDisplay waits until dataUpdate reports 100 percent for the load.
     */
    public void setDataSet(Vector ifls, boolean oneStudy, Vector v)
    {
        resetTvs();
        ColorBarContainer cbc = this.getColorBar();
        // Drops derived data from any earlier set, so createReferenceView builds a new projection
        // and setVisibleCellCount recomputes the reformatted stacks.
        this.mipIfl = null;
        this.corIfl = null;
        this.sagIfl = null;
        this.referenceLabel = null;
        this.oneStudy = oneStudy;
        // A four-pane format with rotate and reformat turned off. Registering as the menu
        // generator sends popup menus through makeMenu.
        this.setTvFormat(4);
        this.getTvSet().setRotateEnabled(false);
        this.getTvSet().setReformatEnabled(false);
        this.getTvSet().setMenuGenerator(this);

        // Create axial data object and display.
        this.rawData = (ImageFile) ifls.elementAt(0);
        this.axialData = this.getStandardOrientation(this.rawData);
        // The colour bar range is set from the true min and max before loading finishes, so early
        // frames already display with the final range.
        if( cbc != null )
            cbc.setMinMax(this, this.axialData.getTrueMin(), this.axialData.getTrueMax(), 0);
        if( this.axialData instanceof MessageDataFile
                || this.axialData.loadData(this) != null)
        {    // if not loading it is loaded
            this.initDisplay();
        }
        return;
    }
    /**
     * Returns axialData whatever the index, because all four views show the same volume.
     */
    public DataFile getTvDataFile(int index)
    {    return this.axialData;
    }
    /**
     * Dispatches on the event source: projection progress, sagittal reformat, coronal reformat, or
     * else loading of axialData itself. Each source branch returns so it never falls into the load
     * handling.
     */
    public void dataUpdate(DataFileEvent dfe)
    {
        if (dfe.eventSource == this.mipIfl)
        {    // For each angle calculated, add it to the reference view.
            // Progress that arrives after the user has switched to another reference type is
            // ignored. The projection keeps computing in the background.
            if( this.referenceImageType != MIP )
                return;
            // getAnglesCalculated counts finished angles, so subtracting one gives the frame index
            // of the newest one. After the third angle, frame 2 is refreshed.
            int angle = this.mipIfl.getAnglesCalculated()-1;
            this.referenceTv.resetFrame(angle);
            // On completion, listeners get a type-3 event, the overlay is invalidated and cine
            // playback starts, unless fusion mode is on. The cine menu is enabled only from this
            // point.
            if( dfe.percentThru == 100)
            {
                ((TvPane)this.referenceTv.getTvComponent().getComponent(angle)).getTvImage(true);
                this.informTvListeners(new TvEvent(
                        3, this, this.mipIfl));
                if( !this.referenceTv.getFusionMode() )
                {
                    ((TvOverlay) this.getTvSet().getTvLayer(1)).invalidate();
                    this.getTvSet().startCineTimer();
                }
                this.getTvSet().setCineMenuEnabled(true);
            }
            else
            {    ((TvPane)this.referenceTv.getTvComponent().getComponent(angle)).getTvImage(true);
                if( !this.referenceTv.getFusionMode() )
                    this.referenceTv.setCineFrame(angle);
                this.informTvListeners(new TvEvent(
                        3, this, this.mipIfl));
                if( !this.referenceTv.getFusionMode() )
                {
                    this.referenceTv.notifyShapeChange();
                    this.repaint();
                }
            }
            return;
        }
        else if (dfe.eventSource == this.sagIfl)
        {
            // Sagittal reformat progress. When it reaches 100 percent the coronal reformat starts,
            // and its progress comes back through the corIfl branch.
            AlertService as = this.getAlertService();
            if (dfe.percentThru >= 100)
            {
                if (as != null)
                    as.setAlertPercent(this, "Coronals..", 0);
                // Once sagittals are calculated, start coronal creation.
                this.corIfl = new ImageFile();
                try
                {
                    // If this throws, the error is printed and corIfl stays as a new ImageFile.
                    this.axialData.coronalFrames(this, this.corIfl);
                } catch (Exception e)
                {
                    System.out.println("Triangulation: bad coronals");
                    e.printStackTrace();
                }
            }
            else if (as != null)
                as.setAlertPercent(this, "Sagittals..", dfe.percentThru);
            return;
        }
        else if (dfe.eventSource == this.corIfl)
        {
            // Coronal completion is the last step of the chain started by calculateViews. Only
            // here are the three scrolling slice stacks added, each opened at its current fraction
            // times its count, truncated. For example, coronal 0.5 of 256 rows opens slice 128.
            AlertService as = this.getAlertService();
            if (dfe.percentThru >= 100)
            {
                if (as != null)
                    as.setAlertPercent(this, "Adding axials..", 0);
                // Once coronals are created, create display objects.
                this.addSliceDisplay("Axials", this.axialData,
                        (int) (this.axial * this.axialData.numberOfFrames()));
                if (as != null)
                    as.setAlertPercent(this, "Adding Coronals..", 0);
                this.addSliceDisplay("Coronals", this.corIfl,
                        (int) (this.coronal * this.axialData.dimension[1]));
                if (as != null)
                    as.setAlertPercent(this, "Adding Sagittals..", 0);
                this.addSliceDisplay("Sagittals", this.sagIfl,
                        (int) (this.sagittal * this.axialData.dimension[0]));
                if (as != null)
                    as.alertDone(this);
            }
            else if (as != null)
                as.setAlertPercent(this, "Coronals..", dfe.percentThru);
            return;
        }
        // Event ids 5 and above are ignored, other non-zero ids are logged, and id 0 is load
        // progress for axialData.
        if (dfe.eventId >= 5)
        {
            return;
        }
        if( dfe.eventId != 0)
        {
            System.out.println((new StringBuffer()).append("TriangulationTv.dataUpdate error = ").append(dfe).toString());
            return;
        }
        AlertService as = this.getAlertService();
        // Below 100 percent only the progress alert is updated. The views are built once, on
        // completion.
        if(dfe.percentThru < 100)
        {
            if (as != null)
                as.setAlertPercent(this, "Loading..", dfe.percentThru);
        }
        else
        {
            if (as != null)
                as.alertDone(this);
            // initDisplay creates Swing components, so it has to run on the event dispatch thread.
            // From any other thread it is queued through invokeLater(this), which calls run.
            if( SwingUtilities.isEventDispatchThread())
                this.initDisplay();
            else
                SwingUtilities.invokeLater(this);
        }
    }
    /**
     * Reached through invokeLater in dataUpdate, so it runs on the event dispatch thread, and the
     * rename applies to that thread.
     */
    public void run()
    {
        Thread.currentThread().setName("Triangulation - loader");
        this.initDisplay();
    }

    /**
     * Adds two items, head-to-feet and reverse order, to the TvSet's menu, plus a mix algorithm
     * menu for a fused pane. The reference-image submenu is added only when the menu is for
     * referenceTv.
     */
    public JPopupMenu makeMenu(TvObject parent, int x, int y)
    {
        JPopupMenu menu = this.getTvSet().makeMenu(parent, x, y, true);
        JMenuItem tvmi;
        Thumbnail thumbnail;
        thumbnail = new Thumbnail(NCaseUI.getIcon("headtofeet.gif"));
        thumbnail.setPreferredSize(TvMenu.getPreferredIconSize());
        tvmi = new JMenuItem("     "+NCaseUI.getTranslation("Rotate Head to Feet"), thumbnail);
        tvmi.setActionCommand("HeadToFeet");
        tvmi.addActionListener(this);
        tvmi.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        menu.add(tvmi);

        thumbnail = new Thumbnail(NCaseUI.getIcon("slicero.gif"));
        thumbnail.setPreferredSize(TvMenu.getPreferredIconSize());
        tvmi = new JMenuItem("     "+NCaseUI.getTranslation("Reverse Slice Order"), thumbnail);
        tvmi.setActionCommand("ReverseFrames");
        tvmi.addActionListener(this);
        tvmi.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        menu.add(tvmi);

        // Only a Tv in fusion mode gets the mix submenu; its choices come back as "mixmode=N"
        // commands in actionPerformed.
        if( parent instanceof Tv && ((Tv)parent).getFusionMode() )
            menu.add( new MixAlgorithmMenu((Tv)parent, this) );

        if( this.referenceTv != parent )
            return menu;	// Reference menus only.

        // Indices into referenceChoices.
        boolean[] gray = new boolean[referenceChoices.length];
        // Sets the gray flags by reference type and pixel shape. With MIP showing and cubic
        // pixels, flags 1 and 2 are set; without cubic pixels only flag 2. In the planar view,
        // flag 0 is set, and flag 1 is set too with cubic pixels. Any other type sets flags 0 and
        // 2. Flag 3 is never set.
        if(this.referenceImageType == MIP)
        {
            if( this.axialData.hasCubicPixels())
                gray[1] = true;
            gray[2] = true;
        }
        else if(this.referenceImageType == PLANAR)
        {        gray[0] = true;
            if( this.axialData.hasCubicPixels())
                gray[1] = true;
        }
        else
        {	        gray[0] = true;
            gray[2] = true;
        }
        menu.add(new TvMenu("Reference Image","mip.gif",
                referenceChoices, gray, referenceGifs, this, parent, x, y));
        return menu;
    }
    public void collapseMenu()
    {    this.getTvSet().collapseMenu();
    }
    /**
     * Handles menu commands and slice stepping. Reference switches tear down and rebuild
     * xCrosshair, because each reference type needs a differently configured crosshair.
     */
    public void actionPerformed(ActionEvent ae)
    {
        String action = ae.getActionCommand();
        if( action.equals("HeadToFeet") || action.equals("ReverseFrames") )
        {
            // Everything derived from the old slice order is stopped and disposed before the
            // volume is reordered. This stops the projection, reformats and slice views from
            // showing data in the old order.
            this.getTvSet().stopCineTimer();
            if( this.mipIfl != null )
            {    this.mipIfl.dispose();
                this.mipIfl = null;
            }
            // Setting every view's data file to null also makes setAxial, setCoronal and
            // setSagittal rebuild their slices below, because their "already showing" check needs
            // a non-null data file.
            this.xCrosshair.reset();
            this.referenceTv.setScrollableIndex(0);
            this.referenceTv.setDataFile(null);
            if( this.sagIfl != null )
            {    this.sagIfl.dispose();
                this.sagIfl = null;
            }
            if( this.corIfl != null )
            {    this.corIfl.dispose();
                this.corIfl = null;
            }
            this.axialCrosshair.reset();
            this.axialTv.setDataFile(null);
            this.coronalCrosshair.reset();
            this.coronalTv.setDataFile(null);
            this.sagittalCrosshair.reset();
            this.sagittalTv.setDataFile(null);
            try
            {
                // A failure is only traced; the views are then recentred on the previous
                // axialData.
                if( action.equals("HeadToFeet") )
                    this.rawData.convertHeadInToFeetIn();
                else
                    this.rawData.reverseFrames();
                this.axialData = this.getStandardOrientation(this.rawData);
            }
            catch(Exception e)
            {
                NCaseUI.trace("TriangulationTv",action+": "+e,2);
            }
            // Recentres each axis with a span of one slice. For example, a 61-slice stack opens at
            // slice 30.
            this.setAxial(this.getStackHeight()/2, 1);
            this.setCoronal(this.axialData.dimension[1]/2, 1);
            this.setSagittal(this.axialData.dimension[0]/2, 1);
            // A new projection is created here, because mipIfl was disposed and set to null above.
            this.createReferenceView(this.referenceImageType);
        }
        else if( action.indexOf("Maximum") > 0 )
        {	        TvPane tvPane =(TvPane)((TvObject)this.referenceTv
                .getTvComponent()).getComponent(0);
            // Switching to the projection: the old reference crosshair is taken off both its pane
            // and its parent component before it is disposed, so no stale copy keeps painting. The
            // new one is a plane-0 crosshair scaled to width by stack height, as in initDisplay.
            if( this.xCrosshair != null )
            {
                tvPane.removeOverlayObject(this.xCrosshair);
                JComponent parent = (JComponent)
                        this.xCrosshair.getParent();		// Tv
                if (parent != null)
                    parent.remove(this.xCrosshair);
                this.xCrosshair.dispose();
            }
            this.referenceTv.setDataFile(null);
            this.createReferenceView(MIP);
            this.updateReferenceLabel();
            tvPane =(TvPane)((TvObject)this.referenceTv.getTvComponent()).getComponent(0);
            // Built on the pane fetched after createReferenceView, because the reference view may
            // have replaced its pane.
            this.xCrosshair = new Crosshair(tvPane,
                    1, 0, 0, 0.5, 0.5, 0.0, 0.0);
            this.xCrosshair.setPlane(0);
            this.xCrosshair.setLabels(null, "Axial");
            this.xCrosshair.setScale(
                    this.axialData.dimension[0],
                    this.axialData.getStackHeight(), this.pixelWidth, this.sliceThickness);
            ColorBarContainer cbc = this.getColorBar();
            if( cbc != null )
                this.xCrosshair.map = cbc.getOverlayColors();
            this.xCrosshair.addParentListener(this.getTvSet());
            this.xCrosshair.addCrosshairListener(this);
            this.xCrosshair.setPointMode(this.getDragMode() == 6);
            this.xCrosshair.setZoom(this.referenceTv.getZoom());
            this.addXhair(tvPane, this.xCrosshair);
            this.repaint();
        }
        else if( action.indexOf("Planar") > 0 )
        {	        TvPane tvPane =(TvPane)((TvObject)this.referenceTv
                .getTvComponent()).getComponent(0);
            // Switching to the planar axial view also clears overlay data and fusion mode. The new
            // crosshair is plane 1 and scaled to width by height in pixel units, the same as the
            // axial crosshair.
            if( this.xCrosshair != null )
            {
                tvPane.removeOverlayObject(this.xCrosshair);
                JComponent parent = (JComponent)
                        this.xCrosshair.getParent();		// Tv
                if (parent != null)
                    parent.remove(this.xCrosshair);
                this.xCrosshair.dispose();
            }
            this.referenceTv.setDataFile(null);
            this.referenceTv.setOverlayedData(null);
            this.referenceTv.setFusionMode(false);
            this.createReferenceView(PLANAR);
            this.updateReferenceLabel();
            tvPane =(TvPane)((TvObject)this.referenceTv.getTvComponent()).getComponent(0);
            this.xCrosshair = new Crosshair(tvPane,
                    3, 2, 3, 0.5, 0.5, 0.0, 0.0);
            this.xCrosshair.setPlane(1);
            this.xCrosshair.setLabels(stringSagittalReference, stringCoronalReference);
            this.xCrosshair.setScale(
                    this.axialData.dimension[0],
                    this.axialData.dimension[1],
                    this.pixelWidth, this.pixelHeight);
            ColorBarContainer cbc = this.getColorBar();
            if( cbc != null )
                this.xCrosshair.map = cbc.getOverlayColors();
            this.xCrosshair.addParentListener(this.getTvSet());
            this.xCrosshair.addCrosshairListener(this);
            this.xCrosshair.setPointMode(this.getDragMode() == 6);
            this.xCrosshair.setZoom(this.referenceTv.getZoom());
            this.addXhair(tvPane, this.xCrosshair);
            this.repaint();
        }
        else if( action.indexOf("Section") > 0 )
        {
            // The cross-section keeps its crosshair but hides it. Plane 0 makes a later crosshair
            // event update the axial position.
            this.xCrosshair.setHidden(true);
            this.xCrosshair.setPlane(0);
            this.referenceTv.setDataFile(null);
            this.createReferenceView(TriangulationTv.CROSS_SECTION);
            this.updateReferenceLabel();
            this.repaint();
        }
        else if( action.equals("next") )
        {    Tv tv = (Tv) ae.getSource();
            // Stepping a view moves the crosshair that selects that view's slice. The axial slice
            // follows the sagittal crosshair's Y, the sagittal slice the axial crosshair's X, and
            // the coronal slice the axial crosshair's Y. For the axial view the Y direction is
            // reversed, so "next" steps by -1.
            if( tv == this.axialTv )
                this.sagittalCrosshair.stepY(-1);
            else if( tv == this.sagittalTv )
                this.axialCrosshair.stepX(1);
            else if( tv == this.coronalTv )
                this.axialCrosshair.stepY(1);
            else if( tv == this.referenceTv && this.referenceImageType == TriangulationTv.PLANAR)
                this.sagittalCrosshair.stepY(-1);
        }
        else if( action.equals("previous") )
        {   Tv tv = (Tv) ae.getSource();
            // The mirror of "next", with each step direction negated.
            if( tv == this.axialTv )
                this.sagittalCrosshair.stepY(1);
            else if( tv == this.sagittalTv )
                this.axialCrosshair.stepX(-1);
            else if( tv == this.coronalTv )
                this.axialCrosshair.stepY(-1);
            else if( tv == this.referenceTv && this.referenceImageType == TriangulationTv.PLANAR)
                this.sagittalCrosshair.stepY(1);
        }
        else if( action.startsWith("mixmode="))
        {
            // "mixmode=7" sets mode 7. If the text after the prefix is not a number, the stack
            // trace is printed and mode 4 is used.
            int mode = 4;  // default
            try{
                mode = Integer.parseInt(action.substring(8));
            }catch(Exception e){e.printStackTrace();}
            this.setOverlayMixMode(mode);
        }
        else
            System.out.println("TriangulationTv unsupported op="+action);
    }
    /**
     * Type 1 carries an Integer slice index from a drag-slice listener. Type 2 rebuilds the
     * cross-section when that is the reference type. Other types are ignored.
     */
    public void tvActionPerformed(TvEvent ae)
    {
        switch(ae.getType())
        {
            case 1:
                int index = ((Integer)ae.getParams()).intValue();
                Tv tv = (Tv)ae.getSource();
                if( tv == this.axialTv || tv == this.referenceTv )
                {
                    // Runs only when the index differs from the current one (fraction times count,
                    // truncated), so repeated events for the same slice do nothing. For example,
                    // index 20 in a 40-slice stack becomes fraction 0.5, passed with false so the
                    // scrolling stacks are not moved back.
                    if( ((int) (this.axial * this.axialData.getStackHeight())) != index )
                    {
                        double height = this.xCrosshair.getHairHeight();
                        this.setAxialLimits((double) (index) / (double) this.axialData.getStackHeight(), height,
                                this.coronal, this.axialCrosshair.getHairHeight(),
                                this.sagittal, this.axialCrosshair.getHairWidth(), false);
                    }
                }
                else if( tv == this.coronalTv )
                {   if( ((int) (this.coronal * this.axialData.dimension[1])) != index )
                {
                    // Coronal drags change only the coronal fraction. The current depth and the
                    // other fractions pass through unchanged.
                    double depth = this.axialCrosshair.getHairHeight();
                    double percent = (double)(index)/ (double) this.axialData.dimension[1];
                    this.setAxialLimits(this.axial, this.xCrosshair.getHairHeight(), percent, depth,
                            this.sagittal, this.axialCrosshair.getHairWidth(), false);
                }
                }
                else if( tv == this.sagittalTv )
                {   if( ((int) (this.sagittal * this.axialData.dimension[0])) != index )
                {
                    // Sagittal drags change only the sagittal fraction, measured against
                    // dimension[0].
                    double width = this.axialCrosshair.getHairWidth();
                    double percent = (double)(index)/ (double) this.axialData.dimension[0];
                    this.setAxialLimits(this.axial, this.xCrosshair.getHairHeight(), this.coronal,
                            this.axialCrosshair.getHairHeight(), percent, width, false);
                }
                }
                break;
            case 2 :
                if (this.referenceImageType == CROSS_SECTION)
                    this.createReferenceView(this.referenceImageType);
                break;
        }
        return;
    }

    public ScreenFormatUI getScreenFormatUI(Frame parent)
    {    return new TomoFormatUI(parent);
    }

    /**
     * Finds a slice display by id prefix, or claims one with no id through getSliceDisplay, and
     * creates and adds a new Tv only when neither exists. Then it scrolls the display to the given
     * slice and registers this class for its events.
     */
    public void addSliceDisplay(String id, ImageFile ifl, int slice)
    {
        JComponent layer = this.getTvSet().getTvLayer(2);
        TvOverlay tvo = (TvOverlay) this.getTvSet().getTvLayer(1);

        this.getTvSet().getLayoutManager().toString();

        ColorBarContainer cbc = this.getColorBar();
        // The protocol settings come from the stack's modality and subtype, so reformatted stacks
        // get their own display defaults.
        ProtocolUI ps = new ProtocolUI(ifl.getModalityName(), ifl.subtype);
        Tv tv = this.getSliceDisplay(id);
        if (tv == null)
        {
            tv = new Tv(tvo,true,false,ps);
            tv.setAllowAutoOptions(false);
            tv.setID(id);
            tv.setParentColorBar(cbc);
            // The drag-slice count is dimension[2] of the stack passed in, so each stack reports
            // indices in its own range.
            tv.setDragSliceListener(this, ifl.dimension[2] );
            tv.setDataFile(ifl);
            tv.getLayoutManager().setFormat((short) 1, (short) 4);
            // Uses a one-by-four matrix with the page count set to three fewer than the frame
            // count.
            tv.setPages(ifl.numberOfFrames() - 3);
            tv.setScrollbarEnabled(true);
            // The id text is shown as a snappable overlay label in the display.
            OverlayObject label = new OverlayObject(tv.getTvComponent(), 0, id, // message
                    -1, -1, // ofs.
                    8);
            tv.setOverlayObjectLocation(label,
                    new Integer(8));
            label.setIsSnappable(true);
            ((TvObject) tv.getTvComponent()).addOverlayObject(label, false);
            // Registers the new display with the overlay layer so its overlay objects are drawn.
            tvo.addObjectGenerator((TvObject) tv.getTvComponent());
            layer.add(tv);
        }
        tv.setScrollableIndex(slice);
        tv.addTvListener(this);
        tv.revalidate();
    }

    /**
     * Starts only the sagittal reformat. The coronal reformat is chained from dataUpdate once the
     * sagittals finish.
     */
    public void calculateViews()
    {
        AlertService as = this.getAlertService();
        if (as != null)
            as.setAlertPercent(this, "Calculating..", 0);
        try
        {
            this.sagIfl = new ImageFile();
            // On failure the error is printed and sagIfl stays as a new, empty ImageFile.
            this.axialData.sagittalFrames(this, this.sagIfl);
        }
        catch (Exception e)
        {
            System.out.println("TriangulationTv: bad views");
            e.printStackTrace();
        }
    }

    /**
     * Reorders the four panes for the layout chosen, read from the layout manager's text form
     * ("1*4", "4*1", "1*2", "3*1" or anything else). Nothing is done before initDisplay has
     * created referenceTv.
     */
    public void setVisibleCellCount(int visible)
    {
        super.setVisibleCellCount(visible);
        if (this.referenceTv == null)
            return;
        JComponent layer = this.getTvSet().getTvLayer(2);
        TvOverlay tvo = (TvOverlay) this.getTvSet().getTvLayer(1);
        String layoutStr = this.getTvSet().getLayoutManager().toString();
        ColorBarContainer cbc = this.getColorBar();
        // Resets the scroll position so the reordered panes start from the first cell.
        this.setScrollableIndex(0, false);
        // The 1*4 layout also shows the reformatted stacks. If either stack is missing, the
        // reformat chain is started. Otherwise the three stacks are added at once.
        if (layoutStr.startsWith("1*4"))
        {
            this.setTvOrder(this.referenceTv, this.axialTv,
                    this.coronalTv, this.sagittalTv);
            if (this.sagIfl == null ||
                    this.corIfl == null )
            {
                this.calculateViews();
            }
            else
            {    try
            {
                this.addSliceDisplay("Axials", this.axialData,
                        (int) (this.axial * this.axialData.numberOfFrames()));
                this.addSliceDisplay("Coronals", this.corIfl,
                        (int) (this.coronal * this.axialData.dimension[1]));
                this.addSliceDisplay("Sagittals", this.sagIfl,
                        (int) (this.sagittal * this.axialData.dimension[0]));
                this.repaint();
            }
            catch (Exception e)
            {
                System.out.println((new StringBuffer()).append("TriangulationTv:").append(e).toString());
            }
            }
        }
        else if (layoutStr.startsWith("4*1"))
        {
            this.setTvOrder(this.referenceTv, this.coronalTv,
                    this.sagittalTv, this.axialTv);
            this.setScrollbarEnabled(false);
        }
        else if (layoutStr.startsWith("1*2"))
        {
            // In the two-pane layout a fused axial view comes second, after the reference.
            if( this.axialTv.getFusionMode() )
                this.setTvOrder(this.referenceTv, this.axialTv);
            else
                this.setTvOrder(this.axialTv, this.referenceTv);
            this.setScrollbarEnabled(false);
        }
        else if (layoutStr.startsWith("3*1"))
        {
            // The three-pane layout leaves the reference view out of the layer entirely.
            this.setTvOrder(this.coronalTv, this.sagittalTv, this.axialTv );
            this.setScrollbarEnabled(true);
        }
        else
        {
            this.setTvOrder(this.referenceTv, this.axialTv,
                    this.coronalTv, this.sagittalTv);
            this.setScrollbarEnabled(false);
        }
        ((TvOverlay)this.getTvSet().getTvLayer(1)).doLayout();
        // Dropping to mode 2 and back to 6 runs setDragMode again, which reapplies point mode and
        // visibility to every crosshair after the relayout.
        if( this.getDragMode() == 6 )
        {    this.setDragMode(2, "point");
            this.setDragMode(6, "point");
        }
        this.repaint();
    }
    /**
     * Removes the four panes and adds them back at indices 0 to 3, so the layer's child order, and
     * so the grid order, matches the argument order.
     */
    private void setTvOrder(Tv t1, Tv t2, Tv t3, Tv t4)
    {
        JComponent layer = this.getTvSet().getTvLayer(2);
        layer.remove(t1);
        layer.remove(t2);
        layer.remove(t3);
        layer.remove(t4);
        layer.add(t1, 0);
        layer.add(t2, 1);
        layer.add(t3, 2);
        layer.add(t4, 3);
    }
    /**
     * Removes all four panes but adds back only three, so the pane left out is dropped from the
     * layer.
     */
    private void setTvOrder(Tv t1, Tv t2, Tv t3)
    {
        JComponent layer = this.getTvSet().getTvLayer(2);
        layer.remove(this.referenceTv);
        layer.remove(this.axialTv);
        layer.remove(this.coronalTv);
        layer.remove(this.sagittalTv);
        layer.add(t1, 0);
        layer.add(t2, 1);
        layer.add(t3, 2);
    }
    /**
     * Same as above with two panes; the other two are removed from the layer.
     */
    private void setTvOrder(Tv t1, Tv t2)
    {
        JComponent layer = this.getTvSet().getTvLayer(2);
        layer.remove(this.referenceTv);
        layer.remove(this.axialTv);
        layer.remove(this.coronalTv);
        layer.remove(this.sagittalTv);
        layer.add(t1, 0);
        layer.add(t2, 1);
    }

    /**
     * Scans the TvSet's panes by increasing index until getTv throws, and then returns null. A
     * pane with no id is claimed by giving it this id. Otherwise the match is by prefix, so
     * "Axials" also matches an id such as "Axials2". The four main panes have "Reference=" ids and
     * never match.
     */
    public Tv getSliceDisplay(String id)
    {
        int i = 0;
        try
        {
            do
            {
                Tv tv = this.getTvSet().getTv(i++);
                String tvID = tv.getID();
                if (tvID == null)
                {
                    tv.setID(id);
                    return tv;
                }
                else if (tvID.startsWith(id))
                    return tv;
            }while (true);
        } catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Builds all four views. The order matters. Each slice view is added and sliced before its
     * crosshair is created on its pane. The reference view is set up after the three slice views,
     * because the cross-section reads their images. xCrosshair is created last, on the reference
     * pane returned after createReferenceView.
     */
    protected void initDisplay()
    {
        TvOverlay tvo = (TvOverlay) this.getTvSet().getTvLayer(1);
        JComponent layer = this.getTvSet().getTvLayer(2);
        ColorBarContainer cbc = this.getColorBar();
        // The protocol settings are read from the data, and they supply the colour scale and the
        // window preset at the end.
        ProtocolUI ps = new ProtocolUI(this.axialData);
        Modality modality = this.axialData.getModality();
        if( cbc != null )
        {
            cbc.setMonochrome(modality.getPrefersMono());
            cbc.setScale(ps.getIntegerValue("colorScale",
                    NCaseUI.getInteger("Splash.colorScale")));
        }

        // Set pixel height and width for axial/coronal aspect calcs.
        this.pixelWidth = this.axialData.pixelWidth();
        // These sizes feed every crosshair's setScale, so they must be set before any crosshair is
        // built.
        this.pixelHeight = this.axialData.pixelHeight();

        // If slice thickness is in DICOM file, use it instead.
        this.sliceThickness = this.pixelWidth;
        try
        {
            // A missing or non-numeric value throws and is ignored, leaving the pixelWidth
            // default.
            this.sliceThickness = Double
                    .valueOf(this.axialData.getString("[0x0018][0x0050]"))
                    .doubleValue();
        }
        catch (Exception e)
        {
        }

        // Add reference view for upper left corner.
        this.referenceTv = new Tv(tvo, true, true, ps);
        // The reference pane is the only one that shows the colour bar. The cine menu stays off
        // until the projection has finished.
        this.referenceTv.setParentColorBar(cbc);
        this.referenceTv.showColorBar(true);
        this.referenceTv.setID("Reference=MIP");
        this.referenceTv.setCineSpeed(100);
        this.getTvSet().setCineMenuEnabled(false);
        layer.add(this.referenceTv, 0);
        // All three axes start at their centres, matching the initial crosshair positions of 0.5.
        this.coronal = 0.5;
        this.sagittal = 0.5;
        this.axial = 0.5;

        // Add upper right corner, axial display.
        this.axialTv = new Tv(tvo, true, false, ps);
        this.axialTv.setID("Reference=Axial");
        this.axialTv.setParentColorBar(cbc);
        // Dragging over the axial pane reports slice indices from 0 to stack height - 1 through
        // tvActionPerformed.
        this.axialTv.setDragSliceListener(this, this.axialData.getStackHeight());

        this.axialTv.setFixedMatrix(1);
        this.axialTv.setScrollbarEnabled(false);
        int subtype = this.axialData.subtype;
        {
            // Subtype 9 data gets cine playback in each slice view, and createReferenceView gives
            // it a one-frame projection.
            if(  subtype == 9)
            {
                this.axialTv.setCineSpeed(100);
                this.axialTv.setCineActive(true);
            }
        }
        layer.add(this.axialTv, 1);
        // Must run after axialTv is added and before its crosshair is created, because setAxial
        // loads the slice the crosshair will sit on.
        this.setAxial(this.getStackHeight() / 2, 1);
        TvPane tv = (TvPane) ((TvObject) this.axialTv.getTvComponent())
                .getComponent(0);
        tv.addTvListener(this);
        // The axial crosshair is plane 1. It moves both the sagittal fraction (X) and the coronal
        // fraction (Y), and is scaled by width and height in pixel units.
        this.axialCrosshair = new Crosshair(tv,
                3, 2, 3, 0.5, 0.5, 0.0, 0.0);
        this.axialCrosshair.setPlane(1);
        if( cbc != null )
            this.axialCrosshair.map = cbc.getOverlayColors();

        this.axialCrosshair.setScale(
                this.axialData.dimension[0],
                this.axialData.dimension[1],
                this.pixelWidth, this.pixelHeight);
        this.axialCrosshair.addParentListener(this.getTvSet());
        this.axialCrosshair.addCrosshairListener(this);
        this.axialCrosshair.setLabels(stringSagittalReference, stringCoronalReference);
        this.axialCrosshair.setPointMode(this.getDragMode() == 6);
        this.addXhair(tv, this.axialCrosshair);

        // Add lower left corner, coronal display.
        this.coronalTv = new Tv(tvo, true, false, ps);
        this.coronalTv.setID("Reference=Coronal");
        this.coronalTv.setParentColorBar(cbc);
        this.coronalTv.setDragSliceListener(this, this.axialData.dimension[1]);
        this.coronalTv.setFixedMatrix(1);
        this.coronalTv.setScrollbarEnabled(false);
        subtype = this.axialData.subtype;
        {
            if(  subtype == 9)
            {
                this.coronalTv.setCineSpeed(100);
                this.coronalTv.setCineActive(true);
            }
        }
        layer.add(this.coronalTv, 2);
        this.setCoronal(this.axialData.dimension[1] / 2, 1);
        tv = (TvPane) ((TvObject) this.coronalTv.getTvComponent())
                .getComponent(0);
        tv.addTvListener(this);
        // The coronal crosshair is plane 2. X is the sagittal fraction and Y the axial fraction,
        // scaled by width and stack height with slice thickness for the vertical aspect.
        this.coronalCrosshair = new Crosshair(tv,
                3, 0, 3, 0.5, 0.5, 0.0, 0.0);
        this.coronalCrosshair.setPlane(2);
        if( cbc != null )
            this.coronalCrosshair.map = cbc.getOverlayColors();
        this.coronalCrosshair.setScale(
                this.axialData.dimension[0],
                this.axialData.getStackHeight(),
                this.pixelWidth, this.sliceThickness);
        this.coronalCrosshair.addParentListener(this.getTvSet());
        this.coronalCrosshair.addCrosshairListener(this);
        this.coronalCrosshair.setLabels(stringSagittalReference, stringAxialReference);
        this.coronalCrosshair.setPointMode(this.getDragMode() == 6);
        this.addXhair(tv, this.coronalCrosshair);

        // Add lower right corner, sagittal display.
        this.sagittalTv = new Tv(tvo, true, false, ps);
        this.sagittalTv.setID("Reference=Sagittal");
        this.sagittalTv.setParentColorBar(cbc);
        this.sagittalTv.setDragSliceListener(this, this.axialData.dimension[0]);
        this.sagittalTv.setFixedMatrix(1);
        this.sagittalTv.setScrollbarEnabled(false);
        subtype = this.axialData.subtype;
        {
            if(  subtype == 9)
            {
                this.sagittalTv.setCineSpeed(100);
                this.sagittalTv.setCineActive(true);
            }
        }
        layer.add(this.sagittalTv, 3);
        this.setSagittal(this.axialData.dimension[0] / 2, 1);
        tv = (TvPane) ((TvObject) this.sagittalTv.getTvComponent()).getComponent(0);
        tv.addTvListener(this);
        // The sagittal crosshair is plane 3. X is the inverted coronal fraction and Y the axial
        // fraction.
        this.sagittalCrosshair = new Crosshair(tv,
                3, 0, 2, 0.5, 0.5, 0.0, 0.0);
        this.sagittalCrosshair.setPlane(3);
        if( cbc != null )
            this.sagittalCrosshair.map = cbc.getOverlayColors();
        this.sagittalCrosshair.setScale(
                this.axialData.dimension[1],
                this.axialData.getStackHeight(), this.pixelHeight, this.sliceThickness);
        // X is inverted to match setAxialLimits, which places this crosshair at 1 - coronal, and
        // crosshairUpdate, which reads coronal back as 1 - x.
        this.sagittalCrosshair.setXScaleInverted(true);
        this.sagittalCrosshair.addParentListener(this.getTvSet());
        this.sagittalCrosshair.addCrosshairListener(this);
        this.sagittalCrosshair.setLabels(stringCoronalReference, stringAxialReference);
        this.sagittalCrosshair.setPointMode(this.getDragMode() == 6);
        this.addXhair(tv, this.sagittalCrosshair);
        ((TvPane)((TvObject)this.sagittalTv.getTvComponent()).getComponent(0)).getTvImage(true);
        // Chooses the reference content for the current type. The label is updated afterwards,
        // because its last line names the type.
        this.createReferenceView(this.referenceImageType);
        this.updateReferenceLabel();
        // Fetched after createReferenceView, because the planar and cross-section paths may lay
        // out or replace the reference pane.
        tv = (TvPane) ((TvObject) this.referenceTv.getTvComponent()).getComponent(0);
        tv.addTvListener(this);

        // Add planar reference display, if specified.
        if( this.referenceImageType == PLANAR)
        {    this.xCrosshair = new Crosshair(tv,
                3, 2, 3, 0.5, 0.5, 0.0, 0.0);
            // The planar reference acts like a second axial view: its crosshair matches the axial
            // one, and dragging over it changes the axial slice.
            this.xCrosshair.setPlane(1);
            this.xCrosshair.setLabels(stringSagittalReference, stringCoronalReference);
            this.xCrosshair.setScale(
                    this.axialData.dimension[0],
                    this.axialData.dimension[1],
                    this.pixelWidth, this.pixelHeight);
            // Dragging over the planar reference changes the axial slice, as the axial pane does.
            this.referenceTv.setDragSliceListener(this, this.axialData.getStackHeight());
        }
        else
        {    this.xCrosshair = new Crosshair(tv,
                1, 0, 0, 0.5, 0.5, 0.0, 0.0);
            // Projection and cross-section references use a plane-0 crosshair that sets the axial
            // position (Y) and the sagittal position (X).
            this.xCrosshair.setPlane(0);
            this.xCrosshair.setLabels(null, stringAxialReference);
            this.xCrosshair.setScale(this.axialData.dimension[0],
                    this.axialData.getStackHeight(), this.pixelWidth, this.sliceThickness);
            // A null listener means drags on a non-planar reference report no slice changes.
            this.referenceTv.setDragSliceListener(null, this.axialData.getStackHeight());
        }
        if( cbc != null )
            this.xCrosshair.map = cbc.getOverlayColors();
        this.xCrosshair.addParentListener(this.getTvSet());
        this.xCrosshair.addCrosshairListener(this);
        this.xCrosshair.setPointMode(this.getDragMode() == 6);
        this.xCrosshair.setZoom(this.referenceTv.getZoom());
        // The cross-section drawing has no matching coordinate system, so its crosshair is hidden.
        if( this.referenceImageType == CROSS_SECTION)
            this.xCrosshair.setHidden(true);
        this.addXhair(tv, this.xCrosshair);
        // A window preset from the protocol, if there is one, is applied after all views exist so
        // every pane picks it up.
        String value = ps.getValue("preset");
        if( value != null )
            this.setWindowPreset(new WindowPreset(value));
        this.selectionChanged();
        this.repaint();
    }

    /**
     * Maps the three "Reference=" ids to their slice panes; any other id, including unknown ones,
     * returns referenceTv.
     */
    public Tv getTv(String id)
    {
        if (id.equals("Reference=Axial"))
            return this.axialTv;
        else if (id.equals("Reference=Coronal"))
            return this.coronalTv;
        else if (id.equals("Reference=Sagittal"))
            return this.sagittalTv;
        return this.referenceTv;
    }
    public void addCrosshairListener(CrosshairListener cl)
    {
        // Replaces any earlier listener rather than adding to a list.
        this.crossListener = cl;
    }
    /**
     * A crosshair has to be registered both with its pane, for coordinates, and with the shared
     * overlay layer, which draws it.
     */
    private void addXhair(TvObject parent, Crosshair xHair)
    {
        parent.addOverlayObject(xHair);
        ((TvOverlay) this.getTvSet().getTvLayer(1)).add(xHair);
    }

    public void parentChangedShape(javax.swing.JComponent jc[])
    {
        // Reshaping is skipped while the reference crosshair is hidden, as it is for the
        // cross-section.
        if( this.xCrosshair != null )
        {    if( !this.xCrosshair.getHidden() )
            this.xCrosshair.doReshape();
        }
    }
    /**
     * No action on parent repaint.
     */
    public void parentRepainted(Rectangle rect)
    {
    }
    /**
     * Overlay objects are not accepted through this path.
     */
    public void addOverlayObject(JComponent component)
    {
    }
    /**
     * Object events need no handling here.
     */
    public void objectEvent(JComponent component, boolean forward )
    {
    }

    // Axial/Coronal/Sagittal selection refers to frames
    public void setAxial(int center, int span)
    {
        // A negative span is reversed from the centre: center 10 with span -3 becomes center 7,
        // span 3. When the pane's current data already records this start and step it returns at
        // once. Otherwise it regroups span frames from axialData around center and repaints the
        // panes.
        if (span < 0)
        {
            center += span;
            span = -span;
        }
        try
        {
            DataFile df = this.axialTv.getDataFile();
            // A null data file always rebuilds, which is why callers clear data files to force a
            // refresh.
            if (df == null
                    || (df.getInteger("axial start") != center
                    || df.getInteger("axial step") != span))
            {
                // On failure the error is logged and the method returns before the planar
                // reference and panes are touched.
                this.axialTv.updateDataFileFrame(this.axialData
                        .group(center, 1, span));
            }
            else return;
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer())
                    .append("TriangulationTv setAxial Failed[").append(
                            center).append(",").append(span)
                    .append("]:").append(exception).toString());
            return;
        }
        // Keeps the planar reference on the same slice as the axial view.
        if (this.referenceImageType == PLANAR)
            this.referenceTv.setScrollableIndex(center, true);
        this.axialTv.getOverlayObjects();
        // Registered again with the overlay layer, since the pane's overlay objects may change
        // with the new data.
        TvOverlay tvo = (TvOverlay)this.getTvSet().getTvLayer(1);
        tvo.addObjectGenerator((TvObject) this.axialTv.getTvComponent());
        // Panes showing overlay data are not repainted through updatePane.
        for( int i =0, mx=this.axialTv.getNumPanes(); i < mx; i++ )
        {
            if( this.axialTv.getOverlayedData() == null )
                this.updatePane(this.axialTv, this.axialTv.getPane(i));

        }
    }

    /**
     * Same flow as setAxial, but with a coronal reformat of axialData. The "already showing" check
     * reads the same "axial start" and "axial step" keys from the pane's data.
     */
    private void setCoronal(int center, int span)
    {
        if (span < 0)
        {
            center += span;
            span = -span;
        }
        try
        {
            DataFile df = this.coronalTv.getDataFile();
            if (df == null
                    || (df.getInteger("axial start") != center
                    || df.getInteger("axial step") != span))
            {    this.coronalTv.updateDataFileFrame(this.axialData
                    .coronal(center, 1, span));
            }
            else return;
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer())
                    .append("TriangulationTv setCoronal Failed[").append(
                            center).append(",").append(span).append(
                            "]:").append(exception).toString());
            return;
        }
        this.coronalTv.getOverlayObjects();
        TvOverlay tvo = (TvOverlay)this.getTvSet().getTvLayer(1);
        tvo.addObjectGenerator((TvObject) this.coronalTv.getTvComponent());
        for( int i =0, mx=this.coronalTv.getNumPanes(); i < mx; i++ )
        {
            if( this.coronalTv.getOverlayedData() == null )
                this.updatePane(this.coronalTv, this.coronalTv.getPane(i));
        }
    }

    /**
     * Same flow as setAxial, with a sagittal reformat of axialData and the same "axial start" and
     * "axial step" check.
     */
    private void setSagittal(int center, int span)
    {
        if (span < 0)
        {
            center += span;
            span = -span;
        }
        try
        {
            DataFile df = this.sagittalTv.getDataFile();
            if (df == null
                    || (df.getInteger("axial start") != center
                    || df.getInteger("axial step") != span))
            {    this.sagittalTv.updateDataFileFrame(this.axialData
                    .sagittal(center, 1, span));
            }
            else return;
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer())
                    .append("TriangulationTv setSagittal Failed[")
                    .append(center).append(",").append(span).append(
                            "]:").append(exception).toString());
            return;
        }
        this.sagittalTv.getOverlayObjects();
        TvOverlay tvo = (TvOverlay)this.getTvSet().getTvLayer(1);
        tvo.addObjectGenerator((TvObject) this.sagittalTv.getTvComponent());
        for( int i =0, mx=this.sagittalTv.getNumPanes(); i < mx; i++ )
        {
            if( this.sagittalTv.getOverlayedData() == null )
                this.updatePane(this.sagittalTv, this.sagittalTv.getPane(i));

        }
    }

    /**
     * Reference types. They index the reference menu only through makeMenu's gray flags; elsewhere
     * they are compared with referenceImageType.
     */
    public static final int MIP = 0;
    public static final int CROSS_SECTION = 1;
    public static final int SURFACE = 2;
    public static final int PLANAR = 3;
    /**
     * Stores the type first, so later readers see it even if building the view fails. SURFACE, or
     * any unlisted value, falls to the default branch and shows the projection.
     */
    private void createReferenceView(int type)
    {
        this.referenceImageType = type;
        switch(this.referenceImageType)
        {
            case CROSS_SECTION:
                this.referenceTv.setID("Reference=XSECTION");
                this.referenceTv.setColorBarAllowed(false);
                TvPane tvPane = null;
                try
                {
                    tvPane = (TvPane)((TvObject)this.referenceTv.getTvComponent()).getComponent(0);
                } catch (Exception ex) { tvPane = null; }
                // When the reference pane has no child pane yet, a single pane is created and laid
                // out before the cross-section is drawn into it.
                if( tvPane == null )
                {
                    this.referenceTv.setPaneCount(1);
                    this.referenceTv.layoutTv();
                    tvPane = (TvPane)((TvObject) this.referenceTv.getTvComponent()).getComponent(0);
                }
                try
                {
                    // getXSection draws from the three slice panes, so their current images decide
                    // what appears here.
                    tvPane.setImage(this.getXSection());
                } catch (Exception e)
                {
                    System.out.println((new StringBuffer())
                            .append("TriangulationTv: bad x-section: ").append(e).toString());
                }
                break;
            case PLANAR:
            {
                this.referenceTv.setID("Reference=PLANAR");
                this.referenceTv.setColorBarAllowed(true);
                // Shows the axial volume itself, one frame at a time, without cine or a scrollbar.
                this.referenceTv.setFixedMatrix(0);
                this.referenceTv.setDataFile(this.axialData);
                this.referenceTv.layoutTv();
                this.referenceTv.setCineActive(false);
                this.referenceTv.setMatrix(1);
                this.referenceTv.setScrollbarEnabled(false);
                TvOverlay tvo = (TvOverlay) this.getTvSet().getTvLayer(1);
                // Registered with the overlay layer so the planar panes' overlay objects are
                // drawn.
                tvo.addObjectGenerator(this.referenceTv);
                this.referenceTv.addPaneOverlayObjects();
                // Opens at the current axial slice. For example, axial 0.5 of 60 slices is index
                // 30.
                int i = sliceIndex(this.axial, this.getStackHeight());
                this.referenceTv.setScrollableIndex(i, false);
            }
            break;
            default:
            {
                this.referenceTv.setID("Reference=MIP");
                this.referenceTv.setColorBarAllowed(true);
                try
                {
                    boolean created = false;
                    // The projection is built once per volume and reused when switching back. A
                    // new one starts computing, and its progress arrives in dataUpdate.
                    if (this.mipIfl == null)
                    {
                        int subtype = this.axialData.subtype;
                        {
                            // Subtype 9 gets a single-frame projection; other data gets a
                            // multi-angle one.
                            if(  subtype == 9)
                                this.mipIfl = new Mip(this.axialData, 180.0, 10.0, 1);
                            else
                                this.mipIfl = new Mip(this.axialData, 0.0, 10.0, 35);
                        }
                        created = true;
                    }
                    this.referenceTv.setFixedMatrix(1);
                    this.referenceTv.setDataFile(this.mipIfl);
                    this.referenceTv.setScrollbarEnabled(false);
                    // Reusing a projection that has all its angles (angles calculated equals
                    // dimension[2]) restarts cine at once. A partly built one is left to finish
                    // through dataUpdate.
                    if (created)
                        this.mipIfl.calculate(this);
                    else if (this.mipIfl.getAnglesCalculated() == this.mipIfl.dimension[2])
                        this.getTvSet().startCineTimer();
                }
                catch (Exception e)
                {
                    NCaseUI.trace("TriangulationTv","bad mip: "+e,2);
                }
            }
            break;
        }
    }
    /**
     * Builds a multi-line label from the data's name, label and process strings, ending with the
     * reference type.
     */
    private void updateReferenceLabel()
    {
        // '^' separators in the name become spaces, so "A^B" shows as "A B".
        String s = this.axialData.getString("name");
        if( s == null )
            s = "";
        else
            s = s.replace('^',' ');
        String lab = this.axialData.getString("label");
        if( lab == null )
            lab = "";
        // Traced: name "A^B", label "L" and no process give "A B\nL\nMIP". With process "P" the
        // result is "A B\nL P\nMIP". Because s always contains at least "\n", the else branch
        // below always adds a newline.
        s = s + "\n"+ lab;
        lab = this.axialData.getString("process");
        if( lab != null )
            s = s + " " + lab + "\n";
        else  if( s.length() > 0 )
            s = s + "\n";
        // Any type other than MIP or PLANAR, including SURFACE, is labelled "CROSS-SECTION".
        if( this.referenceImageType == MIP )
            s = s + "MIP";
        else  if( this.referenceImageType == PLANAR)
            s = s + "AXIAL";
        else
            s = s + "CROSS-SECTION";
        // The overlay label is built once per data set; later calls only replace its text.
        if( this.referenceLabel == null )
        {
            TvOverlay tvo = (TvOverlay) this.getTvSet().getTvLayer(1);
            ColorBarContainer cbc = this.getColorBar();
            this.referenceLabel = new OverlayObject(this.referenceTv, 0, s, // message
                    -1, -1, // ofs.
                    8);
            this.referenceTv.setOverlayObjectLocation(this.referenceLabel,
                    new Integer(8));
            this.referenceLabel.setIsSnappable(true);
            if( cbc != null )
                this.referenceLabel.map = cbc.getOverlayColors();
            ((TvObject) this.referenceTv.getTvComponent()).addOverlayObject(this.referenceLabel, false);
            tvo.addObjectGenerator((TvObject) this.referenceTv.getTvComponent());
        }
        else
            this.referenceLabel.setValue(s);
    }
    /**
     * Mode 6 is point mode. In point mode every crosshair is shown and follows points. In other
     * modes the slice crosshairs and the planar reference crosshair are hidden, the projection's
     * crosshair stays visible, and the cross-section crosshair is left as it was.
     */
    public void setDragMode(int mode, String method)
    {
        super.setDragMode(mode,method);
        // Checked for null because the base class may call this before initDisplay has built the
        // crosshairs.
        if(this.xCrosshair != null)
        {    if( this.referenceImageType == MIP )
        {    this.xCrosshair.setPointMode( mode == 6);
            this.xCrosshair.setHidden(false);
        }
        else  if( this.referenceImageType == PLANAR)
        {    this.xCrosshair.setPointMode( mode == 6);
            this.xCrosshair.setHidden( mode != 6 );
        }
        }
        if( this.axialCrosshair != null )
        {
            this.axialCrosshair.setPointMode( mode == 6);
            this.axialCrosshair.setHidden( mode != 6);
        }
        if( this.coronalCrosshair != null )
        {
            this.coronalCrosshair.setPointMode( mode == 6);
            this.coronalCrosshair.setHidden( mode != 6);
        }
        if( this.sagittalCrosshair != null )
        {
            this.sagittalCrosshair.setPointMode( mode == 6);
            this.sagittalCrosshair.setHidden( mode != 6);
        }
    }

    /**
     * True once a projection has been created, whether or not it has finished computing.
     */
    public boolean isShowingData()
    {	if(	this.mipIfl != null )
        return true;
        return false;
    }

    public Mip getMip()
    {	return this.mipIfl;	}

    // Draw tilted sagittal, axial, coronal views, beginning with solid axial.
    private TiltedImage tiltedAxial;
    /**
     * Kept between calls so that redrawing the cross-section only updates their scale and angle.
     */
    private TiltedImage tiltedCoronal;
    private TiltedImage tiltedSagittal;
    /**
     * Composites the cross-section in painter's order. A full axial slice is drawn first, then the
     * sagittal and coronal planes. Between them the axial and sagittal are drawn again, each time
     * clipped to source fractions, so the nearer parts cover the farther ones. The result goes
     * into the reference pane's own ImageData.
     */
    private ImageData getXSection()
    {
        TvPane tv = (TvPane)
                ((TvObject)this.referenceTv.getTvComponent()).getComponent(0);
        ImageData src = tv.getTvImage();
        Dimension dim = tv.getSize();
        // If the pane is smaller than 32 pixels in either direction, half this component's size is
        // used. If that is below one pixel, the pane's image is returned unchanged.
        if( dim.width < 32 || dim.height < 32 )
        {
            dim =this.getSize();
            dim.width /= 2;
            dim.height /= 2;
            if( dim.width < 1 || dim.height < 1 )
                return src;
        }
        // Width of the drawing in volume pixels. For a 256 by 256 axial slice, (256 + 256) * 0.707
        // is about 362, and 100 slices add about 70 to the height, giving a 362 by 432 box.
        // getBestFit then scales this box to the available size.
        int imageSize = (int) ((this.axialData.dimension[0] +
                this.axialData.dimension[1]) * COS45);
        dim = ImageData.getBestFit(new Dimension(imageSize,
                imageSize + (int) (this.axialData.getStackHeight() * SIN45)),
                dim);
        // Pixels on screen per volume pixel. For example, a fitted width of 181 on 362 gives 0.5.
        double scale = dim.width/ (double) (imageSize);
        Image image = this.createImage(dim.width, dim.height);
        Graphics g = image.getGraphics();
        // The background uses colour level 0 of the colour bar, so the empty corners match the
        // lowest data value.
        Color colour = new Color(this.getColorBar().getColorLevel(0));
        g.setColor(colour);
        g.fillRect(0, 0, dim.width, dim.height);

        // Sizes of the tilted views.
        int aw = (int) (this.axialData.dimension[0] * COS45 * scale);
        // Target sizes for the tilted coronal (small) and sagittal (big) images: the tilted width
        // plus the stack height's 45-degree drop.
        Dimension small = new Dimension(aw, aw + (int) (this.axialData.getStackHeight() * SIN45 * scale));
        int cw = (int) (this.axialData.dimension[1] * COS45 * scale);
        int ch = (int) (this.axialData.dimension[1] * COS45 * scale);
        Dimension big = new Dimension(cw, ch + (int) (this.axialData.getStackHeight() * SIN45 * scale));
        int dimension = dim.width;
        // The axial image spans the full width and the diagonal height of both in-plane axes.
        int axialH = (int) ((this.axialData.dimension[0] + this.axialData.dimension[1]) * COS45 * scale);
        Dimension axialDim = new Dimension(dimension, axialH);
        // atan(1) is a 45-degree angle in radians.
        double angle = Math.atan(1.0);

        // Draw solid axial.
        if( this.tiltedAxial == null )
            this.tiltedAxial = new TiltedImage(scale, angle, AXIAL);
        else
            this.tiltedAxial.setScale(scale,angle);
        TvPane tvPane = (TvPane) ((TvObject)
                this.axialTv.getTvComponent()).getComponent(0);
        int tx = 0;
        // Lower axial positions are drawn further down. For example, axial 0.5 with 100 slices at
        // scale 1 gives ty of about 35.
        int ty = (int) (this.axial * this.axialData.getStackHeight() * scale * SIN45);

        // Bounds (0, 1, 0, 1) keep the whole source slice.
        Image raw =
                this.tiltedAxial.doTilt(tvPane.getTvImage(true),axialDim,
                        tvPane.getColorBar().getColorScale(),
                        0.0, 1.0, 0.0, 1.0);
        g.drawImage(raw, tx, ty, null);

        // Draw sagittal.
        if( this.tiltedSagittal == null )
            this.tiltedSagittal = new TiltedImage(scale, angle, SAGITTAL);
        else
            this.tiltedSagittal.setScale(scale,angle);
        TvPane tvPane2 = (TvPane) ((TvObject)
                this.sagittalTv.getTvComponent()).getComponent(0);

        raw = this.tiltedSagittal.doTilt(tvPane2.getTvImage(true),big,
                tvPane2.getColorBar().getColorScale(),
                0.0, 1.0, 0.0, 1.0);
        // The sagittal plane slides along the 45-degree diagonal with the sagittal fraction. For
        // example, 0.5 of 256 at scale 1 gives tx = ty of about 90.
        tx = (int) (this.sagittal * this.axialData.dimension[0] *
                scale * COS45);
        ty = (int) (this.sagittal * this.axialData.dimension[0] *
                scale * SIN45);
        g.drawImage(raw, tx, ty, null);


        // Redraw axial, with transparent pixels left of sagittal.
        tvPane = (TvPane) ((TvObject)
                this.axialTv.getTvComponent()).getComponent(0);
        // Setting minX to the sagittal fraction zeroes the axial columns left of the sagittal cut,
        // so only the part on the right covers the sagittal drawn below it.
        raw= this.tiltedAxial.doTilt(tvPane.getTvImage(),
                axialDim, tvPane.getColorBar().getColorScale(),
                this.sagittal, 1.0, 0.0, 1.0);
        tx = 0;
        ty = (int) (this.axial * this.axialData.getStackHeight() * scale * SIN45);
        g.drawImage(raw, tx, ty, null);

        // Draw coronal.
        if( this.tiltedCoronal == null )
            this.tiltedCoronal = new TiltedImage(scale, angle, CORONAL);
        else
            this.tiltedCoronal.setScale(scale,angle);
        TvPane tvPane1 = (TvPane) ((TvObject)
                this.coronalTv.getTvComponent()).getComponent(0);
        raw =this.tiltedCoronal.doTilt(tvPane1.getTvImage(true),small,
                tvPane1.getColorBar().getColorScale(),
                0.0, 1.0, 0.0, 1.0);
        // The coronal offset runs against the sagittal one: x shrinks and y grows as the coronal
        // fraction rises.
        tx = (int) ((1.0 - this.coronal) *
                this.axialData.dimension[1] * scale * COS45);
        ty = (int) (this.coronal * this.axialData.dimension[1] * scale * SIN45);

        g.drawImage(raw, tx, ty, null);

        // Redraw axial, with transparent pixels above coronal.
        tvPane = (TvPane) ((TvObject)
                this.axialTv.getTvComponent()).getComponent(0);
        raw= this.tiltedAxial.doTilt(tvPane.getTvImage(),
                axialDim, tvPane.getColorBar().getColorScale(),
                0.0, 1.0, this.coronal, 1.0);
        tx = 0;
        ty = (int) (this.axial * this.axialData.getStackHeight() * scale * SIN45);
        g.drawImage(raw, tx, ty, null);

        // Redraw sagittal, clipped at the coronal.
        tvPane2 = (TvPane) ((TvObject)
                this.sagittalTv.getTvComponent()).getComponent(0);

        // The sagittal is clipped to source X below 1 - coronal, the inverted coronal position on
        // its flipped X axis.
        raw = this.tiltedSagittal.doTilt(tvPane2.getTvImage(),big,
                tvPane2.getColorBar().getColorScale(),
                0.0, 1.0 - this.coronal, 0.0, 1.0);
        tx = (int) (this.sagittal * this.axialData.dimension[0]
                * scale * COS45);
        ty = (int) (this.sagittal * this.axialData.dimension[0]
                * scale * SIN45);
        g.drawImage(raw, tx, ty, null);

        // Redraw axial, clipped at both sagittal and coronal.
        tvPane = (TvPane) ((TvObject)this.axialTv.getTvComponent()).getComponent(0);
        raw= this.tiltedAxial.doTilt(tvPane.getTvImage(),
                axialDim, tvPane.getColorBar().getColorScale(),
                this.sagittal, 1.0, this.coronal, 1.0);
        tx = 0;
        ty = (int) (this.axial * this.axialData.getStackHeight() * scale * SIN45);
        g.drawImage(raw, tx, ty, null);
        g.dispose();
        // The composite replaces the image in the reference pane's ImageData, which is returned to
        // createReferenceView and set back on that pane.
        src.setImageType(1);
        src.setImage(image);
        return src;
    }
    /**
     * Frames per phase. For example, 120 frames with 2 phases give 60 slices.
     */
    public int getStackHeight()
    {	return this.axialData.numberOfFrames()/this.axialData.getNumPhases();
    }

    /**
     * The slice for a fraction of an axis: rounded against the slice count and capped at
     * count - 1, so i / count gives back slice i and 1.0 maps to the last slice and not one past
     * it. For 60 slices and 0.5, the index is 30.
     */
    private static int sliceIndex(double fraction, int count)
    {
        return Math.min(count - 1, (int) Math.round(fraction * count));
    }

    /**
     * Converts a slice index and depth into fractions of the stack height. For example, index 15
     * and depth 3 of 60 become 0.25 and 0.05; the coronal and sagittal settings are kept.
     */
    public void setAxialLimits(int index, int depth, boolean setAxial)
    {
        this.setAxialLimits((double)index/(double)this.getStackHeight(),
                (double) depth / (double) this.getStackHeight(),
                this.coronal, this.axialCrosshair.getHairHeight(),
                this.sagittal, this.axialCrosshair.getHairWidth(), setAxial);
    }
    /**
     * Single update point for the linked position. It stores the three fractions, rebuilds each
     * slice view with sliceIndex, moves all four crosshairs, and optionally scrolls the 1*4
     * stacks. The heights and widths are crosshair sizes as fractions, used as slab depths.
     */
    public void setAxialLimits(double a, double ah, double c, double ch,
                               double s, double sw, boolean setAxialTv)
    {
        // Update axial display and its crosshair.
        this.axial = a;
        // The fractions are stored before any view updates, because setAxial, createReferenceView
        // and getXSection read them.
        this.coronal = c;
        this.sagittal = s;
        int index = sliceIndex(this.axial, this.getStackHeight());
        // Slab depth in slices is the fraction times the count, truncated, plus one, so a
        // zero-height crosshair still shows one slice. For example, 0.05 of 60 gives 3 + 1 = 4.
        int depth = (int) (ah * this.getStackHeight()) + 1;
        this.setAxial(index, depth);
        int axialIndex = index;
        // The planar reference mirrors the axial crosshair. Other reference types mark the
        // sagittal and axial position instead.
        if( this.referenceImageType == PLANAR)
        {
            this.xCrosshair.setXY(this.sagittal, this.coronal);
            this.xCrosshair.setHeight(ch);
            this.xCrosshair.setWidth(sw);
        }
        else
        {    this.xCrosshair.setXY(this.sagittal, this.axial);
            this.xCrosshair.setHeight(ah);
        }
        this.axialCrosshair.setXY(this.sagittal, this.coronal);
        this.axialCrosshair.setHeight(ch);
        this.axialCrosshair.setWidth(sw);
        // Update coronal display and its crosshair.
        index = sliceIndex(this.coronal, this.axialData.dimension[1]);
        // The coronal depth uses the axial crosshair's height (ch) against dimension[1], the same
        // formula as the axial depth.
        depth = (int) (ch * this.axialData.dimension[1]) + 1;
        this.setCoronal(index, depth);
        int coronalIndex = index;
        this.coronalCrosshair.setXY(this.sagittal, this.axial);
        this.coronalCrosshair.setHeight(ah);
        this.coronalCrosshair.setWidth(sw);

        // Update sagittal display and its crosshair.
        index = sliceIndex(this.sagittal, this.axialData.dimension[0]);
        // The sagittal depth uses the crosshair width against dimension[0].
        depth = (int) (sw * this.axialData.dimension[0]) + 1;
        this.setSagittal(index, depth);
        // X is 1 - coronal and the width is negated, matching the inverted X scale set on this
        // crosshair in initDisplay.
        this.sagittalCrosshair.setXY((1.0 - this.coronal), this.axial);
        this.sagittalCrosshair.setHeight(ah);
        this.sagittalCrosshair.setWidth(- ch);

        // When true, the 1*4 scrolling stacks follow the new indices; tvActionPerformed passes
        // false so the stack being scrolled is not moved back. Each stack moves only when its
        // index actually changes.
        if (setAxialTv)
        {
            Tv tv = this.getSliceDisplay("Axials");
            if (tv != null && tv.getScrollableIndex() != axialIndex)
                tv.setScrollableIndex(axialIndex, false);
            tv = this.getSliceDisplay("Coronals");
            if (tv != null && tv.getScrollableIndex() != coronalIndex)
                tv.setScrollableIndex(coronalIndex, false);
            tv = this.getSliceDisplay("Sagittals");
            // Here index still holds the sagittal slice computed above.
            if (tv != null && tv.getScrollableIndex() != index)
                tv.setScrollableIndex(index, false);
        }
        // The projection and planar views update through their crosshairs. Any other type is
        // rebuilt on each move, so the cross-section drawing follows the position.
        if (this.referenceImageType != MIP && this.referenceImageType != PLANAR )
            this.createReferenceView(this.referenceImageType);
    }


    /**
     * Turns a crosshair move into new fractions by the plane of the crosshair that moved, then
     * calls setAxialLimits with the scrolling stacks kept in step. Events that start here are then
     * passed once to the outside listener. Before initDisplay runs, axialData may be null and the
     * event is ignored.
     */
    public void crosshairUpdate(CrosshairEvent ce)
    {	if(this.axialData == null )
        return;
        int plane = ce.getPlane();
        double x, y;
        // Plane 0 is the projection or cross-section crosshair. Its Y is the axial position, and
        // the coronal and sagittal fractions stay as they are unless the projection can locate the
        // point.
        if (plane ==  0)
        {
            x = this.coronal;
            y = this.sagittal;
            if(this.referenceImageType == MIP )
            {
                // With no owner the event came from this view, so the screen point is traced
                // through the projection at the current cine angle to a volume point. That point
                // sets the sagittal and coronal fractions; for example, p.x = 128 of 256 gives
                // sagittal 0.5.
                if( ce.getOwner() == null )
                {   int angle = this.referenceTv.getCineFrame();
                    Mip mip = this.getReferencedMip(
                            angle,ce.getX(),ce.getY());
                    Point p = mip.getReferencedPoint(
                            angle,ce.getX(),ce.getY());
                    y = p.x / (double) this.axialData.dimension[0];
                    x = p.y / (double) this.axialData.dimension[1];
                    // The normalized point is stored on the event so listeners that receive the
                    // forwarded event can read it without the projection.
                    ce.setNormalizedXY(y,x);
                }
                else
                {
                    // A forwarded event already carries normalized coordinates from the view that
                    // sent it.
                    y = ce.getNormalizedX();
                    x = ce.getNormalizedY();
                }
            }
            this.setAxialLimits(ce.getY(), ce.getHeight(),
                    x, this.axialCrosshair.getHairHeight(),
                    y, this.axialCrosshair.getHairWidth(), true);
        }
        else if( plane ==  3 )
        {    x = 1.0 - ce.getX();
            // Plane 3 is the sagittal crosshair. Its X is inverted, so coronal is 1 - x, and its
            // negated width is the coronal depth.
            y = this.sagittal;
            this.setAxialLimits(ce.getY(), ce.getHeight(),
                    x, -ce.getWidth(),
                    y, this.axialCrosshair.getHairWidth(), true);
        }
        else  if( plane ==  2 )
        {    x = this.coronal;
            // Plane 2 is the coronal crosshair: X sets the sagittal fraction, and its width the
            // sagittal depth.
            y = ce.getX();
            this.setAxialLimits(ce.getY(), ce.getHeight(),
                    x, this.axialCrosshair.getHairHeight(),
                    y, ce.getWidth(), true);
        }

        else
        {     x = this.axial;
            // Any other plane (the axial crosshair, or a planar reference) keeps the axial
            // fraction and takes its depth from the sagittal crosshair's height. Its X and Y
            // become the sagittal and coronal fractions.
            y = this.sagittalCrosshair.getHairHeight();
            this.setAxialLimits(x, y, ce.getY(),
                    ce.getHeight(), ce.getX(), ce.getWidth(),true);
        }
        // Setting the owner before forwarding marks the event as handled. If it comes back through
        // this method it takes the "already normalized" path and is not forwarded again.
        if( ce.getOwner() == null && this.crossListener != null )
        {
            ce.setOwner(this);
            this.crossListener.crosshairUpdate(ce);
        }
        return;
    }

    /**
     * When a second projection is overlaid, picks whichever one has the smaller stored distance at
     * this pixel and angle. If the index is out of range it falls back to the main projection.
     */
    private Mip getReferencedMip(
            int angle, double x, double y)
    {
        Mip mip = this.mipIfl.getOverlayedMip();
        if( mip == null )
            return this.mipIfl;
        short[] distance1 = this.mipIfl.getDistances();
        short[] distance2 = mip.getDistances();
        int dimidx = (int)(x*mipIfl.dimension[0]);
        int dimidy = (int)(y*mipIfl.dimension[1]);
        try
        {
            // The arrays are indexed as angle-major, then row, then column. For example, with a
            // 128 by 128 frame, angle 2, x 0.5 and y 0.25: 2 * 16384 + 32 * 128 + 64 = 36928. Both
            // arrays are indexed with the main projection's dimensions.
            int index = mipIfl.dimension[0]
                    * mipIfl.dimension[1]
                    * angle + dimidy * mipIfl.dimension[0] + dimidx;
            if( distance2[index] < distance1[index] )
                return mip;
        }catch(Exception ex){}
        return this.mipIfl;
    }

    public Tv getReferenceTv()
    {	return this.referenceTv;	}

    /**
     * Each member is released in its own try block, so a null or failing member does not stop the
     * rest, and every field is then cleared.
     */
    public void dispose()
    {
        super.dispose();
        try{    this.axialTv.dispose(); } catch(Exception e){}
        this.axialTv = null;
        try{    this.coronalTv.dispose(); } catch(Exception e){}
        this.coronalTv = null;
        try{    this.sagittalTv.dispose(); } catch(Exception e){}
        this.sagittalTv = null;
        try{    this.referenceTv.dispose(); } catch(Exception e){}
        this.referenceTv = null;
        try{    this.axialData.dispose(); } catch(Exception e){}
        this.axialData = null;
        try{    this.sagIfl.dispose(); } catch(Exception e){}
        this.sagIfl = null;
        try{    this.corIfl.dispose(); } catch(Exception e){}
        this.corIfl = null;
        try{    this.mipIfl.dispose(); } catch(Exception e){}
        this.mipIfl = null;
        try{    this.referenceLabel.dispose(); } catch(Exception e){}
        this.referenceLabel = null;
        try{    this.xCrosshair.dispose(); } catch(Exception e){}
        this.xCrosshair = null;
        try{    this.axialCrosshair.dispose(); } catch(Exception e){}
        this.axialCrosshair = null;
        try{    this.coronalCrosshair.dispose(); } catch(Exception e){}
        this.coronalCrosshair = null;
        try{    this.sagittalCrosshair.dispose(); } catch(Exception e){}
        this.sagittalCrosshair = null;
        this.crossListener = null;
        super.dispose();
    }
    /**
     * Regions of interest go only to the first pane of the axial view.
     */
    public void setAxialRois(Object[] rois)
    {    this.axialTv.getPane(0).addRois(rois);
    }

    /**
     * Reads a string stored under the given key and compares it against two orientations. In every
     * case, including a missing key, the object passed in is returned.
     */
    private ImageFile getStandardOrientation(ImageFile imf)
    {    String or = imf.getString("[0x0020][0x0037]");
        if( or == null )
            return imf;
        ImageFile out = imf;
        if( ImageFile.orientationEquals(or, 1,0,0, 0,1,0) ||
                ImageFile.orientationEquals(or, 0,1,0, 0,0,-1) )
        {
        }
        return out;
    }

    /**
     * On the event dispatch thread, walks up from the Tv to the enclosing TvSet and repaints all
     * of it, or returns quietly if there is none. Off that thread only the Tv itself is repainted.
     */
    public void updatePane(final Tv tv, final TvPane pane)
    {    if( SwingUtilities.isEventDispatchThread() )
    {
        pane.getBounds();
        Container c = tv;
        TvSet tvt;
        try
        {
            do
            {
                if( (c = c.getParent()) == null )
                    return;
            }while( !(c instanceof TvSet) );
            tvt =(TvSet)c;
            RepaintManager.currentManager(tvt).isCompletelyDirty(tvt);
            tvt.repaint();
        }catch(Exception ex){ return; }
    }
    else
    {    tv.repaint( );
    }
    }

    /**
     * Writes a ';'-separated layout string: fusion flag, colour bar spec, grid layout with "@" and
     * its start cell, then one spec per layer child, with "?" for children that are not Tv panes.
     * setLayoutSpec reads the same order back.
     */
    public String getLayoutSpec()
    {
        String spec =  null;
        String dm = this.axialTv.getFusionMode()? "true;":"false;";
        spec = dm + this.getColorBar().getLayoutSpec() +";";
        JComponent scroller = this.getTvSet().getTvLayer(2);
        LayoutManager layout = scroller.getLayout();
        // A layer without a TvGridLayout writes its child count and start cell 0 in place of the
        // grid format.
        if( layout instanceof TvGridLayout )
        {
            spec += layout;
            TvGridLayout gr = (TvGridLayout)layout;
            spec +="@"+gr.getStartComponent();
        }
        else
        {    spec += ""+scroller.getComponentCount();
            spec +="@"+0;
        }
        for( int i=0, mx=scroller.getComponentCount(); i<mx; i++ )
        {
            Component c = scroller.getComponent(i);
            if( !(c instanceof Tv) )
                spec+=";?";
            else
            {    spec += ";"+ ((Tv)c).getLayoutSpec();
            }
        }
        return spec;
    }
    /**
     * Parses a getLayoutSpec string. If the fusion flag differs, it asks the first ancestor that
     * is an ActionListener, and not a TvSet, to fuse. Then it applies the colour bar spec, the
     * grid format with an optional "@" start cell, and the remaining specs to layer children by
     * position. Any exception is logged and ends the parse.
     */
    public void setLayoutSpec(String spec)
    {    try
    {
        StringTokenizer st = new StringTokenizer(spec, ";");
        // Boolean parses as true only for "true", ignoring case; any other text is false.
        boolean fusion= new Boolean(st.nextToken());
        if( this.axialTv.getFusionMode() != fusion )
        {
            try
            {
                JComponent jc = (JComponent)this.getParent();
                int col = 1, row =0;
                // The fuse command encodes the cell as "fuse<col>,<row>". As the parent's first
                // child this is "fuse0,1", otherwise "fuse1,0".
                if( jc.getComponent(0) == this )
                {
                    col =0; row =1;
                }
                while( jc != null )
                {
                    if( (jc instanceof TvSet) || !(jc instanceof ActionListener) )
                    {
                        jc = (JComponent)jc.getParent();
                        continue;
                    }
                    ((ActionListener)jc).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "fuse"+col+","+row));
                    break;
                }

            }catch(Exception ex)
            {
                System.out.println("Triangulation tv could not fuse:"+ex);
            }
        }
        this.getColorBar().setLayoutSpec(st.nextToken());
        TvGridLayout mgr = this.getTvSet().getLayoutManager();
        int startCell = 0;
        String layout = st.nextToken();
        // "1*4@2" gives layout "1*4" and start cell 2. An "@" at position 0 is not split off.
        int split = layout.indexOf("@");
        if( split > 0 )
        {
            startCell= Integer.parseInt(layout.substring(split+1));
            layout = layout.substring(0, split);
        }
        if( mgr instanceof TvGridLayout )
        {
            TvGridLayout grid = mgr;
            grid.setFormat(layout);
            // setVisibleCellCount reorders the panes for the new format, so the per-pane specs
            // below meet the panes in their new order.
            this.setVisibleCellCount(grid.getCellCount());
            this.setScrollableIndex(startCell, false);
        }
        else
            System.out.println("TTV cant install layout");
        JComponent scroller = this.getTvSet().getTvLayer(2);
        int i =0;
        while( st.hasMoreTokens() )
        {
            String tvspec = st.nextToken();
            // Tokens match layer children one for one; a "?" token lines up with a non-Tv child
            // and is skipped.
            Component c = scroller.getComponent(i++);
            if( !(c instanceof Tv) )
                continue;
            Tv tv = (Tv)c;
            tv.setLayoutSpec(tvspec);
            if( tv == this.referenceTv )
            {
                // A reference spec that names PLANAR rebuilds the planar view and its crosshair,
                // as the Planar menu action does, because setLayoutSpec on the Tv alone does not
                // rebuild them.
                split = tvspec.indexOf("Reference=");
                if( split >= 0 )
                {
                    String ref = tvspec.substring(split+10);
                    if( ref.startsWith("PLANAR") )
                    {    this.referenceTv.setDataFile(null);
                        this.referenceTv.setOverlayedData(null);
                        this.referenceTv.setFusionMode(false);
                        this.createReferenceView(PLANAR);
                        TvPane tvPane =(TvPane)((TvObject)tv.getTvComponent()).getComponent(0);
                        if( this.xCrosshair != null )
                        {
                            tvPane.removeOverlayObject(this.xCrosshair);
                            JComponent parent = (JComponent) this.xCrosshair.getParent();		// Tv
                            if (parent != null)
                                parent.remove(this.xCrosshair);
                            this.xCrosshair.dispose();
                        }
                        this.xCrosshair = new Crosshair(tvPane,
                                3, 2, 3, 0.5, 0.5, 0.0, 0.0);
                        this.xCrosshair.setPlane(1);
                        this.xCrosshair.setLabels(stringSagittalReference, stringCoronalReference);
                        this.xCrosshair.setScale(
                                this.axialData.dimension[0],
                                this.axialData.dimension[1],
                                this.pixelWidth, this.pixelHeight);
                        ColorBarContainer cbc = this.getColorBar();
                        if( cbc != null )
                            this.xCrosshair.map = cbc.getOverlayColors();
                        this.xCrosshair.addParentListener(this.getTvSet());
                        this.xCrosshair.addCrosshairListener(this);
                        this.xCrosshair.setPointMode(this.getDragMode() == 6);
                        this.addXhair(tvPane, this.xCrosshair);
                        this.referenceTv.setDragSliceListener(this, this.axialData.getStackHeight());
                    }
                }
            }
        }
    }catch(Exception ex){ System.out.println("Ttv setLayoutSpec:"+ex);}
    }

    /**
     * An ImageData that resamples one slice image into a sheared or rotated 45-degree shape for
     * the cross-section. The tilt kind is fixed at construction; the scale and angle are refreshed
     * before each drawing.
     */
    private class TiltedImage extends ImageData
    {
        private int tilt;
        private double scale;
        private double angle;
        public TiltedImage(double scale, double angle, int tilt)
        {
            this.scale = scale;
            this.angle = angle;
            this.tilt = tilt;
        }
        public void setScale(double scale, double angle)
        {
            this.scale = scale;
            this.angle = angle;
        }
        /**
         * Fills a new zeroed buffer of the target size, one output pixel at a time, by mapping it
         * back to a source pixel. Sources outside the fractional bounds minX..maxX and minY..maxY
         * give 0. If an exception occurs, the pixels not yet written stay 0 and an image is still
         * returned.
         */
        public Image doTilt(ImageData src, Dimension dim,
                            ColorScale cscale, double minX,
                            double maxX, double minY, double maxY)
        {
            int x, y;
            // The target size replaces this object's size on every call, so one TiltedImage can be
            // drawn at different sizes.
            super.sourcewidth = super.imagex = dim.width;
            super.sourceheight = super.imagey = dim.height;
            super.winMax = this.imagem = src.getMaximum();
            this.imagedata = new short[this.imagex * this.imagey];
            int i = 0;
            int j = 0;
            int k = 0;
            short[] source;
            Dimension origDim;
            int mx =0, my =0, Mx=0,My=0;
            source = src.getImageData();
            origDim = src.getSize();
            // The bounds become source pixel limits. For example, minX 0.5 on a 256-wide slice
            // means source columns below 128 give 0.
            mx = (int)(origDim.width * minX);
            Mx = (int)(origDim.width * maxX);
            my = (int)(origDim.height * minY);
            My = (int)(origDim.height * maxY);
            try
            {
                // Sagittal: each column is shifted down by dimension * (w - x) / w, the full shift
                // at the left edge and none at the right. Rows are stretched to fill the height
                // that remains. For example, with w 100 and dimension 50, column 0 shifts by 50
                // and column 50 by 25.
                if( this.tilt == SAGITTAL)
                {
                    this.cm = (IndexColorModel )cscale.getColorModel(null, 0);
                    int dimension = (int) (
                            TriangulationTv.this.axialData.dimension[1] *
                            COS45 * this.scale);
                    do
                    {
                        x = k % this.imagex;
                        y = (k / this.imagex) - ( dimension // c
                                * (this.imagex - x)/this.imagex );
                        i = (y * origDim.height) / (this.imagey - dimension);
                        j = (x * origDim.width) / this.imagex;
                        // Negative source rows from above the shifted edge fall under the i < my
                        // test whenever minY is 0, as every caller passes.
                        if( j < mx || j >= Mx || i < my || i >= My )
                            this.imagedata[k++] = 0;
                        else
                            this.imagedata[k++] = source[i * origDim.width + j];
                    }
                    while( k < this.imagedata.length);
                }
                else if( this.tilt == CORONAL)
                {
                    // Coronal: the shift grows from left to right (dimension * x / w), the
                    // opposite slant from the sagittal, and columns map straight to source
                    // columns.
                    this.cm = (IndexColorModel )cscale.getColorModel(null, 0);
                    int dimension = (int) (
                            TriangulationTv.this.axialData.dimension[0] *
                            COS45 * this.scale);
                    do
                    {
                        x = k % this.imagex;
                        y = k / this.imagex;

                        i = (x * origDim.width)/this.imagex;
                        j = (y - ( dimension // c
                                * x/this.imagex ) )
                                * origDim.height
                                /(this.imagey - dimension);

                        if( i < mx || i >= Mx || j < my || j >= My )
                            this.imagedata[k++] = 0;
                        else
                            this.imagedata[k++] = source[j * origDim.width + i];
                    }
                    while( k < this.imagedata.length);
                }
                else
                {
                    // Axial: a 45-degree rotation about the target centre. The offsets a and b are
                    // measured from the centre, and dividing by scale maps back to source pixels.
                    this.cm = (IndexColorModel) cscale.getColorModel(null, 0);
                    double a, b;
                    do
                    {
                        x = k % this.imagex;
                        y = k / this.imagex;
                        a = (this.imagey/2.0) - y;
                        b = x - (this.imagex/2.0);
                        i = (int)((x-a)*COS45/this.scale);
                        j = (int)((y-b)*COS45/this.scale);
                        if( i < mx || i >= Mx || j < my || j >= My )
                            this.imagedata[k++] = 0;
                        else
                            this.imagedata[k++] = source[j * origDim.width + i];
                    }
                    while( k < this.imagedata.length);
                }
            }catch(Exception e)
            {	this.byteimage = null;
                // frameUpdate rebuilds the displayable image from imagedata and the colour model
                // set above; getImage returns it.
                this.frameUpdate();
                return this.getImage();
            }
            this.byteimage = null;
            this.frameUpdate();
            return this.getImage();
        }
    }
}
