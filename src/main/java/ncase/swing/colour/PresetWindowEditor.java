/*
 * A modeless dialog for editing the window/level presets of every modality in one list. A list
 * sits inside a scroll pane, which sits inside a panel that also holds the Add and Delete buttons;
 * the list holds one row per preset. Mouse presses on a row are reposted to the list, which marks
 * the single selected row and sends a "Selection=" action up to the panel. Apply copies every row
 * back into "WLPreset[i].prefs" properties, saves them and fires an update. Cancel rebuilds the
 * list from the stored presets. The outer dialog's presetNum counter is shared by every row to
 * generate default names.
 */
package ncase.swing.colour;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * Dialog for creating and editing presets.
 * All windowing presets for all modalities are edited in one Dialog.
 */
public class PresetWindowEditor extends JDialog implements ActionListener {
    /** The state of this dialogs operation */
    private String state    = "CANCEL";
	/** The width of the Editor's interface */
    private int EWIDTH      = 332;
	/**	The height of the Editor's interface  */
    private int EHEIGHT     = 350;
	/** New window presets have their names unique by appending this value.
	  * It also gets incremented to stay unique */
    private int presetNum   = 1;
	/** Editor for the presets */
    private PresetEd ed;

	/** Default constructor */
    public PresetWindowEditor() {
		this(null, NCaseUI.getTranslation("Preset Window Editor"));
    }

	/** Construct with Frame parent and title for window */
    public PresetWindowEditor(Frame parent, String title) {
		super(parent, title, false);
		initialize();
    }

	/** Set up the childs for this window, and prepare it for visual usage */
    private void initialize() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel wrapperPanel = new JPanel();
		wrapperPanel.setLayout(null);

		ed = new PresetEd(this);
		// The editor fills the panel less a 4px margin, and its bottom 66px are kept clear for the
		// buttons placed at EHEIGHT-58.
		ed.setBounds(4, 4, EWIDTH-16, EHEIGHT-66);
		wrapperPanel.add(ed);
        
		JButton okButton = new JButton("Apply"); 
		// The buttons are placed either side of the centre: with EWIDTH 332, Apply starts at x 50
		// and Cancel at x 190.
		okButton.setBounds(EWIDTH/2-116, EHEIGHT-58, 85, 27);
		okButton.addActionListener(this);
		okButton.setActionCommand("OK");
		wrapperPanel.add(okButton);
		
		JButton cancelButton = new JButton(NCaseUI.getTranslation("Cancel")); 
		cancelButton.setBounds(EWIDTH/2+24, EHEIGHT-58, 85, 27);
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("CANCEL");
		wrapperPanel.add(cancelButton);

