/*
 * Builds a toolbar of viewer mode buttons on top of ButtonBar, in three groups: cursor tools,
 * image operations and layout/format. Every button and menu item reports to the single
 * ActionListener passed in, and several buttons carry drop-down TvMenu popups. The public setters
 * let the viewer enable, press or re-command buttons by key as its state changes, and some of them
 * rebuild the series format menu. The nested menu classes fill popups with items whose action
 * commands carry prefixes such as "select=" or "xref=", so the listener can tell which one was
 * chosen.
 */
package ncase.query;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import ncase.swing.ButtonBar;
import ncase.swing.MatrixUI;
import ncase.swing.PetCTFormatUI;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.ScreenFormatUI;
import ncase.swing.TomoFormatUI;
import ncase.swing.TvMenu;
import ncase.swing.TvMenuUtilities;
import ncase.swing.colour.PresetWindowMenu;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;
import ncase.util.PresetWindowListener;

public class TvModeControls extends ButtonBar implements PresetWindowListener{
    /**
     * Group keys passed to addButton; CURSOR_GROUP is the one given to setExclusiveGroup, and
     * IMAGE_GROUP is what setImageOpsEnabled switches as a whole.
     */
    protected static final String CURSOR_GROUP = "Cursor";
    protected static final String IMAGE_GROUP = "Image";
    protected static final String FORMAT_GROUP = "Anno";


    /**
     * Passes neverMenus as false, so the full toolbar with cursor and image buttons is built.
     */
    public TvModeControls(final ActionListener listener) {
    	this(listener,false);
    }
    /**
     * With neverMenus true, only the format group is added: series and image format, the optional
     * MPR button and XREF. In that case no cursor buttons, no exclusive group and no preset window
     * registration are set up.
     */
    public TvModeControls(final ActionListener listener, final boolean neverMenus) {
        super(listener);
        if (!neverMenus) {
            addButton(new BarButton(this, "Zoom", "zoom", "zoom", listener, true),CURSOR_GROUP , new TvMenu("Zoom", "zoom.gif",
                    TvMenuUtilities.zoomOptions, null, listener, null, -1, -1));
            addButton(new BarButton(this, "Pan", "Pan", "pan", listener, true), CURSOR_GROUP);
            addButton(new BarButton(this, "Window", "window", "window", listener, true), CURSOR_GROUP,
                    new PresetWindowMenu(listener,"*"));
            // Registering here is what later drives presetWindowUpdate to replace the window
            // button's menu. It happens only when the window button exists.
            NCaseUI.addPresetWindowListener(this);
            addButton(new BarButton(this, "Arrange", "rearrange", "rearrange", listener, true), CURSOR_GROUP);
            addButton(new BarButton(this, "Select", "pointmode", "select=point", listener, true), CURSOR_GROUP,
                    new SelectMenu(this, "Select", "pointmode.gif", listener));
            addButton(new BarButton(this, "Slice", "slice", "slice", listener, true), CURSOR_GROUP);
            addButton(new BarButton(this, "Overlay", "annotatepoint", "overlay=point", listener, true), CURSOR_GROUP,
                    new TvMenu("Overlay", "annotate.gif", TvMenuUtilities.annoOptions, TvMenuUtilities.annoGifs, listener, null,
                            -1, -1));
            addButton(new BarButton(this, "Measure", "measure", "measure=point", listener, true), CURSOR_GROUP,
                    new TvMenu("Measure", "measure.gif", TvMenuUtilities.measureOptions, TvMenuUtilities.measureGifs, listener,
                            null, -1, -1));
            // Rotate and mirror can be turned off through NCaseUI boolean settings, which default
            // to true when unset.
            if(NCaseUI.getBoolean("Rotate.enabled", true)) {
                addButton(new BarButton(this, "Rotate", "rotate", "rotate", listener, true), IMAGE_GROUP, 
                		new TvMenu("Rotate", "rotate.gif", TvMenuUtilities.rotOptions, null, listener, null,
                                -1, -1));
            }
            if(NCaseUI.getBoolean("Mirror.enabled", true)){
	            final BarButton mirrorxButton = new BarButton(this, "Mirror X", "mirrorx", "mirrorx", listener, true);
	            // Both mirror buttons start disabled. They can be enabled later through
	            // setImageOpsEnabled, which switches the whole IMAGE_GROUP.
	            mirrorxButton.setEnabled(false);
	            addButton(mirrorxButton,IMAGE_GROUP);
	            final BarButton mirroryButton = new BarButton(this, "Mirror Y", "mirrory", "mirrory", listener, true);
	            mirroryButton.setEnabled(false);
	            addButton(mirroryButton,IMAGE_GROUP);
            }
        }
        // The series format menu starts with the plain ScreenFormatUI list.
        // setTriangulationEnabled and setFused replace it later with the tomo or PET/CT lists.
        addButton(new BarButton(this, "Se Format", "ScreenFormat", "screenformat", listener, true), FORMAT_GROUP, new FormatMenu(this,
                "Format Series", false,false,false, "ScreenFormat.gif", listener));
        // Passing isMatrix as true makes this menu list MatrixUI formats and emit "setmatrix="
        // commands.
        addButton(new BarButton(this, "Im Format", "SetMatrix", "setmatrix", listener, true), FORMAT_GROUP, new FormatMenu(this,
                "Format Images", true, false, false, "SetMatrix.gif", listener));
        if(NCaseUI.getBoolean("mpr.enabled", true)) {
            // MPR starts disabled, and setTriangulationEnabled switches it.
            final BarButton mprButton = new BarButton(this, "MPR", "triangulate", "triangulate", listener, true);
            mprButton.setEnabled(false);
            addButton(mprButton,FORMAT_GROUP);
        }
        final BarButton xrefButton = new BarButton(this, "XREF", "xref", "xref", listener, true);
        final XrefMenu xrefMenu = new XrefMenu(this, "Cut Lines", "xref.gif", listener);
        // XREF starts disabled until setXrefEnabled(true) is called. Its menu offers study, series
        // and image cut lines.
        xrefButton.setEnabled(false);
        addButton(xrefButton,FORMAT_GROUP,xrefMenu);
        // Makes window the initial cursor tool. This is skipped with neverMenus because there are
        // then no cursor buttons to select.
        if (!neverMenus) setExclusiveGroup(CURSOR_GROUP, "window");
    }


    /**
     * If arrange is disabled while it is the active tool, the selection falls back to window and
     * the listener receives a "window" command. This keeps the view out of a mode whose button can
     * no longer be clicked. Enabling never changes the selection.
     */
    public void setArrangeEnabled(boolean enable) {
        if(!enable && getButtonPressed("rearrange")) {
            setExclusiveSelection("window");
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "window"));
        }
        setButtonEnabled("rearrange", enable);
    }


    public void setFormatEnabled(boolean enable) {
        setButtonEnabled("screenformat", enable);
    }


    // swaps in the tomo series formats while triangulation is available
    public void setTriangulationEnabled(boolean enable) {
        setButtonEnabled("triangulate", enable);
        FormatMenu xmenu = null;
        // Passing isTriangulated as true selects the TomoFormatUI list; disabling rebuilds the
        // plain ScreenFormatUI list.
        if(enable) xmenu = new FormatMenu(this,"Format Series", false,true,false,"ScreenFormat.gif",listener);
        else xmenu = new FormatMenu(this,"Format Series", false, false,false,"ScreenFormat.gif",listener);
        setButtonMenu("screenformat",xmenu);
    }


    // swaps in the PET/CT series formats while fused
    public void setFused(boolean b) {
    	// Fusing also presses or releases the MPR button. Because unfusing rebuilds the plain
    	// list, the tomo formats are dropped even if triangulation is still enabled.
    	setButtonPressed("triangulate",b);
        FormatMenu xmenu = null;
        if(b) xmenu = new FormatMenu(this,"Format Series", false, true,true,"ScreenFormat.gif",listener);
        else xmenu = new FormatMenu(this,"Format Series", false, false,false,"ScreenFormat.gif",listener);
        setButtonMenu("screenformat",xmenu);
    }


    /**
     * Presses the MPR button to match the state and points its next click at the opposite request.
     * For example, trian true leaves the button sending "triangulate=false".
     */
    public void setTriangulated(boolean trian) {
        setButtonPressed("triangulate", trian);
        setButtonAction("triangulate=", "triangulate=" + !trian, NCaseUI.getIcon("triangulatero.gif"));
    }


    public void setXrefEnabled(boolean enable) {
        setButtonEnabled("xref", enable);
    }


    /**
     * Same pattern as setTriangulated: b true leaves the XREF button sending "xref=false" on its
     * next click.
     */
    public void setXrefOn(boolean b) {
        setButtonPressed("xref", b);
        setButtonAction("xref=", "xref=" + !b, NCaseUI.getIcon("rearrangero.gif"));
    }


    public void setMatrixEnabled(boolean enable) {
        setButtonEnabled("setmatrix", enable);
    }


    /**
     * Passes "Point", which matches neither "image" nor "series" in the two-argument form, so
     * select mode shows the point icon.
     */
    public void setDragMode(int mode) {
        setDragMode(mode, "Point");
    }


    // maps the view's drag mode codes onto the cursor buttons
    public void setDragMode(final int mode, final String selectMode) {
        // Codes 2 and 9 both select zoom. Any code not listed, including 0, 1, 8 or negative
        // values, falls back to window.
        switch (mode) {
        case 2:
        case 9:
            setExclusiveSelection("zoom");
            break;
        case 3:
            setExclusiveSelection("pan");
            break;
        case 4:
            setExclusiveSelection("rearrange");
            break;
        case 5:
            setExclusiveSelection("overlay");
            break;
        case 6:
            setExclusiveSelection("select");
            // The comparisons are exact, so only "image" or "series" swap the pressed icon. Any
            // other value, null included, shows pointmode.gif.
            if ("image".equals(selectMode)) setPressedIcon("select", "selectimage.gif");
            else if ("series".equals(selectMode)) setPressedIcon("select", "selectseries.gif");
            else setPressedIcon("select", "pointmode.gif");
            break;
        case 7:
            setExclusiveSelection("measure");
            break;
        default:
            setExclusiveSelection("window");
        }
    }


    public void setImageOpsEnabled(boolean enable) {
        setButtonGroupEnabled(IMAGE_GROUP, enable);
    }


    /**
     * Sets the series format button to send "screenformat=" plus fmt. For example, fmt "1x2" gives
     * "screenformat=1x2".
     */
    public void setDefaultSeriesLayout(String fmt, Icon ico) {
        setButtonAction("screenformat", "screenformat=" + fmt);
    }


    public void setDefaultImageLayout(String fmt, Icon ico) {
        setButtonAction("setmatrix", "setmatrix=" + fmt);
    }


    public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
    }


    /**
     * Popup for a format button; the three boolean flags choose which fixed format list fills it.
     */
    private static class FormatMenu extends TvMenu {
        private final TvModeControls controls;

        public FormatMenu(final TvModeControls controls, final String label, final boolean isMatrix,final boolean isTriangulated,final boolean isFused,
                			String iconName, final ActionListener listener) {
            super(label, iconName, null, null, listener, null, -1, -1);
            this.controls = controls;
            String setCm = "screenformat=";
            // isMatrix takes precedence over isFused, which takes precedence over isTriangulated,
            // and all false keeps ScreenFormatUI. setFused(true) passes both triangulated and
            // fused, so the PET/CT list wins.
            String[] options = ScreenFormatUI.fixedFormats;
            if (isMatrix) {
                setCm = "setmatrix=";
                options = MatrixUI.fixedFormats;
            } else if(isFused){
            	setCm = "screenformat=";
                options = PetCTFormatUI.fixedFormats;            	
            } else if(isTriangulated){
            	setCm = "screenformat=";
                options = TomoFormatUI.fixedFormats;
            }

            // Each option is split at its first and last comma: the text between them is the gif
            // name, the text after the last is the label, and anything before the first is
            // dropped. For example, "a,b.gif,Two" gives label "Two" and command
            // "screenformat=b.gif;Two". With only one comma, cA equals cB and gif is empty; with
            // none, substring(0, -1) throws StringIndexOutOfBoundsException.
            for (int i = 0; i < options.length; i++) {
                int cA = options[i].indexOf(",");
                int cB = options[i].lastIndexOf(",");
                String gif = options[i].substring(cA + 1, cB);
                String name = options[i].substring(cB + 1);
                final JMenuItem menuItem = new JMenuItem(name, new ScreenFormatIcon(gif));
                menuItem.addActionListener(listener);
                menuItem.setActionCommand(setCm + gif + ";" + name);
                menuItem.setBackground(
                		NCaseUI.getColor("TvMenu.colour", Color.white));
                add(menuItem);
            }
        }
    }


    private static class WindowMenu extends TvMenu {
        private final TvModeControls controls;

        public WindowMenu(final TvModeControls controls, final String label, final String iconName, final ActionListener listener) {
            super(label, iconName, null, null, listener, null, -1, -1);
            this.controls = controls;
        }
    }


    private static class SelectMenu extends TvMenu {
        private final TvModeControls controls;

        /**
         * Adds four items in fixed order: point, image, series and deselect all. All share the
         * listener and differ only by their "select=" command. Labels go through
         * NCaseUI.getTranslation, while commands stay untranslated.
         */
        public SelectMenu(final TvModeControls controls, final String label, final String iconName, final ActionListener listener) {
            super(label, iconName, null, null, listener, null, -1, -1);
            this.controls = controls;
            final Color menuColour = NCaseUI.getColor("TvMenu.colour", Color.white);
            final Thumbnail thumbnailA = new Thumbnail(NCaseUI.getIcon("pointmode.gif"));
            thumbnailA.setPreferredSize(getPreferredIconSize());
            final JMenuItem multiItemA = new JMenuItem(NCaseUI.getTranslation("Point"), thumbnailA);
            multiItemA.addActionListener(listener);
            multiItemA.setActionCommand("select=point");
            multiItemA.setBackground(menuColour);
            add(multiItemA);
            final Thumbnail thumbnailB = new Thumbnail(NCaseUI.getIcon("selectimage.gif"));
            thumbnailB.setPreferredSize(getPreferredIconSize());
            final JMenuItem multiItemB = new JMenuItem(NCaseUI.getTranslation("Image"), thumbnailB);
            multiItemB.addActionListener(listener);
            multiItemB.setActionCommand("select=Image");
            multiItemB.setBackground(menuColour);
            add(multiItemB);
            final Thumbnail thumbnailC = new Thumbnail(NCaseUI.getIcon("selectseries.gif"));
            thumbnailC.setPreferredSize(getPreferredIconSize());
            final JMenuItem multiItemC = new JMenuItem(NCaseUI.getTranslation("Series"), thumbnailC);
            multiItemC.addActionListener(listener);
            multiItemC.setActionCommand("select=Series");
            multiItemC.setBackground(menuColour);
            add(multiItemC);
            final Thumbnail thumbnailD = new Thumbnail(NCaseUI.getIcon("deselect.gif"));
            thumbnailD.setPreferredSize(getPreferredIconSize());
            final JMenuItem nonModalItem = new JMenuItem(NCaseUI.getTranslation("Deselect All"), thumbnailD);
            nonModalItem.addActionListener(listener);
            nonModalItem.setActionCommand("select=none");
            nonModalItem.setBackground(menuColour);
            // Only the deselect item carries the "non-modal" client property, which sets it apart
            // from the three selection modes.
            nonModalItem.putClientProperty("non-modal", new Boolean(true));
            add(nonModalItem);
        }
    }


    private static class XrefMenu extends TvMenu {
        private final TvModeControls controls;

        /**
         * The three items share one Thumbnail instance as their icon and send "xref=study",
         * "xref=series" or "xref=image".
         */
        public XrefMenu(final TvModeControls controls, final String label, final String iconName, final ActionListener listener) {
            super(label, iconName, null, null, listener, null, -1, -1);
            this.controls = controls;
            final Color menuColour = NCaseUI.getColor("TvMenu.colour", Color.white);
            final Thumbnail thumbnailA = new Thumbnail(NCaseUI.getIcon("xrefro.gif"));
            thumbnailA.setPreferredSize(getPreferredIconSize());
            final JMenuItem multiItemA = new JMenuItem(NCaseUI.getTranslation("Study"), thumbnailA);
            multiItemA.addActionListener(listener);
            multiItemA.setActionCommand("xref=study");
            multiItemA.setBackground(menuColour);
            add(multiItemA);
            final JMenuItem multiItemB = new JMenuItem(NCaseUI.getTranslation("Series"), thumbnailA);
            multiItemB.addActionListener(listener);
            multiItemB.setActionCommand("xref=series");
            multiItemB.setBackground(menuColour);
            add(multiItemB);
            final JMenuItem multiItemC = new JMenuItem(NCaseUI.getTranslation("Image"), thumbnailA);
            multiItemC.addActionListener(listener);
            multiItemC.setActionCommand("xref=image");
            multiItemC.setBackground(menuColour);
            add(multiItemC);
        }
    }

	/**
	 * Called once the constructor has registered this bar. It builds a fresh PresetWindowMenu with
	 * the same "*" argument and swaps it onto the window button, so the menu reflects the current
	 * presets.
	 */
	public void presetWindowUpdate() {
		setButtonMenu("window", new PresetWindowMenu(listener,"*"));
	}
}