		wrapperPanel.setPreferredSize(new Dimension(EWIDTH-4,EHEIGHT-4));
		wrapperPanel.setBounds(2,2,EWIDTH-4,EHEIGHT-4);
		setContentPane(wrapperPanel);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is centred on the screen. If the screen is shorter than the dialog, the top
        // edge is clamped to 0; for example, a height of 300 gives (300-350)/2 = -25, which
        // becomes 0.
        int y = ( (screenSize.height - EHEIGHT) / 2 );
        if (y < 0) y = 0;
		setBounds( (screenSize.width - EWIDTH)/2, y, EWIDTH, EHEIGHT);
		setResizable(false);
    }

	/** Method invoked when a button is pressed */
    public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		// The pressed button's command is stored as the exit state, so getStatus reports "OK" or
		// "CANCEL" after the dialog closes. Cancel discards edits by rebuilding the list from the
		// stored presets.
		if ("CANCEL".equals(state = cmd)) {
			ed.reset();
		} else {
			// Update internal properties list
			ed.updateUserProps();
			// Save file to disk
			try {
				// A failed save is only printed; the dialog still closes, and the in-memory
				// properties keep the edited presets.
				NCaseUI.saveLocalProps();
			} catch (Exception ex) {
				System.out.println("PresetWindowEditor: save failed !");
				ex.printStackTrace();
			}
		}
		setVisible(false);
		dispose();
    }
    
	
	/** Get the status of this Editor's exit */
    public String getStatus() {
		return(state);
    }
    
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
    private static class PresetEd extends JPanel implements ActionListener {
		/**
		 * This is replaced as a whole by reset, so other code must fetch it through this field and
		 * not keep a reference to it.
		 */
		private AllPresets presets;
		private JButton addPreset, deletePreset;
		private final PresetWindowEditor editor;

		public PresetEd(final PresetWindowEditor editor) {
			this.editor = editor;
			setLayout(null);

			presets = new AllPresets(editor, this);
			add(presets);

			Dimension size = new Dimension(24, 24);
			Thumbnail ico = new Thumbnail(NCaseUI.getIcon("window.gif"));
			ico.setPreferredSize(size);
			addPreset = new JButton("Add", ico); 
			addPreset.setFont(new Font("Ariel", Font.PLAIN, 10));
			addPreset.setHorizontalTextPosition(SwingConstants.CENTER);
			addPreset.setVerticalTextPosition(SwingConstants.BOTTOM);
			Thumbnail roll = new Thumbnail(NCaseUI.getIcon("windowro.gif"));
			roll.setPreferredSize(size);
			addPreset.setRolloverIcon(roll);
			addPreset.setFocusPainted(false);
			addPreset.setMargin(new Insets(4,1,1,1));
			addPreset.addActionListener(this);
			addPreset.setActionCommand("ADD");
			add(addPreset);
			ico = new Thumbnail(NCaseUI.getIcon("trash.gif"));
			ico.setPreferredSize(size);
			deletePreset = new JButton("Delete", ico); 
			deletePreset.setFont(new Font("Ariel", Font.PLAIN, 10));
			deletePreset.setHorizontalTextPosition(SwingConstants.CENTER);
			deletePreset.setVerticalTextPosition(SwingConstants.BOTTOM);
			roll = new Thumbnail(NCaseUI.getIcon("trashro.gif"));
			roll.setPreferredSize(size);
			deletePreset.setRolloverIcon(roll);
			deletePreset.setFocusPainted(false);
			deletePreset.setMargin(new Insets(4,1,1,1));
			deletePreset.addActionListener(this);
			deletePreset.setActionCommand("DEL");
			// Delete starts disabled until the list reports a selection.
			deletePreset.setEnabled(false);
			add(deletePreset);
		}

		public void actionPerformed(ActionEvent evt) {
			String cmd = evt.getActionCommand();

			// Every selection notification enables Delete, including -1 from a press outside any
			// row. The DEL branch therefore checks the index before removing anything.
			if (cmd.startsWith("Selection=")) {
				deletePreset.setEnabled(true);
			} else if (cmd.equals("ADD")) {
				presets.createNew();
			} else if (cmd.equals("DEL")) {
				int presetNum = presets.getSelection();
				if (presetNum >= 0) {
					presets.deletePreset(presetNum);
					deletePreset.setEnabled(false);
				}
			}
		}

		/**
		 * A fresh list built from the stored presets replaces the edited one. It is positioned on
		 * the next doLayout call.
		 */
		public void reset() {
			remove(presets);
			presets = new AllPresets(editor, this);
			add(presets);
		}

		public void updateUserProps() {
			presets.updateUserProps();
		}

		public void doLayout() {
			Dimension d = getSize();
			// A 48px button row runs across the top, and the scroll pane takes the rest from y 54.
			presets.setBounds(2, 54, d.width-4, d.height-58);
			addPreset.setBounds(2, 2, 60, 48);
			deletePreset.setBounds(66, 2, 60, 48);
		}
    }

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
    private static class AllPresets extends JScrollPane {

		private final PresetWindowEditor editor;
		public AllPresets(PresetWindowEditor editor, ActionListener al) {
			super(new PresetList(editor, al));
			this.editor = editor;
		}

		// Create a new, empty preset -- invoked by parent
		public void createNew() {
 			((PresetList)getViewport().getView()).createNew();
			// The viewport is resized to the list's new preferred height so its scroll range
			// includes the added row. A 1px rectangle near the bottom edge is then scrolled into
			// view; with four rows the list is 232 high and the rectangle sits at y 230.
			getViewport().setViewSize(((JComponent)getViewport().getView()).getPreferredSize());
			Dimension d = ((PresetList)getViewport().getView()).getSize();
			Rectangle r = new Rectangle(0, d.height-2, d.width, 1);
			getViewport().scrollRectToVisible(r);
		}

		// Delete the slected preset -- invoked by parent
		public void deletePreset(int idx) {
			((PresetList)getViewport().getView()).deletePreset(idx);
			// The viewport is shrunk to the list's new preferred size after the removal.
			getViewport().setViewSize(((JComponent)getViewport().getView()).getPreferredSize());
		}

		public int getSelection() {
			return( ((PresetList)getViewport().getView()).getSelection() );
		}
		
		public void updateUserProps() {
			((PresetList)getViewport().getView()).updateUserProps();
		}
    }

	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	private static class PresetList extends JPanel implements MouseListener {
		private ActionListener listener;
		private final PresetWindowEditor editor;

		public PresetList(PresetWindowEditor editor, ActionListener al) {
			this.editor = editor;
			listener = al;
			setLayout(null);
			addMouseListener(this);
			// The "*" argument fetches the presets of all modalities, and one row is added per
			// preset, in the order returned.
			WindowPreset presets[] = NCaseUI.getAllPresetWindows("*");
			for (int i=0; i<presets.length; i++) {
				add(new PresetComponent(editor, presets[i]));
			}
			// Duplicate hot keys must be flagged before the first paint, so that rows whose key
			// would be dropped show a disabled hot-key box.
			determineHotKeyAssociation();
		}

		public void createNew() {
			// Existing rows are deselected first, so the new row, which is created selected, is
			// the only selection. Its name takes the current counter value, so its constructor
			// does not consume another number.
			deselectAll();
			WindowPreset invalidpreset = new WindowPreset();
			invalidpreset.name = "Preset" + editor.presetNum++;
			add(new PresetComponent(editor, invalidpreset, true));
		}

		public void deletePreset(int idx) {
			remove(idx);
			// Removing a row can leave a formerly duplicated key unique, so all rows are checked
			// again.
			determineHotKeyAssociation();
		}

		/**
		 * The width is the widest child and the height is the sum of the child heights. With three
		 * 232x58 rows this gives 232x174.
		 */
		public Dimension getPreferredSize() {
			Dimension d, r = new Dimension(0,0);
			for (int i=0; i<getComponentCount(); i++) {
				d = ( (JComponent)getComponent(i) ).getPreferredSize();
				if (d.width > r.width) r.width = d.width;
				r.height += d.height;
			}
			return(r);
		}

		/**
		 * Rows are stacked top to bottom at their preferred height, each stretched to the list's
		 * full width.
		 */
		public void doLayout() {
			Dimension c;
			Dimension r = getSize();
			int y = 0;
			for (int i=0; i<getComponentCount(); i++) {
				c = ( (JComponent)getComponent(i) ).getPreferredSize();
				( (JComponent)getComponent(i) ).setBounds(0, y, r.width, c.height);
				y += c.height;
			}
		}

		public void updateUserProps() {
			for (int i=0; i<getComponentCount(); i++) {
				// Each row's index in the list becomes its property index, and getPreset first
				// copies the latest edits into the preset. The value is the comma-joined name,
				// modality, min, max, units and scale name, with the hot key appended only when
				// one is set.
				PresetComponent c = (PresetComponent)getComponent(i);
				WindowPreset p = c.getPreset();
				if (p.hotKey == null)
					NCaseUI.addProperty("WLPreset[" + i + "].prefs", p.name +
										"," + p.modality +
										"," + p.min +
										"," + p.max +
										"," + p.units +
										"," + p.scalename);
				else
					NCaseUI.addProperty("WLPreset[" + i + "].prefs", p.name +
										"," + p.modality +
										"," + p.min +
										"," + p.max +
										"," + p.units +
										"," + p.scalename +
										"," + p.hotKey);
			}

			// Additional *old* presets? delete them from properties list
			for(int i=getComponentCount();
				NCaseUI.getString("WLPreset["+i+"].prefs") != null; i++) {
				NCaseUI.removeProperty("WLPreset["+i + "].prefs");
			}

			// Inform all users about the presets update
			NCaseUI.firePresetWindowUpdate();
		}

		/**
		 * Each row is first re-enabled and is then disabled if any later row uses the same key.
		 * With F2 on rows 0, 2 and 3, rows 0 and 2 are disabled and only row 3 keeps the key.
		 */
		public void determineHotKeyAssociation() {
			// First, check all for hotkey association
			for (int i=0; i< getComponentCount(); i++) {
				PresetComponent a = (PresetComponent)getComponent(i);
				a.setHotKeyEnabled(true);
				if (a.getHotKey() == null) continue;
				// Now of all other child components
				for (int k=i+1; k<getComponentCount(); k++) {
					PresetComponent b = (PresetComponent)getComponent(k);
					if (b.getHotKey() == null) continue;
					if (a.getHotKey().equals(b.getHotKey())) {
						a.setHotKeyEnabled(false);
						break;
					}
				}
			}
		}
		
		public void mousePressed(MouseEvent evt) {
			// getComponentAt returns the list itself when the point lies outside any row. In that
			// case no row is marked selected and -1 is reported.
			Component c = getComponentAt(evt.getX(), evt.getY());
			int selection = -1;
			for (int i=0; i<getComponentCount(); i++) {
				PresetComponent pc = (PresetComponent)getComponent(i);
				pc.setSelected((pc == c));
				if (pc == c) selection = i;
			}
			// Notify my parent
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Selection=" + selection));
		}
		public void mouseReleased(MouseEvent evt) {}
		public void mouseClicked(MouseEvent evt) {}
		public void mouseEntered(MouseEvent evt) {}
		public void mouseExited(MouseEvent evt) {}

		/**
		 * Returns the index of the first selected row, or -1 when no row is selected.
		 */
		public int getSelection() {
			for (int i=0; i<getComponentCount(); i++) {
				if ( ((PresetComponent)getComponent(i)).getSelected())
					return(i);
			}
			return(-1);
		}

		public void deselectAll() {
			for (int i=0; i<getComponentCount(); i++) {
				((PresetComponent)getComponent(i)).setSelected(false);
			}
		}
		
		public Rectangle getBounds(int index) {
			return( getComponent(index).getBounds() );
		}
	}

	// --------------------------------------------------------------------------
	private static class PresetComponent extends JComponent
		implements ColorBarEventListener, MouseListener, DocumentListener, ActionListener {
		private WindowPreset preset;
		private boolean selected, hotKeyEnabled;
		private ColorBar cb;
		private JComboBox modality;
		private JComboBox hotkey;
		private JTextField name = null;
		private JTextField centre = null;
		private JTextField width = null;
		/**
		 * The background colour of the selected row; unselected rows are painted white.
		 */
		private Color selectedBg = new Color(0xddddff);
		private final PresetWindowEditor editor;

		public PresetComponent(PresetWindowEditor editor, WindowPreset preset) {
			this(editor, preset, false);
		}

		public PresetComponent(PresetWindowEditor editor, WindowPreset preset, boolean selected) {
			this.editor = editor;
			this.preset = preset;
			hotKeyEnabled = true;
			this.selected = selected;
			setLayout(null);
			// A blank or null name is replaced by a generated "PresetN", which consumes a number
			// from the shared counter.
			if ((preset.name == null) || (preset.name.trim().length() < 1))
				this.name = new JTextField("Preset" + (editor.presetNum++));
			else
				this.name = new JTextField(preset.name);
			name.setBackground(Color.white);
			name.setBounds(64, 4, 102, 24);
			name.addMouseListener(this);
			// The editing fields are shown only on the selected row. Other rows show painted text
			// in their place.
			name.setVisible(selected);
			add(name);

			double hi = preset.max - preset.min;
			// Centre and width are derived from min and max and truncated to int. For example, min
			// -160 and max 240 give width 400 and centre 40.
			int val = (int)(preset.min + hi / 2.0d);
			this.centre = new JTextField(val + "");
			centre.setBackground(Color.white);
			centre.setBounds(182, 4, 38, 24);
			centre.addMouseListener(this);
			centre.setVisible(selected);
			centre.getDocument().addDocumentListener(this);
			add(centre);
			this.width = new JTextField(((int)hi) + "");
			width.setBackground(Color.white);
			width.setBounds(248, 4, 38, 24);
			width.addMouseListener(this);
			width.setVisible(selected);
			width.getDocument().addDocumentListener(this);
			add(width);

			cb = new ColorBar(5);
			cb.setShowLocalMenu(true);
			cb.addEventListener(this);
			cb.addMouseListener(this);
            // A negative scale number is resolved from the scale name, falling back to scale 0
            // when there is no name.
            if (preset.scalenum < 0) {          // invalid scale spec?
                if (preset.scalename == null) { // no name at all?
                    preset.scalenum = 0;        // use default scale
                } else {                        // translate scalename into scale num
                    preset.scalenum = ColorScaleFactory.getNumber(preset.scalename);
                }
            }

			cb.setBounds(4, 34, 202, 20);
			cb.setUnits(preset.units);
			// CT uses an absolute range of -2048 to 2048; every other modality uses 0 to 4096.
			if ("CT".equals(preset.modality)) {
				cb.setAbsMinMax(-2048.0, 2048.0);
			} else {
				cb.setAbsMinMax(0.0, 4096.0);
			}
 			// Presets with "%" units are loaded as a relative window from min and max. All others
 			// are loaded as an absolute centre and width computed as above.
 			if ("%".equals(preset.units)) {
 				cb.setIsAbsolute(false);
 				cb.setWindowLevel(preset.min, preset.max);
 			} else {
 				cb.setIsAbsolute(true);
 				double width = preset.max - preset.min;
 				cb.setAbsWindow((int)(preset.min + width / 2.0), (int)width);
 			}
            
			cb.setScale(preset.scalenum);
			add(cb);

			final String modalityList[] = new String[] { "CT", "NM", "MR", "PT", "US", "DX", "CR", "*"};
			modality = new JComboBox(modalityList);
			modality.setSelectedItem(preset.modality);
			modality.setBackground(Color.white);
			modality.setFont(new Font("Ariel", Font.BOLD, 18));
			modality.setBounds(4, 4, 58, 24);
			modality.addMouseListener(this);
			modality.addActionListener(this);
			add(modality);

			String hotkeyValue = preset.hotKey;
			// A missing hot key is shown as the "OFF" entry.
			if (hotkeyValue == null) hotkeyValue = "OFF";
			final String hotkeyList[] = new String[] { "F2", "F3", "F4", "F5", "F7", "F11", "F12", "OFF"};
			hotkey = new JComboBox(hotkeyList);
			hotkey.setSelectedItem(hotkeyValue);
			hotkey.setBackground(Color.white);
			hotkey.setFont(new Font("Ariel", Font.BOLD, 18));
			hotkey.setBounds(208, 32, 82, 24);
			hotkey.addMouseListener(this);
			hotkey.addActionListener(this);
			add(hotkey);
		}

		public void setHotKeyEnabled(boolean b) {
			hotKeyEnabled = b;
			// The selected row keeps its hot-key box enabled even when the key is duplicated, so a
			// conflicting key can still be changed.
			hotkey.setEnabled(selected ||  hotKeyEnabled);
		}

		public Dimension getPreferredSize() {
			return( new Dimension(232, 58) );
		}

		public void paint(Graphics g) {
			Dimension d = getSize();
			if (selected)
				g.setColor(selectedBg);
			else
				g.setColor(Color.white);
			g.fillRect(0, 0, d.width, d.height);
			g.setColor(Color.black);
			// The name and L/W values are drawn at the spots the text fields cover when the row is
			// selected. The child components are painted on top afterwards.
			g.drawString(preset.name, 64, 22);
			double hi = preset.max - preset.min;
			int val = (int)(preset.min + hi / 2.0d);
			g.drawString("L: " + val, 171, 22);
			g.drawString("W: " + ((int)hi), 232, 22);
			paintComponents(g);
		}

		// Repost these events to the parent
		public void mousePressed(MouseEvent evt) {
			// Coordinates are converted from the child that received the press into the list's
			// space, so the list's hit test finds this row.
			MouseEvent me = SwingUtilities.convertMouseEvent((JComponent)evt.getSource(), evt, getParent());
			((MouseListener)getParent()).mousePressed(me);
		}
		public void mouseReleased(MouseEvent evt)   {}
		public void mouseClicked(MouseEvent evt)    {}
		public void mouseEntered(MouseEvent evt)    {}
		public void mouseExited(MouseEvent evt)     {}

		public void actionPerformed(ActionEvent evt) {
			// Changing either combo box selects this row first. If the parent is not a list, the
			// change is ignored.
			if (!selected) {
				try {
					((PresetList)getParent()).deselectAll();
				} catch (Exception ex) { return; }
				setSelected(true);
			}
			if (evt.getSource() == hotkey) {
				String s = (String)hotkey.getSelectedItem();
				// "OFF" is stored as null. After any key change, duplicates are re-checked across
				// all rows.
				if ((s == null) || ("OFF".equals(s)))
					preset.hotKey = null;
				else
					preset.hotKey = s;
				// Check for hot key association
				try { 
					((PresetList)getParent()).determineHotKeyAssociation();
				} catch (Exception ex) { return; }
			} else {
				String s = (String)modality.getSelectedItem();
				// A modality change resets the colour bar's range and sets the units: CT gets
				// "HU", NM and PT get "CTS", and the others get an empty string.
				if ("CT".equals(s))
					{ cb.setAbsMinMax(-2048.0, 2048.0); preset.units = "HU"; }
				else if ("NM".equals(s) || "PT".equals(s))
					{ cb.setAbsMinMax(0.0, 4096.0); preset.units = "CTS"; }
				else
					{ cb.setAbsMinMax(0.0, 4096.0); preset.units = ""; }
				preset.modality = s;
				cb.setUnits(preset.units);
				// Passing null runs the selection step; reading eventSource then throws, and the
				// catch leaves min, max and the text fields as they were.
				colorBarChange(null);
			}
		}

		private void windowUpdate(DocumentEvent evt) {
			try {
				// Called on every keystroke in the centre or width field. Text that does not
				// parse, such as an empty field mid-edit, is swallowed, and the preset keeps its
				// last values.
				int centreInt = Integer.parseInt(centre.getText());
				int widthInt = Integer.parseInt(width.getText());
				// Integer halving puts any odd pixel above the centre: centre 40 and width 401
				// give min -160 and max 241.
				preset.min = centreInt - (widthInt / 2);
				preset.max = preset.min + widthInt;
				cb.addEventListener(null);
				if (cb.isAbsolute())
					cb.setAbsWindow(centreInt, widthInt);
				else
					cb.setWindowLevel(preset.min, preset.max);
				cb.addEventListener(this);
			} catch (Exception ex) {}
		}
		public void changedUpdate(DocumentEvent evt) {
			windowUpdate(evt);
		}
		public void insertUpdate(DocumentEvent evt) {
			windowUpdate(evt);
		}
		public void removeUpdate(DocumentEvent evt) {
			windowUpdate(evt);
		}

		public void setSelected(boolean b) {
			if (selected != b) {
				selected = b;
				// The typed name is copied into the preset on every selection change, so the
				// painted name matches what was entered.
				preset.name = name.getText();
				name.setVisible(b);
				width.setVisible(b);
				centre.setVisible(b);
				hotkey.setEnabled(b || hotKeyEnabled);
				repaint();
			}
		}
		public boolean getSelected() { return(selected); }

		public String getHotKey() { return( preset.hotKey ); }
		
		public WindowPreset getPreset() {
			// Refreshes the preset from the row's widgets before it is returned. Relative windows
			// are saved with "%" units, and a disabled duplicate hot key is dropped.
			preset.name = name.getText();
			preset.scalenum = cb.getScaleNum();
			preset.scalename = ColorScaleFactory.getName(preset.scalenum);
			if (!cb.isAbsolute())
				preset.units = "%";
			else
				preset.units = cb.getUnits();
			if (!hotKeyEnabled) preset.hotKey = null;
			return( preset );
		}

        public void colorBarChange(ColorBarEvent evt) {
            if (!selected) {
                try {
                    ((PresetList)getParent()).deselectAll();
                } catch (Exception ex) { return; }
                setSelected(true);
            }
			try {
				ColorBar cb = (ColorBar)evt.eventSource;
                if (cb.isAbsolute()) {
                    // Min and max are read back from the colour bar in its current mode and
                    // truncated to int.
                    preset.min = (int)cb.getAbsBackground();
                    preset.max = (int)cb.getAbsSaturation();
                } else {
                    preset.min = (int)cb.getWindowBackground();
                    preset.max = (int)cb.getWindowSaturation();
                }
				double hi = preset.max - preset.min;
				int val = (int)(preset.min + hi / 2.0d);
				// The document listeners are detached while the text is rewritten, so setting the
				// fields does not call windowUpdate and push the same values back into the colour
				// bar.
				width.getDocument().removeDocumentListener(this);
				centre.getDocument().removeDocumentListener(this);
				centre.setText(val + "");
				width.setText(((int)hi) + "");
				centre.getDocument().addDocumentListener(this);
				width.getDocument().addDocumentListener(this);
			} catch (Exception ex) {}
        }		
	} // end PresetComponent
}
