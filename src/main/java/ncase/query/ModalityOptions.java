package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import ncase.swing.HeadedPanel;
import ncase.swing.MatrixUI;
import ncase.swing.MenuLauncher;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.TvContainer;
import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.swing.colour.ColorScaleFactory;
import ncase.swing.colour.PresetWindowMenu;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.ImageFile;
import ncase.util.JPegDataFile;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

/**
 * ModalityOptions.java
 *
 * Layout for modality and image type specific annotation, colour scale,
 * window and layout defaults.
 *
 */
public class ModalityOptions extends HeadedPanel implements ActionListener {

	//--------
	// Colours
	//--------

	private static final Color paneBg = new Color(0xE8E8E8);

	//-------
	// Layout
	//-------

	private String[] comments = new String[] {
		"Select annotation, default colour scales, windows and layouts",
		"for any DICOM modality and image type." };
	private ModalityTabPane mtp;

	/**
	 * Constructs a modality options panel with head panel and modality
	 * specific options panels.
	 *
	 */
	public ModalityOptions() {
		// .head(comment) with icon
		setHeading(NCaseUI.getIcon("ScreenFormat.gif"), comments);
		// .tabs with one of the following, at least one
		mtp = new ModalityTabPane(this);
		mtp.setBounds(8, 50, 468, 442);
		add(mtp);

	} /* constructor */

	public void actionPerformed(ActionEvent e) {
		e.getActionCommand();
	} /* actionPerformed() */

	/**
	 * Save any modality/image type specific defaults to application
	 * properties.
	 *
	 */
	public void flush() {
		mtp.flush();

	} /* flush() */

	/**
	 * Tabbed pane with one tab per commonly seen modality, plus one to
	 * hold options that should be applied regardless of modality.
	 *
	 */
	private static class ModalityTabPane extends JTabbedPane {

		private final ModalityOptions owner;

		public ModalityTabPane(ModalityOptions mo) {
			owner = mo;
			this.addModality("Computed Radiology","CR");
			this.addModality("CT","CT");
			this.addModality("Digital XRay","DX");
			this.addModality("Mammography","MG");
			this.addModality("MR","MR");
			this.addModality("Nuclear Medicine","NM");
			this.addModality("Pet","PT");
			this.addModality("Fluoroscopy","RF");
			this.addModality("RT Image","RTIMAGE");
			this.addModality("Ultrasound","US");
			this.addModality("Angiography","XA");

			// Regardless of modality some things Need tweeking
			this.addTab(NCaseUI.getTranslation("Multi-Modality"),
						new MultiModalityPane(mo));

			// Index 10 is the Multi-Modality tab, added after the eleven modality tabs; adding or
			// removing a modality shifts it and this index must follow.
			this.setBackgroundAt(10,paneBg);
		}

		private void addModality(String name,String code){
			this.addTab(code,
						new ModalityDataTabPane(owner,code));
		}

		public void flush(){

			for(int i=0;i<this.getTabCount();i++){
				Component tab = this.getComponentAt(i);
				if( tab instanceof ModalityDataTabPane ){
					((ModalityDataTabPane)tab).flush();
				} else if( tab instanceof MultiModalityPane ){
					((MultiModalityPane)tab).flush();
				}
			}

		} /* flush() */

	} /* nested class ModalityTabPane */

	/**
	 * Tabbed pane with a tab for every potentially supported data type
	 * for the parent's type of modality.
	 *
	 */
	private static class ModalityDataTabPane extends JTabbedPane {

		// For those modalities that support multiple data types
		// we shall provide a tabbed pane so the user can chose
		// the options This only applies for modalities with a
		// reasonably stable "multi-mode" interpretation

		// NM, PT, MR, CT, US and RT are treated as having multimode
		// data, all other modalities are assumed to have only one
		// 'type' so have a single tab

		private int[] NM, CT, MR, US, RT, ANY;
		private String[] NMN, CTN, MRN, USN, RTN, ANYN;

		private final ModalityOptions owner;

		public ModalityDataTabPane(ModalityOptions mo, String mod) {
			owner = mo;

			// Image type codes, as stored in ImageFile.subtype

			NM = new int[] { 0, 1, 3, 4, 5, 9, 11 };
			CT = new int[] { 0, 3, 5 };
			MR = new int[] { 0, 1, 3, 5 };
			US = new int[] { 0, 1, 3 };
			RT = new int[] { 0 };
			ANY = new int[] { 0 };
			NMN = new String[] { "Static",
								 "Dynamic",
								 "Gated",
								 "Planar",
								 "Axial",
								 "Gated Axial",
								 "Wholebody" };
			CTN = new String[] { "Scout", "Gated", "Axial" };
			MRN = new String[] { "Scout", "Dynamic", "Gated", "Axial" };
			USN = new String[] { "Spot Views", "Dynamic", "Gated/Doppler" };
			RTN = new String[] { "Portal Images" };
			ANYN = new String[] { "Planar" };

			int[] supported = this.getSupportedTypes(mod);
			String[] suppName = this.getSupportedTypeNames(mod);

			// Type codes and names are parallel arrays; each must keep the same length and order.
			for(int i=0;i<supported.length;i++){
				this.addTab(NCaseUI.getTranslation(suppName[i]),
						new ModalityDataPane(mo,mod,supported[i]));
			} /* for each type we support */

			// "Other" always comes last so we can make it all encompassing.
			// otherwise if we say Planar = DX , Frames = CT and we look at
			// an NM set of frames we would be in trouble.
			if(!mod.startsWith("RT"))
				this.addTab(NCaseUI.getTranslation("Other"),
							new ModalityDataPane(mo,mod,-1));

			// Set colour for all tabs
			for(int i=0;i<this.getTabCount();i++)
				setBackgroundAt(i,paneBg);

		} /* constructor */

		public int[] getSupportedTypes(String mod){
			if("NM".equals(mod) || "PT".equals(mod))
				return NM;
			else if( "MR".equals(mod) )
				return MR;
			else if( "CT".equals(mod) )
				return CT;
			else if( "US".equals(mod) )
				return US;
			else if( "RTIMAGE".equals(mod) )
				return RT;
			else
				return ANY;
		} /* getSupportedTypes() */
		public String[] getSupportedTypeNames(String mod){
			if("NM".equals(mod) || "PT".equals(mod))
				return NMN;
			else if( "MR".equals(mod) )
				return MRN;
			else if( "CT".equals(mod) )
				return CTN;
			else if( "US".equals(mod) )
				return USN;
			else if( "RTIMAGE".equals(mod) )
				return RTN;
			else
				return ANYN;
		} /* getSupportedTypeNames() */

		public void flush(){

			// Flush all child tab panes
			for(int i=0;i<this.getTabCount();i++){
				Component tabPane = this.getComponentAt(i);
				if( tabPane instanceof ModalityDataPane )
					((ModalityDataPane)tabPane).flush();
			} /* for each tab pane we have */

		} /* flush() */

	} /* nested class ModalityDataTabPane */

	/**
	 * One modality specific data type tab with sub panes for instance
	 * table, example dataset, and related options.
	 *
	 */
	private static class ModalityDataPane extends JPanel implements DataFileListener {

		private String modality;
		private int dataType;

		// Components that display sample data and accompanying
		// table of annotation labels (by default Tv overlays + 4 corner
		// titles) and their locations with values and visibility state.
		private JComponent tv; // a Tv really
		private LabelTable table;
		private JScrollPane scrollableTable;

		// Right hand side components
		private GenericList optionsList;

		// Current example data set
		private Vector egSeries;
		private boolean dataIsCalculated;

		private final ModalityOptions owner;

		public ModalityDataPane(ModalityOptions mo, String mod, int type){
			owner = mo;
			modality = mod;
			dataType = type;

			this.setBackground(paneBg);
			this.setLayout(null);

			// Make the example or blank the example within space available
			try{
				tv = new TvContainer(true); // with overlays
            	this.add(tv);
            } catch(Exception ex) {
				// No display available on this platform
				NCaseUI.trace("ModalityOptions",
							  "no Display available:"+ex,
							  3);
            }

			// The actual table
			ProtocolUI ui = new ProtocolUI(mod,type);
			table = new LabelTable(mo,ui);
			scrollableTable = new JScrollPane(table);
			add(scrollableTable);

			// Options list needs a Tv to work with
			if(tv!=null){
				optionsList = new GenericList(mo,ui,
											  (TvContainer)tv,
											  modality,type);
				this.add(optionsList);
			}

		} /* constructor */

		/**
		 * Tv paint is expensive, do it only on demand.
		 *
		 */
		public void paint(Graphics g){
			// The example series is built once, on the first paint while showing; the flag is set
			// before the Tv is fed so repaints never rebuild it.
			if( !dataIsCalculated && isShowing() ){
				egSeries = makeExampleSeries(this.modality,this.dataType);
				dataIsCalculated = true;

				// A JPEG example loads on its own; if not yet loaded here, dataUpdate pushes it to
				// the Tv when loading reaches 100 percent.
				if( tv != null
					&& ((DataFile)egSeries.elementAt(0)).isLoaded() )
					((TvContainer)tv).setDataSet(egSeries,true);
			}

			super.paint(g);
		} /* paint() */

		public void doLayout(){
			// We have  256x256 to piddle about the example data
			if(tv!=null)
				tv.setBounds(8,8,256,256);

			// And  450x105, which is actually a scroll pane
			scrollableTable.setBounds(8,272,450,105);

			// optionsList is only created when a Tv exists, so it is laid out only when present.
			if(optionsList!=null)
				optionsList.setBounds(272,8,180,256);

		} /* doLayout() */

		private Vector makeExampleSeries(String modality, int type) {

			ImageFile df;
			boolean isJPeg = false;
			// On a JVM at 1.4 or above the example is a JPEG from the icon cache, otherwise a
			// blank 64x64 DICOM image with no pixels to load.
			if( NCaseUI.jvmIsAtLeast(1.4) ){
				df = new JPegDataFile(NCaseUI.getIconCache()+
									  "/modality/eg/"+modality+".jpg");
				// Colours are kept only for US image type 3; every other example is shown as grey,
				// matching the RGB-to-grey default in GenericList.
				if( !"US".equals(modality) || type != 3 )
					df.setPreserveColors(false);
				isJPeg = true;
			}else{
				df = new DicomFile(64,64);
			}
			// The subtype and "image type" entry tie the example to this tab so type-specific
			// annotation applies to it.
			df.subtype = type;
			df.put("image type", ""+type);
            Calendar cal = Calendar.getInstance();
            df.put("[0x0008][0x0020]",
                   NCaseUI.getNormalizedDate(cal.getTime()));
            df.put("[0x0008][0x0032]",
                   NCaseUI.getNormalizedTime(cal.getTime()));
            df.put("[0x0008][0x0060]", modality);

			// Push the info on screen in with sufficient tags to force
			// implicit descriptive information to get swept in.

			// Patient Information
			df.put("[0x0010][0x0010]", NCaseUI.getTranslation("Patient Name"));
			df.put("[0x0020][0x0010]", NCaseUI.getTranslation("Study ID"));

			// Study and series information
            df.put("[0x0008][0x0050]", NCaseUI.getTranslation("Accession Number"));
            df.put("[0x0008][0x0080]", NCaseUI.getTranslation("The Hospital Dept"));
            df.put("[0x0008][0x1010]", NCaseUI.getTranslation("Station"));
            df.put("[0x0010][0x0020]", NCaseUI.getTranslation("Patient ID"));

            df.put("[0x0008][0x1030]", NCaseUI.getTranslation("Study Description"));

            df.put("[0x0018][0x0015]", NCaseUI.getTranslation("Bodypart"));
            df.put("[0x0020][0x0013]", "1");

			// Common acquisition information
            df.put("[0x0018][0x1061]", NCaseUI.getTranslation("Trigger"));
            df.put("[0x0018][0x1062]", "500");
            df.put("[0x0018][0x1083]", "300");
            df.put("[0x0018][0x1084]", "0");

			// Specific Type 2 attributes
            df.put("[0x0008][0x103e]", NCaseUI.getTranslation("Series Description"));
            df.put("[0x0018][0x0087]", "1.0");
            df.put("[0x0020][0x0012]", "1");
            df.put("[0x0020][0x0011]", "1");
			df.put("[0x0020][0x4000]", NCaseUI.getTranslation("Image Comments"));
			df.put("[0x0018][0x0091]", "20");
			df.put("[0x0018][0x0081]", "5");
			df.put("[0x0018][0x0080]", "5");
			df.put("[0x0018][0x1250]", NCaseUI.getTranslation("Coil Name"));
			df.put("[0x0018][0x0088]", "0.0");
			df.put("[0x0018][0x0050]", "4.5");
            df.put("[0x0020][0x1041]", "-100.0");
			df.put("[0x0018][0x5101]", NCaseUI.getTranslation("View Position"));

			// Stuff that classifies what type of image DICOM thinks it
			// is and the (imager) software/model/manufactuer.
            df.put("[0x0008][0x0070]", NCaseUI.getTranslation("Manufacturer"));
            df.put("[0x0018][0x1402]", NCaseUI.getTranslation("PORTRAIT"));
            df.put("[0x0018][0x1403]", "10x8");

			df.put("[0x0018][0x6000]", "0.95");
			df.put("[0x0018][0x1260]", NCaseUI.getTranslation("Plate Type"));
			df.put("[0x0018][0x1261]", NCaseUI.getTranslation("Phosphor Type"));

			// Clinical information specific to a modality type
			if("CT".equals(modality)){
				// CT example values: intercept -1024, window centre 512, width 512*6 = 3072.
				df.put("[0x0028][0x1052]",""+(-1024));
				df.put("[0x0028][0x1053]","12");
				df.put("[0x0028][0x1050]",""+(512));
				df.put("[0x0028][0x1051]",""+(512*6));
			} else if( "MR".equals(modality) ){
				df.put("[0x0028][0x1052]","0");
				df.put("[0x0028][0x1053]","4");
				df.put("[0x0028][0x1050]","512");
				df.put("[0x0028][0x1051]","1024");
			} else if( "CR".equals(modality)
					   || "DX".equals(modality)
					   || "MG".equals(modality) ){
				df.put("[0x0028][0x1052]","0");
				df.put("[0x0028][0x1053]","16");
				df.put("[0x0028][0x1050]","2048");
				df.put("[0x0028][0x1051]","4096");
			} else {
				// Modalities not listed above get only a window centre 128 and width 256, with no
				// rescale entries.
				df.put("[0x0028][0x1050]","128");
				df.put("[0x0028][0x1051]","256");
			}

			// load is given this pane as listener so dataUpdate is called as the JPEG loads.
			if( isJPeg )
				// Now get the pixels
				((JPegDataFile)df).load(this);

			// package it up and return the 'series'
			Vector v = new Vector();
			v.addElement(df);
			return v;
		}

		public void dataUpdate(final DataFileEvent de){
			// Only event id 0 at 100 percent pushes the series; partial progress events are
			// ignored.
			if( de.eventId == 0
				&& de.percentThru == 100
				&& tv != null
				) {
				// can push it into a Tv now it is loaded
				((TvContainer)tv).setDataSet(egSeries,true);
			}
		}

		public void flush(){
			// Flush any custom label/position tables back to
			// application specific preferences
			table.flush();

			// Flush any image type specific options back to
			// application specific preferences
			if(this.optionsList!=null)
				this.optionsList.flush();

		} /* flush() */

	} /* nested class ModalityDataPane */

	/**
	 * Layout for modality independant options.
	 *
	 */
	private static class MultiModalityPane extends JPanel implements ActionListener {

		private JCheckBox overridePixelSizes;
		private JTextField modalities;

		private JCheckBox useScale;
		private ScaleMenuOption scale;

		private final ModalityOptions owner;

		public MultiModalityPane(ModalityOptions mo) {
			owner = mo;

			// All components have this background.
			setBackground(paneBg);
			setFont(new Font("dialog",Font.PLAIN,14));
			setLayout(null);

			// Optionally adopt pixel dimensions from the first matching
			// modality in the list for all fused data sets.
			this.overridePixelSizes = new JCheckBox(NCaseUI.getTranslation("Use Pixel Dimensions from"));
			overridePixelSizes.setBackground(paneBg);
			overridePixelSizes.setBounds(8,154,170,20);
			overridePixelSizes.addActionListener(this);
			add(overridePixelSizes);
			String which = NCaseUI.getString("Triangulation.pixelSizeFrom");
			if( which != null && which.length()>0 ){
				overridePixelSizes.setSelected(true);
			} else {
				// With nothing stored the field is filled with "CT,MR,PT" but the box stays
				// unticked.
				which = "CT,MR,PT";
			}
			modalities = new JTextField(which);
			modalities.setEnabled(overridePixelSizes.isSelected());
			modalities.setBounds(186,154,120,20);
			add(modalities);

			// if we have overlayed data (a secondary in fused display)
			// we can give it an initial colour scale.
			this.useScale = new JCheckBox(NCaseUI.getTranslation("Scale for Overlayed data"));
			useScale.setBackground(paneBg);
			useScale.setBounds(8,245,170,20);
			add(useScale);

			// The overlay scale menu has no colour bar, so its value is just the chosen index.
			scale = new ScaleMenuOption(mo,null,"*");
			which = NCaseUI.getString("Triangulation.overlayScale");
			// Scale 5 is the default; an unparsable stored value leaves 5 and the box unticked.
			int scaleNum = 5;
			if( which != null && which.length() > 0 ){
				// Got an explicit scale for this
				try{
					scaleNum = Integer.parseInt(which);
					useScale.setSelected(true);
				}catch(Exception ex){
					// Ignore bad string ...
				}
			}
			scale.setScale(scaleNum);
			scale.setBorder(BorderFactory.createLoweredBevelBorder());
			scale.setBounds(186,245,140,20);
			add(scale);

        } /* constructor */

		public void flush(){

			// get the modality
			String which = modalities.getText();
			// An empty or blank list removes the property even with the box ticked.
			if( overridePixelSizes.isSelected()
				&& which != null && which.trim().length() > 0 )
				NCaseUI.addProperty("Triangulation.pixelSizeFrom",which);
			else
				NCaseUI.removeProperty("Triangulation.pixelSizeFrom");

			// Also colour scale for overlayed data
			if( useScale.isSelected() )
				NCaseUI.addProperty("Triangulation.overlayScale",scale.getValue());
			else
				NCaseUI.removeProperty("Triangulation.overlayScale");
        } /* flush() */

        public void actionPerformed(ActionEvent ae){
			// OK, we set the state to be allowed to edit the field
			// below or not.
			modalities.setEnabled(overridePixelSizes.isSelected());
		} /* actionPerformed() */


		public void paint(Graphics g){
			super.paint(g);
			int line = 14;
			g.setColor(Color.black);
			g.setFont(this.getFont());
			g.drawString("If data is pre-registered but pixel sizes and slice thicknesses differ",
							8,line+=10);
			g.drawString("between the data sets and this is not intentional use this option",
							8,line+=20);
			g.drawString("to override sizes and adopt pixel dimensions from one selected modality",
							8,line+=20);
			g.drawString("for all other image sets being fused. Tick the box and choose the order",
							8,line+=20);
			g.drawString("in which modalities should be checked for; the first modality found",
							8,line+=20);
			g.drawString("will determine the adopted pixel dimensions. If not ticked or the list",
							8,line+=20);
			g.drawString("is empty then each data set is scaled according to its own pixel sizes.",
							8,line+=20);

			g.drawString("When selecting a fused display this option determines the default colour",
							8,line+=66);
			g.drawString("scale initially adopted for the overlayed data.",
							8,line+=20);

        } /* paint() */

	} /* nested class MultiModalityPane */

	/**
	 * Annotation label/location table.
	 *
	 */
	private static class LabelTable extends JTable
	{

		private OnOffEditor onOffEditor;
		private OnOffEditor onOffRenderer;

		private LocationEditor locationEditor;
		private LocationEditor locationRenderer;

		private FormatEditor formatEditor;
		private FormatEditor formatRenderer;

		private final ModalityOptions owner;

		public LabelTable(ModalityOptions mo, ProtocolUI ui) {
			owner = mo;

			this.onOffEditor = new OnOffEditor(mo,true);
			this.onOffRenderer = new OnOffEditor(mo,true);
			this.locationEditor = new LocationEditor(mo,6);
			this.locationRenderer = new LocationEditor(mo,6);

			this.formatEditor = new FormatEditor(mo,"%s");
			this.formatRenderer = new FormatEditor(mo,"%s");

			this.setModel(mo.new LabelTableModel(ui));
			this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			this.setCellSelectionEnabled(true);
			this.setRowSelectionAllowed(false);
			this.setColumnSelectionAllowed(false);

			this.setBackground(Color.white);

			// Set up non-text editters for the
			// format, on/off and location columns.
			this.setRowHeight(20);
			this.getColumnModel().getColumn(0).setPreferredWidth(24);
			this.getColumnModel().getColumn(2).setCellEditor(formatEditor);
			this.getColumnModel().getColumn(2).setCellRenderer(formatRenderer);
			this.getColumnModel().getColumn(3).setPreferredWidth(20);
			this.getColumnModel().getColumn(3).setCellEditor(onOffEditor);
			this.getColumnModel().getColumn(3).setCellRenderer(onOffRenderer);

			this.getColumnModel().getColumn(4).setPreferredWidth(32);
			this.getColumnModel().getColumn(4).setCellEditor(locationEditor);
			this.getColumnModel().getColumn(4).setCellRenderer(locationRenderer);

        } /* constructor */

		public TableCellEditor getCellEditor(int row, int col) {
			// Need to make cell editor context sensitive
			return this.getColumnModel().getColumn(col).getCellEditor();
		}

		public void flush(){
			// Flush the table back to application preferences
			((LabelTableModel)this.getModel()).flush();
		} /* flush() */

	} /* nested class LabelTable */

	/**
	 * A simple text cell editor for table cells holding
	 * formatting information.
	 *
	 */
	private static class FormatEditor extends JTextField
		implements TableCellEditor,TableCellRenderer {

		private Vector listeners;

		private final ModalityOptions owner;

		public FormatEditor(ModalityOptions mo, String s) {
			super(s);
			this.owner = mo;

			this.listeners = new Vector();
			setBackground(Color.white);
			setBorder(null);
		}

        // Implementation of the CellEditor interface
		public void addCellEditorListener(CellEditorListener listener) {
			if (!listeners.contains(listener))
				listeners.addElement(listener);
        }

        public void removeCellEditorListener(CellEditorListener listener) {
			listeners.removeElement(listener);
        }

        public void cancelCellEditing() {
			this.fireEditingStopped();
        }

        public boolean stopCellEditing() {
			this.fireEditingStopped();
			return true;
        }

        public Object getCellEditorValue() {
			return this.getText();
        };

		// Provide implementation of the CellEditor interface
		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row,
													 int col)
        {
			this.setText(value.toString());
			return this;

        }

		// Implementation of the TableCellRenderer interface
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int col)
        {
			this.setText(value.toString());
			return this;

        }

        // Implementation of the CellEditor interface
		public boolean isCellEditable(EventObject evt){
			return true;
        }

        public boolean shouldSelectCell(EventObject evt) {
			// Only select the cell for the format column.
			try {
				// Only a mouse event in column 2 selects the cell; any other event fails the cast
				// and gives false.
				int col = ((JTable)evt.getSource()).columnAtPoint(((MouseEvent)evt).getPoint());
				if( col == 2 )
					return true;
				else
					return false;
			} catch (Exception ex) {
				return false;
			}
        }

		private void fireEditingStopped() {
			for( int i=0; i<listeners.size(); i++) {
				CellEditorListener cel = (CellEditorListener)listeners.elementAt(i);
				cel.editingStopped(new ChangeEvent(this));
			}
		}

	} /* nested class FormatEditor */

	/**
	 * A cell renderer and editor for choosing an annotation location
	 * on screen.
	 *
	 */
	private static class LocationEditor extends JButton
		implements TableCellEditor, TableCellRenderer, ActionListener {

		private int location;
        private Vector listeners;

		private final ModalityOptions owner;

		public LocationEditor(ModalityOptions mo, int loc) {
			super(NCaseUI.getAnchorName(loc));
			this.owner = mo;

			this.listeners = new Vector();
			setBackground(Color.white);
			setRolloverEnabled(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setFocusPainted(false);
			setBorderPainted(false);
			setMargin(new Insets(0,0,0,0));
			this.addActionListener(this);
			this.setLocation(loc);
        }

		public void actionPerformed(ActionEvent evt) {
			// Cycle on to the next anchor location on each button
			// press, then notify listeners.
			switch( this.location ){

			// Locations cycle 1 to 7 in order, 8 returns to 1, and 7 or any other value goes to 8.
			case 1:
				this.location = 2;
				break;
			case 2:
				this.location = 3;
				break;
			case 3:
				this.location = 4;
				break;
			case 4:
				this.location = 5;
				break;
			case 5:
				this.location = 6;
				break;
			case 6:
				this.location = 7;
				break;
			case 8:
				this.location = 1;
				break;
			default:
				this.location = 8;
			} // switch( location )

			this.setLocation(this.location);
			// Every press ends editing so the table stores the new location at once.
			this.fireEditingStopped();
        } /* actionPerformed() */

        // Implementation of the CellEditor interface
		public void addCellEditorListener(CellEditorListener listener) {
			if (!listeners.contains(listener))
				listeners.addElement(listener);
        } /* addCellEditorListener() */

        public void removeCellEditorListener(CellEditorListener listener) {
			listeners.removeElement(listener);
        } /* removeCellEditorListener() */

        public void cancelCellEditing() {
			this.fireEditingStopped();
        } /* cancelCellEditing() */

        public boolean stopCellEditing() {
			this.fireEditingStopped();
			return true;
        } /* stopCellEditing() */

        public Object getCellEditorValue() {
			return this.getText();
        } /* getCellEditorValue() */

		// Provide implementation of the CellEditor interface
		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row,
													 int col)
        {

			// Update the location from the cell value
			this.setLocation(value.toString());

			return this;
        } /* getTableCellEditorComponent() */

		// Implementation of the TableCellRenderer interface
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int col)
		{
			this.setLocation(value.toString());

			return this;
        } /* getTableCellRendererComponent() */

		/**
		 * Updates the state and displayed text to reflect the
		 * location for the locationName supplied.
		 *
		 * @param locationName the label location
		 */
		private void setLocation(String locationName) {
			setLocation(NCaseUI.toAnchor(locationName));

        } /* setLocation() */

		private void setLocation(int locationId) {

			this.location = locationId;
			this.setText(NCaseUI.getAnchorName(new Integer(locationId)));
        } /* setLocation() */

		public boolean isCellEditable(EventObject evt){
			return true;
        } /* isCellEditable() */

        public boolean shouldSelectCell(EventObject evt) {
			try {
				// Selection is only taken for a mouse press in the Location column, 4.
				int col = ((JTable)evt.getSource()).columnAtPoint(((MouseEvent)evt).getPoint());
				if( col == 4 )
					return true;
				else
					return false;
			} catch (Exception ex) {
				return false;
			}
        }

		private void fireEditingCanceled() {
			for( int i=0; i<listeners.size(); i++) {
				CellEditorListener cel = (CellEditorListener)listeners.elementAt(i);
				cel.editingCanceled(new ChangeEvent(this));
			}
		}

		private void fireEditingStopped() {
			for( int i=0; i<listeners.size(); i++) {
				CellEditorListener cel = (CellEditorListener)listeners.elementAt(i);
				cel.editingStopped(new ChangeEvent(this));
			}
		}

	} /* nested class LocationEditor */

	/**
	 * A cell renderer and editor intended to mimic the behaviour of
	 * an on-off toggle switch.
	 *
	 */
	private static class OnOffEditor extends JButton
		implements TableCellEditor, TableCellRenderer, ActionListener {

		private Icon onIcon;
        private Icon offIcon;
		private boolean pressed;
        private Vector listeners;

		private final ModalityOptions owner;

		public OnOffEditor(ModalityOptions mo, boolean isPressed) {
			super("On",NCaseUI.getIcon("OnOffOn.gif"));
			this.owner = mo;

			this.listeners = new Vector();
			this.offIcon = NCaseUI.getIcon("OnOffOff.gif");
			this.onIcon = NCaseUI.getIcon("OnOffOn.gif");

			setBackground(Color.white);
			setRolloverEnabled(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setFocusPainted(false);
			setBorderPainted(false);
			setMargin(new Insets(0,0,0,0));
			this.addActionListener(this);
			this.setPressed(isPressed);
        }

		public void actionPerformed(ActionEvent evt) {
			// Toggle the button on each press and notify listeners.
			this.setPressed(!this.pressed);
			this.fireEditingStopped();
        } /* actionPerformed() */

        // Implementation of the CellEditor interface
		public void addCellEditorListener(CellEditorListener listener) {
			if (!listeners.contains(listener))
				listeners.addElement(listener);
        } /* addCellEditorListener() */

        public void removeCellEditorListener(CellEditorListener listener) {
			listeners.removeElement(listener);
        } /* removeCellEditorListener() */

        public void cancelCellEditing() {
			this.fireEditingStopped();
        } /* cancelCellEditing() */

        public boolean stopCellEditing() {
			this.fireEditingStopped();
			return true;
        } /* stopCellEditing() */

        public Object getCellEditorValue() {
			// Cell value is the untranslated "On" or "Off", which LabelTableModel.setValueAt
			// compares against.
			if(this.pressed)
				return "On";
			else
				return "Off";
        } /* getCellEditorValue() */

		// Provide implementation of the CellEditor interface
		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row,
													 int col)
        {
			// Update the state from the cell value
			this.setPressed("On".equals(value.toString()));
			return this;
        } /* getTableCellEditorComponent() */

		// Implementation of the TableCellRenderer interface
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int col)
		{
			this.setPressed("On".equals(value.toString()));
			return this;
        } /* getTableCellRendererComponent() */

		private void setPressed(boolean isOn) {
			this.pressed = isOn;
			if(isOn){
				this.setText("On");
				this.setIcon(onIcon);
			} else {
				this.setText("Off");
				this.setIcon(offIcon);
			}
        } /* setPressed() */

		public boolean isCellEditable(EventObject evt){
			return true;
        } /* isCellEditable() */

        public boolean shouldSelectCell(EventObject evt) {
			// Only select the cell for certain columns.
			// Editing of some columns is restricted to use of
			// certain functional components for instance.
			try {
				// Only the On/Off column, 3, takes selection from a mouse press.
				int col = ((JTable)evt.getSource()).columnAtPoint(((MouseEvent)evt).getPoint());
				if( col == 3 )
					return true;
				else
					return false;
			} catch (Exception ex) {
				return false;
			}
        }

		private void fireEditingStopped() {
			for( int i=0; i<listeners.size(); i++) {
				CellEditorListener cel = (CellEditorListener)listeners.elementAt(i);
				cel.editingStopped(new ChangeEvent(this));
			}
		}

	}

	/**
	 * A table model for the editors above and to store default
	 * label/location information.
	 *
	 */
	private class LabelTableModel implements TableModel  {

		// Defaults come from the ProtocolUI, changes are written
		// back to application properties on flush.
		private ProtocolUI ui;

		private Vector listeners = new Vector();
		private Vector labelSet;
		private String[] columns = new String[] { "Tag", "Label", "Format", "On/Off", "Location" };
		private boolean[] off;
		private int[] anchor;
		private String[] format;

		public LabelTableModel(ProtocolUI ui) {

			// dicom ui interface just being used as a repository
			this.ui = ui;
			// Row count and the off, anchor and format arrays are all sized from this label set,
			// so row i in each array refers to label i.
			labelSet = ui.getSeriesLabelSet(null);
			off = new boolean[labelSet.size()];
			anchor = new int[labelSet.size()];
			format = new String[labelSet.size()];
			initTableData();

        } /* constructor */

		// Implementation of the TableModel interface,
		public void addTableModelListener(TableModelListener listener) {
			if(!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}

		public void removeTableModelListener(TableModelListener listener) {
			listeners.removeElement(listener);
		}

		public Class getColumnClass(int columnIndex) {
			try {
				// Every column reports String, as all cell values and editors work with text.
				return Class.forName("java.lang.String");
			} catch (Exception ex) {
				return null;
			}
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int columnIndex) 	{
			try {
				return NCaseUI.getTranslation(columns[columnIndex]);
			} catch (Exception ex) {
			}
			return "Column "+columnIndex;
		}

		public int getRowCount(){
			return this.labelSet.size();
		}

		/**
		 * Takes the default set of labels, locations and visibility
		 * states from underlying viewer and update instance variables.
		 *
		 */
		private void initTableData(){

			for(int i=0;i<labelSet.size();i++){
				String key = (String)labelSet.elementAt(i);
				format[i] = ui.getValueFormat(key);
				off[i] = !ui.getVisible(key);
				Object loc = ui.getLocation(key);
				// A Point location is stored as anchor 8, which LocationEditor also treats as the
				// step after default and before 1.
				if(loc instanceof Point){
					// Explicit positions are not yet supported.
					anchor[i] = 8;
				}else{
					anchor[i] = ((Integer)loc).intValue();
				}
			}

        } /* initTableData */

		public Object getValueAt(int row, int col){

			try {
				String key = (String)labelSet.elementAt(row);
				if( col == 0 ){
					// Label entries may carry a default format after "=", e.g. "tag=%5s"; only the
					// part before it names the DICOM tag.
					int o = key.indexOf("=");
					if( o > 0 )
						key = key.substring(0,o);
					return DicomDict.getShortForm(key);
				} else if(col == 1) {
					int o = key.indexOf("=");
					if( o > 0 )
						key = key.substring(0,o);
					return NCaseUI.getTranslation(DicomDict.getDescription(key));
				} else if(col == 2 ){
					try{
						return format[row];
					}catch(Exception ex){
						return "%s";
					}
				} else if(col == 3 ){
					try{
						return !off[row]?"On":"Off";
					}catch(Exception ex){
					}
					return "Off";
				} else if(col == 4){
					try{
						return NCaseUI.getTranslation(NCaseUI.getAnchorName(anchor[row]));
					}catch(Exception ex){
					}
					return NCaseUI.getTranslation("top-left");
				}
			} catch (Exception ex) {
			}
			// Any failure, such as a row out of range, yields the text "null" rather than throwing
			// to the table.
			return "null";

		} /* getValueAt() */

		/**
		 * Write out an entry for each row in the label table
		 * as follows, give the following annotation for MR
		 * <pre>
		 * Default.MR.all.[0x0028][0x0030].show=false
		 * Default.MR.threeD.[0x0018][0x0020].position=Top Right
		 * Default.MR.all.[0x0009][0xffff].format=%5s
		 * </pre>
		 */
		public void flush(){

			// Base prefix for labels in this modality and image type.
			String pre = "Default."
				+ ui.getModalityName()+"."
				+ ui.getTypeName();

			for(int i=0;i<labelSet.size();i++){
				// Flush each row back to application prefernenes
				// off, format and location

				String tag = (String)labelSet.elementAt(i);
				String defFormat = "%s";
				// Default format is "%s" unless the entry carries one after "=", and it decides
				// whether a format property is written.
				int o = tag.indexOf("=");
				if( o > 0 ){

					defFormat = tag.substring(o+1);
					tag = tag.substring(0,o);
				}

				String key= pre+"."+tag;

				// OnOff, update the property only if it differs
				String subkey = key+".show";

				// Hidden labels are recorded as show=false; visible labels end with no property,
				// since any "true" written just before is removed again.
				if( off[i] ){
					// Differs from the default, record it
					NCaseUI.addProperty(subkey,"false");
				} else {
					if( NCaseUI.getString(subkey) != null )
						NCaseUI.addProperty(subkey,"true");
					// it now corresponds to default
					NCaseUI.removeProperty(subkey);
				}
				// Location - same again only if different to defaults
				subkey = key+".position";

				// A position is kept only when it differs from the protocol default; otherwise any
				// stored entry is removed.
				if( ui.getDefaultLocation(tag).intValue() != anchor[i] ) {
					// Differs from the default, record it
					NCaseUI.addProperty(subkey,""+NCaseUI.getAnchorName(anchor[i]));
				} else {
					if( NCaseUI.getString(subkey) != null )
						NCaseUI.addProperty(subkey,""+NCaseUI.getAnchorName(anchor[i]));
					// it now corresponds to default
					NCaseUI.removeProperty(subkey);
				}

				// Format again only if different
				subkey = key+".format";
				if( !defFormat.equals(format[i]) ) {
					// Differs from the default, record it
					NCaseUI.addProperty(subkey,""+format[i]);
				} else {
					if( NCaseUI.getString(subkey) != null )
						NCaseUI.addProperty(subkey,""+format[i]);
					// it now corresponds to default
					NCaseUI.removeProperty(subkey);
				}

			}

		}

		public void setValueAt(Object obj, int row, int col) {
			if(col == 2){
				try{
					this.format[row] = obj.toString();
				}catch(Exception ex){
				}
			} else if(col == 3 ){
				try{
					// Any value other than "Off", including a translated "Off", counts as visible.
					this.off[row] = "Off".equals(obj.toString());
				}catch(Exception ex){
				}
			} else if( col == 4 ){
				try{
					this.anchor[row] = NCaseUI.toAnchor(obj.toString());
				}catch(Exception ex){
				}
			}
		}

		public boolean isCellEditable(int row, int col){

			// Tag and Label columns are read-only; Format, On/Off and Location can be edited.
			if(col >= 2)
				return true;
			else
				return false;
		} /* isCellEditable() */

	} /* nested class LabelTableModel */

	//*--------------------------
	//* Constructs the right-hand
	//* side for each modality
	//* tab
	//*--------------------------

	private static class GenericList extends JScrollPane {

		private ScaleSelection useFixedScale;
		private PresetSelection useFixedPreset;
		private LayoutSelection useLayout;
		private SizeSelection reduce;
		private TickOption rgbToMono;
		private TickOption cine;
		private TickOption cineMax;
		private TickOption crop;
		private TickOption orderBySliceNumber;

		private String modality;
		private int subType;

		private final ModalityOptions owner;

		public GenericList(ModalityOptions mo, ProtocolUI ui, TvContainer tv, String mod, int type){
			this.owner = mo;
			this.modality = mod;
			this.subType = type;

			ListPanel lp = new ListPanel(mo);
			lp.setBackground(Color.white);

			ColorBarContainer cbc = null;
			if( tv != null )
				cbc = tv.getColorBar();
 			useFixedPreset = new PresetSelection(mo,ui,cbc,mod,type);
			lp.add(useFixedPreset);
 			useFixedScale = new ScaleSelection(mo,ui,cbc,mod,type);
			lp.add(useFixedScale);
 			useLayout = new LayoutSelection(mo,ui,tv,mod,type);
			lp.add(useLayout);
 			reduce = new SizeSelection(mo,ui,tv,mod,type);
			lp.add(reduce);

			// RGB to mono, auto cine, auto crop.
 			rgbToMono = new TickOption(mo,"Convert RGB to Grey Scale");
			rgbToMono.setSelected( ui.getBooleanValue("rgbToMono", !"US".equals(mod) || type != 3));
			lp.add(rgbToMono);
 			cine = new TickOption(mo,"Auto Start Cine");
			// Cine options apply only to image types 1, 3 and 9; for other types they stay
			// unticked and disabled.
			cine.setSelected( (type == 3
							   || type == 1
							   || type == 9 )
 							  && ui.getBooleanValue("cine",
 													   NCaseUI.getBoolean("Tv.autoCine",true)));
			cine.setEnabled( type == 3
							 || type == 1
							 || type == 9 );
			lp.add(cine);
 			cineMax = new TickOption(mo,"Auto Maximize Cine");
			cineMax.setSelected( (type == 3
							   || type == 1
							   || type == 9 )
 							  && ui.getBooleanValue("autoMaximizeCine",
												  NCaseUI.getBoolean("Tv.autoMaximizeCine",true)));
			cineMax.setEnabled( type == 3
							 || type == 1
							 || type == 9 );
			lp.add(cineMax);
 			crop = new TickOption(mo,"Auto Crop");
			// Auto crop is offered only for image type 11.
			crop.setSelected( (type == 11) &&
					ui.getBooleanValue("autoCrop",
										  NCaseUI.getBoolean("TvImage.autoCrop",true)));
			crop.setEnabled( type == 11);
			lp.add(crop);
			orderBySliceNumber = new TickOption(mo,"Order Using Slice Number");
			// Slice-number ordering is offered only for image types 5 and 9.
			orderBySliceNumber.setEnabled( type == 5
										   || type == 9 );
			orderBySliceNumber.setSelected( (type == 5
											 || type == 9 )
 										&& ui.getBooleanValue("orderBySliceNumber", false) );
			lp.add(orderBySliceNumber);

			this.setViewportView(lp);

		} /* constructor */

		public void flush(){

			// Preset (window width and centre)
			String pre = "Default."+modality+"."+ImageFile.getImageType(subType)+".";

			String key = pre+"preset";
			String override = useFixedPreset.getValue();
			if( override != null )
				NCaseUI.addProperty(key,override);
			else
				NCaseUI.removeProperty(key);

			// Scale (color bar)
			key = pre+"colorScale";
			override = useFixedScale.getValue();
			if( override != null )
				NCaseUI.addProperty(key,override);
			else
				NCaseUI.removeProperty(key);

			// Layout - an AUTO layout is stored by removing the property
			key = pre+"layout";
			override = useLayout.getValue();
			// A null or "AUTO" layout removes the property, so runtime chooses the layout.
			if( override != null && !override.equalsIgnoreCase("AUTO") )
				NCaseUI.addProperty(key,override);
			else
				NCaseUI.removeProperty(key);

			// auto-resize
			key = pre+"autoSize";
			override = reduce.getValue();
			if( override != null )
				NCaseUI.addProperty(key,override);
			else
				NCaseUI.removeProperty(key);

			// RGB to grey, stored only when it differs from its default
			key = pre+"rgbToMono";
			if( rgbToMono.isSelected() != (!"US".equals(modality) || subType != 3) )
				NCaseUI.addProperty(key,""+rgbToMono.isSelected());
			else
				NCaseUI.removeProperty(key);

			// auto crop
			key = pre+"autoCrop";
			// Crop, cine and maximise cine default to on, so only a disabled-by-user tick is
			// stored as "false"; otherwise the property is removed.
			if( crop.getEnabled() && !crop.isSelected() )
				NCaseUI.addProperty(key,"false");
			else
				NCaseUI.removeProperty(key);

			// cine
			key = pre+"cine";
			if( cine.getEnabled() && !cine.isSelected() )
				NCaseUI.addProperty(key,"false");
			else
				NCaseUI.removeProperty(key);

			// auto maximize cine
			key = pre+"autoMaximizeCine";
			if( cineMax.getEnabled() && !cineMax.isSelected() )
				NCaseUI.addProperty(key,"false");
			else
				NCaseUI.removeProperty(key);

			// slice order
			key = pre+"orderBySliceNumber";
			if( orderBySliceNumber.isSelected() )
				NCaseUI.addProperty(key,"true");
			else
				NCaseUI.removeProperty(key);

		} /* flush() */

	} /* nested class GenericList */

	private static class ListPanel extends JPanel {

		private final ModalityOptions owner;

		public ListPanel(ModalityOptions mo) {
			this.owner = mo;

			// Position only
			this.setLayout(null);

		} /* constructor */

		/**
		 * Preferred size is the sum of the children vertical and a
		 * horizontal of the widest child.
		 *
		 * @return the preferred size
		 */
		public Dimension getPreferredSize(){
			int k = this.getComponentCount();
			int x = 0, y = 0;
			for(int i=0;i<k;i++){
				JComponent obj = (JComponent)this.getComponent(i);
				Dimension d = obj.getPreferredSize();
				y += d.height;
				if( d.width > x )
					x = d.width;
			}
			return new Dimension(x,y);
		} /* getPreferredSize() */

		/**
		 * Size to preferred.
		 *
		 */
		public void doLayout(){
			Dimension me = this.getSize();
			int k = this.getComponentCount();
			int y = 0;
			for(int i=0;i<k;i++){
				JComponent obj = (JComponent)this.getComponent(i);
				Dimension d = obj.getPreferredSize();
				// The last child is stretched to fill any space left below it.
				if( i==(k-1) && y+d.height < me.height )
					// Last tick option, tack to bottom
					obj.setBounds(0,y,me.width,me.height-y);
				else
					obj.setBounds(0,y,me.width,d.height);

				y+=d.height;
			}
		} /* doLayout() */

	} /* nested class ListPanel */

	private static class TickOption extends JPanel {

		private JCheckBox jcb;

		private final ModalityOptions owner;

		public TickOption(ModalityOptions mo, String text) {
			this.owner = mo;

			this.setLayout(new GridLayout(1,1));

			jcb = new JCheckBox(NCaseUI.getTranslation(text));
			jcb.setBackground(Color.white);
			this.setBackground(Color.white);
			this.setBorder(BorderFactory.createLineBorder(paneBg));
			this.add(jcb);

		}
		public void setSelected(boolean isOn){
			jcb.setSelected(isOn);
		}
		public boolean isSelected(){
			return jcb.isSelected();
		}
		public void setEnabled(boolean isOn){
			jcb.setEnabled(isOn);
		}
		public boolean getEnabled(){
			return jcb.isEnabled();
		}
		public Dimension getPreferredSize(){
			Dimension d = jcb.getPreferredSize();
			// Adds 16 pixels of height around the check box.
			d.height += 16;
			return d;

		} /* getPreferredSize() */

	} /* nested class TickOption */

	private static class SizeSelection extends JPanel implements ActionListener {

		private JCheckBox reduce;
		private ImageSizeMenuOption menu;
		private TvContainer tv;

		private final ModalityOptions owner;

		/**
		 * Offers a drop down list of image sizes for this image type
		 * and modality.
		 *
		 */
		public SizeSelection(ModalityOptions mo,ProtocolUI ui,TvContainer tv,
							 String mod, int type) {

			this.owner = mo;

			this.setLayout(new GridLayout(2,1));
			this.setBackground(Color.white);

			// Set as text
			reduce = new JCheckBox(NCaseUI.getTranslation("Auto-Reduce Size"));
			reduce.setBackground(Color.white);
			reduce.addActionListener(this);
 			// The box starts ticked only when a size for this modality and type is already stored.
 			reduce.setSelected(ProtocolUI.getString
							   ("Default."+mod+"."+ImageFile.getImageType(type)+".autoSize")
 							   != null);
			this.add(reduce);

			menu = new ImageSizeMenuOption(mo,ui,tv,mod,type);
			menu.setEnabled(reduce.isSelected());
			this.add(menu);

			this.setBorder(BorderFactory.createLineBorder(paneBg));

        } /* constructor */

        public void actionPerformed(ActionEvent ae){
			menu.setEnabled(this.reduce.isSelected());
        } /* actionPerformed() */

		/**
		 * Return the currently selected size or null if no reduction
		 * is being applied.
		 *
		 * @return an image size (or null)
		 */
		public String getValue(){
			if( reduce.isSelected() )
				return menu.getValue();
			else
				return null;

		} /* getValue() */

	} /* nested class SizeSelection */

	private static class LayoutSelection extends JPanel {

		private JCheckBox useLayout;
		private LayoutMenuOption menu;
		private TvContainer tv;

		private final ModalityOptions owner;

		/**
		 * Offers a drop down list of screen formats for this image type
		 * and modality.
		 *
		 */
		public LayoutSelection(ModalityOptions mo,ProtocolUI ui,TvContainer tv,
							   String mod, int type) {

			this.owner = mo;

			this.setLayout(new GridLayout(2,1));
			this.setBackground(Color.white);

			// Set as text
			useLayout = new JCheckBox(NCaseUI.getTranslation("Use This Image Layout"));
			useLayout.setBackground(Color.white);
			useLayout.setSelected(ProtocolUI.getString
 								  ("Default."+mod+"."+ImageFile.getImageType(type)+".layout")
 								  != null);
			this.add(useLayout);

			menu = new LayoutMenuOption(mo,ui,tv,mod,type);
			this.add(menu);

			this.setBorder(BorderFactory.createLineBorder(paneBg));

        } /* constructor */

		/**
		 * Return the currently selected layout or null if no override
		 * is being applied (auto layout at runtime).
		 *
		 * @return a layout name (or null)
		 */
		public String getValue(){
			if( useLayout.isSelected() )
				return menu.getValue();
			else
				return null;

		} /* getValue() */

	} /* nested class LayoutSelection */

	private static class ScaleSelection extends JPanel {

		// Same as on the colour bar
		private ScaleMenuOption menu;
		private JCheckBox useScale;

		private final ModalityOptions owner;

		/**
		 * Offers a drop down list of colour scales for this image type
		 * and modality.
		 *
		 */
		public ScaleSelection(ModalityOptions mo,ProtocolUI ui,ColorBarContainer cbc,
							  String mod, int type) {

			this.owner = mo;
			this.setLayout(new GridLayout(2,1));

			// All components have this background.
			this.setBackground(Color.white);

			// A "user friendly" presentation
			useScale = new JCheckBox(NCaseUI.getTranslation("Use This Colour Scale"));
			useScale.setBackground(Color.white);
			this.add(useScale);
			// Set as  text
 			useScale.setSelected(ProtocolUI.getString
							   ("Default."+mod+"."+ImageFile.getImageType(type)+".colorScale")
 							 != null);

			// Same as on the colour bar
			menu = new ScaleMenuOption(mo,cbc,mod);
			this.add(menu);

			this.setBorder(BorderFactory.createLineBorder(paneBg));

		} /* constructor */

		public String getValue(){
			if( useScale.isSelected() )
				return menu.getValue();
			else
				return null;

		} /* getValue() */

	} /* nested class ScaleSelection */

	private static class PresetSelection extends JPanel
		implements ColorBarEventListener {

		private WindowCentre centre;
		private WindowWidth width;
		private ColorBarContainer colorBar;
		private JCheckBox useFixedPreset;
		private WindowMenuOption menu;
		private String modality;

		private final ModalityOptions owner;

		/**
		 * Offers a drop down list of window presets for this image type
		 * and modality, with the current window centre and width.
		 *
		 */
		public PresetSelection(ModalityOptions mo, ProtocolUI ui,
							   ColorBarContainer cbc, String mod, int type) {

			this.owner = mo;

			this.setLayout(new GridLayout(4,1));
			this.setBackground(Color.white);
			this.colorBar = cbc;
			this.modality = mod;

			// Set as text
			useFixedPreset = new JCheckBox(NCaseUI.getTranslation("Use This Window"));
			useFixedPreset.setBackground(Color.white);
			// Set as  text
 			String preset =  ProtocolUI.getString
							   ("Default."+mod+"."+ImageFile.getImageType(type)+".preset");
 			useFixedPreset.setSelected(preset!= null);
			this.add(useFixedPreset);


			// Make a preset out of the current defaults
			WindowPreset wp;
			if( preset != null ){
				wp = new WindowPreset(preset);
			} else {
				// Without a stored preset this reads the colour bar directly, so a null
				// ColorBarContainer (no Tv on the platform) fails here; the same holds for the
				// listener registration below.
				ColorBar bar = colorBar.getBar();
				// If the bar is fixed then use those units
				double saturation = 100;
				double background = 0;
				String units =  bar.getUnits();
				if( bar.isAbsolute() ) {
					saturation = bar.getAbsSaturation();
					background = bar.getAbsBackground();
				} else {
					saturation = bar.getWindowSaturation();
					background = bar.getWindowBackground();
					units = "%";
				}
				// Default preset text is name, modality, saturation, background, units, scale,
				// e.g. "Preset for CT,CT,100.0,0.0,%,...", for a relative bar.
				wp = new WindowPreset("Preset for "+mod+","+mod+","+saturation+","+background+","+units+","+colorBar.getScale());
			}

			// Same as on the colour bar
			menu = new WindowMenuOption(mo,cbc,mod,wp);
			this.add(menu);

			centre = new WindowCentre(mo,128);
			this.add(centre);
			width = new WindowWidth(mo,256);
			this.add(width);

			this.setBorder(BorderFactory.createLineBorder(paneBg));

			// Set up
			this.windowUpdate();

			// Listen for updates
			colorBar.addColorBarListener(this);

		} /* constructor */

		// Implementation of the ColorBarEventListener interface
		public void colorBarChange(ColorBarEvent evt){

			this.windowUpdate();

		} /* colorBarChange() */

		private void windowUpdate(){
			// Physical units if the bar is absolute, otherwise a
			// percentage of the window.

			ColorBar bar = colorBar.getBar();
			// If the bar is fixed then use those units
			double saturation = 100, background = 0;
			String units =  bar.getUnits();
			if( bar.isAbsolute() ) {
				saturation = bar.getAbsSaturation();
				background = bar.getAbsBackground();
			} else {
				saturation = bar.getWindowSaturation();
				background = bar.getWindowBackground();
				units = "%";
			}
			centre.setText(""+( background+(saturation-background)/2 )+" "+units);
			width.setText(""+( saturation-background )+" "+units);

		} /* windowUpdate() */

		public String getValue(){
			if( useFixedPreset.isSelected() ){
				ColorBar bar = colorBar.getBar();
				// If the bar is fixed then use those units
				double saturation = 100, background = 0;
				String units =  bar.getUnits();
				if( bar.isAbsolute() ) {
					saturation = bar.getAbsSaturation();
					background = bar.getAbsBackground();
				} else {
					saturation = bar.getWindowSaturation();
					background = bar.getWindowBackground();
					units = "%";
				}
				// The order here is name, modality, background, saturation, units, scale number,
				// while the constructor builds its default with saturation before background;
				// anything parsing this string relies on this order.
				return ""+menu.getName()+","+modality+","+background+","+saturation+","+units+","+colorBar.getScaleNum();
			} else
				return null;

		} /* getValue() */

	} /* nested class PresetSelection */

	/**
	 * A panel containing a label and text field for displaying window
	 * width.
	 *
	 */
	private static class WindowWidth extends JPanel {

		private JTextField field;

		private final ModalityOptions owner;

		public WindowWidth(ModalityOptions mo, int w) {
			this.owner = mo;
			this.setLayout(new GridLayout(1,2,4,0));
			this.setBackground(Color.white);
			JLabel label = new JLabel(NCaseUI.getTranslation("Window Width")+": ");
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			this.add(label);
			field = new JTextField(""+w);
			field.setBorder(null);
			this.add(field);
        } /* constructor */

        public void setText(String width){
			field.setText(width);
		} /* setText() */

        public String getText(){
			return field.getText();
		} /* getText() */

	} /* nested class WindowWidth */

	/**
	 * a panel containing a label and text field for displaying window
	 * centre.
	 *
	 */
	private static class WindowCentre extends JPanel {

		private JTextField field;

		private final ModalityOptions owner;

		public WindowCentre(ModalityOptions mo, int centre) {
			this.owner = mo;
			this.setLayout(new GridLayout(1,2,4,0));
			this.setBackground(Color.white);
			JLabel label = new JLabel(NCaseUI.getTranslation("Window Centre")+": ");
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			this.add(label);
			field = new JTextField(""+centre);
			field.setBorder(null);
			this.add(field);
        } /* constructor */

        public void setText(String text){
			field.setText(text);
		} /* setText() */

        public String getText(){
			return field.getText();
		} /* getText() */

	} /* nested class WindowCentre */

	/**
	 * A popup menu for choosing an image size.
	 *
	 */
	private static class ImageSizeMenuOption extends JPanel implements MouseListener, ActionListener {

		private MenuLauncher launcher;
		private JPopupMenu menu;
		private JTextField name;
		private TvContainer tv;


		private final ModalityOptions owner;

		public ImageSizeMenuOption(ModalityOptions mo,ProtocolUI ui,
								   TvContainer tv,String mod, int type) {
			this.owner = mo;
			this.tv = tv;

			// Position only
			setLayout(null);
			setBackground(Color.white);

			// Create another menu and add all
			// sizes on offer
            menu = new JPopupMenu("Image Sizes");
			menu.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));

			// Define the sizes choices available
			String[] list = new String[] { "256", "128" };
			// For each one make a menu entry, cursory only
			for( int i=0; i<list.length; i++ ){
                JMenuItem mi = new JMenuItem(list[i]);
                mi.addActionListener(this);
                mi.setActionCommand("Size="+list[i]);
				mi.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
                menu.add(mi);
			}

 			launcher = new MenuLauncher(false);
			launcher.setBackground(Color.white);
			launcher.addMouseListener(this);
			add(launcher);

			// Default size is 128 when nothing is stored.
			String initial =  ProtocolUI.getString
							   ("Default."+mod+"."+ImageFile.getImageType(type)+".autoSize","128");

			name = new JTextField(initial);
			name.setBackground(Color.white);
			name.setBorder(null);
			add(name);

        } /* constructor */

		public void setEnabled(boolean isOn){
			launcher.setEnabled(isOn);
			name.setEnabled(isOn);
        } /* setEnabled() */

		public String getValue(){
			return this.name.getText();
		} /* getValue() */

        /**
         * Simple bare bones two element layout.
         *
		 */
        public void doLayout(){

            Dimension me = getSize();
            Dimension nd = name.getPreferredSize();

            // Buttons have fixed sizes
            launcher.setBounds(20,2,18,18);

            // Name - fit to parent horizontal bounds or available content or ...
            if( nd.width < me.width-40 )
                nd.width = me.width-40;
            name.setBounds(40,2,nd.width,me.height-4);

        } /* doLayout() */

        //**--------------
        //** MouseListener
        //**--------------
		public void mousePressed(MouseEvent me){
			// Menu Launcher. Show the menu when hit
			Component comp = (Component)me.getSource();
            menu.show(comp, me.getX(), me.getY());
		}
		public void mouseClicked(MouseEvent me){}
		public void mouseReleased(MouseEvent me){}
		public void mouseEntered(MouseEvent me){}
		public void mouseExited(MouseEvent me){}

        //**---------------------
        //** ActionListener (menu)
		//**---------------------
        public void actionPerformed(ActionEvent ae){

			// put the chosen size in the text box
			String layout = ae.getActionCommand().substring( "Size".length()+1 );
			name.setText(layout);


        } /* actionPerformed() */

	} /* nested class ImageSizeMenuOption */

	/**
	 * A popup menu for choosing a layout.
	 *
	 */
	private static class LayoutMenuOption extends JPanel implements MouseListener, ActionListener {

		private MenuLauncher launcher;
		private JPopupMenu menu;
		private JTextField name;
		private TvContainer tv;


		private final ModalityOptions owner;

		public LayoutMenuOption(ModalityOptions mo,ProtocolUI ui,
								TvContainer tv, String mod, int type) {
			this.owner = mo;
			this.tv = tv;

			// Position only
			setLayout(null);
			setBackground(Color.white);

			// Create another menu and add all
			// layouts for this modality
            menu = new JPopupMenu("Image Layouts");
			menu.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));

			// The fixed screen formats
			String[] suggested = MatrixUI.fixedFormats;

			// For each one make a menu entry, cursory only
			for( int i=0; i<suggested.length; i++ ){
				int o = suggested[i].indexOf(",");
				int p = suggested[i].lastIndexOf(",");
				// Each fixed format entry is split at its first and last comma: the middle is the
				// matrix, the tail the menu name.
				String matrix = suggested[i].substring(o+1,p);
				String name = suggested[i].substring(p+1);

                JMenuItem mi = new JMenuItem(name,
											 // Inlined icon
											 new ScreenFormatIcon(matrix));
                mi.addActionListener(this);
                mi.setActionCommand("Matrix="+matrix);
				mi.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
                menu.add(mi);

			}

 			launcher = new MenuLauncher(false);
			launcher.setBackground(Color.white);
			launcher.addMouseListener(this);
			add(launcher);

			String screenFormat =  ProtocolUI.getString
								   ("Default."+mod+"."+ImageFile.getImageType(type)+".layout","2*1");
			name = new JTextField(screenFormat);
			name.setBackground(Color.white);
			name.setBorder(null);
			add(name);

        } /* constructor */

		public String getValue(){
			return this.name.getText();
		} /* getValue() */

		/**
         * Simple bare bones two element layout.
         *
		 */
        public void doLayout(){

            Dimension me = getSize();
            Dimension nd = name.getPreferredSize();

            // Buttons have fixed sizes
            launcher.setBounds(20,2,18,18);

            // Name - fit to parent horizontal bounds or available content or ...
            if( nd.width < me.width-40 )
                nd.width = me.width-40;
            name.setBounds(40,2,nd.width,me.height-4);

        } /* doLayout() */

        //**--------------
        //** MouseListener
        //**--------------
		public void mousePressed(MouseEvent me){
			// Menu Launcher. Show the menu when hit
			Component comp = (Component)me.getSource();
            menu.show(comp, me.getX(), me.getY());
		}
		public void mouseClicked(MouseEvent me){}
		public void mouseReleased(MouseEvent me){}
		public void mouseEntered(MouseEvent me){}
		public void mouseExited(MouseEvent me){}

        //**---------------------
        //** ActionListener (menu)
		//**---------------------
        public void actionPerformed(ActionEvent ae){

			// Show the chosen layout and apply it to the example Tv
			String layout = ae.getActionCommand().substring( "Matrix".length()+1 );
			name.setText(layout);
			if( tv != null ){
				// set the layout and paint
				tv.getTv(0).setMatrix(layout);
				tv.repaint();
			}

        } /* actionPerformed() */

	} /* nested class LayoutMenuOption */

	/**
	 * A panel with a popup menu for choosing a colour scale.
	 *
	 */
	private static class ScaleMenuOption extends JPanel
		implements MouseListener, ActionListener, ColorBarEventListener {

		private MenuLauncher launcher;
		private JPopupMenu menu;
		private JTextField name;
		private ColorBarContainer colorBar;
		private int scaleNum;

		private final ModalityOptions owner;

		public ScaleMenuOption(ModalityOptions mo, ColorBarContainer cbc, String mod) {
			this.owner = mo;
			this.colorBar = cbc;

			// Position only
			setLayout(null);
			setBackground(Color.white);

			// Create another menu and add all
			// scales for this modality
            menu = new JPopupMenu("Colour Scales");
			menu.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));

			// What scales can we offer
			int no = 2;

			// all scales for * or a modality not preferring mono
			if( "*".equals(mod)
				|| !(new Modality(mod)).getPrefersMono() )
				no = ColorScaleFactory.getNumberOfDefinedScales();

			// For each one make a menu entry, cursory only
			for( int i=0; i<no; i++ ){

                JMenuItem mi = new JMenuItem(ColorScaleFactory.getName(i));
                mi.addActionListener(this);
                mi.setActionCommand("Scale="+i);
				mi.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
                menu.add(mi);
			}

 			launcher = new MenuLauncher(false);
			launcher.setBackground(Color.white);
			launcher.addMouseListener(this);
			add(launcher);

			scaleNum = 0;
			name = new JTextField("White on Black");
			name.setBackground(Color.white);
			name.setBorder(null);
			add(name);

			if( colorBar != null ){
				colorBar.addColorBarListener(this);
			}

        } /* constructor */

		public void setScale(int scale){

			scaleNum = scale;
			name.setText(ColorScaleFactory.getName(scaleNum));
			if( colorBar != null )
				colorBar.setScale(scaleNum);

        } /* setScale() */

		/**
         * Simple bare bones two element layout.
         *
		 */
        public void doLayout(){

            Dimension me = getSize();
            Dimension nd = name.getPreferredSize();

            // Buttons have fixed sizes
            launcher.setBounds(20,2,18,18);

            // Name - fit to parent horizontal bounds or available content or ...
            if( nd.width < me.width-40 )
                nd.width = me.width-40;
            name.setBounds(40,2,nd.width,me.height-4);

        } /* doLayout() */

        //**----------------------------------
        //** Implementation of ColorBarEvents
		//**----------------------------------
		public void colorBarChange(ColorBarEvent evt){

			// Display the selected scale
			name.setText(colorBar.getScaleName());

        } /* colorBarChange() */

        //**--------------
        //** MouseListener
        //**--------------
		public void mousePressed(MouseEvent me){
			// Menu Launcher. Show the menu when hit
			Component comp = (Component)me.getSource();
            menu.show(comp, me.getX(), me.getY());
		}
		public void mouseClicked(MouseEvent me){}
		public void mouseReleased(MouseEvent me){}
		public void mouseEntered(MouseEvent me){}
		public void mouseExited(MouseEvent me){}

        //**---------------------
        //** ActionListener (menu)
		//**---------------------
        public void actionPerformed(ActionEvent ae){

			// Scale index is the numerical suffix of the command
			scaleNum = Integer.parseInt(ae.getActionCommand().substring( "Scale".length()+1 ) );

			name.setText(ColorScaleFactory.getName(scaleNum));
			if( colorBar != null )
				colorBar.setScale(scaleNum);

        } /* actionPerformed() */

		public String getValue(){
			// With a colour bar its current scale wins over the last menu choice, since bar
			// changes may come from elsewhere.
			if( colorBar != null )
				return ""+colorBar.getScaleNum();
			else
				return ""+scaleNum;

		}


	} /* nested class ScaleMenuOption */

	/**
	 * A panel with a popup menu for choosing a window preset.
	 *
	 */
	private static class WindowMenuOption extends JPanel
		implements MouseListener, ActionListener, ColorBarEventListener {

		private MenuLauncher launcher;
		private PresetWindowMenu menu;

		private JTextField name;
		private ColorBarContainer colorBar;
		private String modality;

		private final ModalityOptions owner;

		public WindowMenuOption(ModalityOptions mo, ColorBarContainer cbc, String mod, WindowPreset preset) {

			this.owner = mo;
			this.colorBar = cbc;
			this.modality = mod;

			// Position only
			setLayout(null);
			setBackground(Color.white);

			// Preset menu for this modality
            menu = new PresetWindowMenu(this,mod);

 			launcher = new MenuLauncher(false);
			launcher.setBackground(Color.white);
			launcher.addMouseListener(this);
			add(launcher);

			name = new JTextField(preset.name);
			name.setBackground(Color.white);
			name.setBorder(null);
			name.addMouseListener(this);
			add(name);

			colorBar.addColorBarListener(this);

        } /* constructor */

		/**
         * Simple bare bones two element layout.
         *
		 */
        public void doLayout(){

            Dimension me = getSize();
            Dimension nd = name.getPreferredSize();

            // Buttons have fixed sizes
            launcher.setBounds(20,2,18,18);

            // Name - fit to parent horizontal bounds or available content or ...
            if( nd.width < me.width-40 )
                nd.width = me.width-40;
            name.setBounds(40,2,nd.width,me.height-4);

        } /* doLayout() */

        //**----------------------------------
        //** Implementation of ColorBarEvents
		//**----------------------------------
		public void colorBarChange(ColorBarEvent cbe){

			// Show the colour bar's preset name, or a generated one
			String cbName = colorBar.getPresetName();
			if(cbName == null || cbName.trim().length()<1)
				cbName = "Preset for "+modality;
			name.setText(cbName);

        } /* colorBarChange() */

        //**--------------
        //** MouseListener
        //**--------------
		public void mousePressed(MouseEvent me){
			// Menu Launcher. Show the menu when hit
			Component comp = (Component)me.getSource();
			// On the name field only a right click opens the menu, so left clicks can edit the
			// text.
			if( comp == name && !SwingUtilities.isRightMouseButton(me) )
 				// ignore left button for textfield
 				return;
			else {
				// Only show the menu if it has any presets
				JPopupMenu pop = menu.getPopupMenu();
				// The popup is shown only when this modality has any presets.
				if( pop.getComponentCount() > 0 )
					pop.show(comp, me.getX(), me.getY());

			}

		}
		public void mouseClicked(MouseEvent me){}
		public void mouseReleased(MouseEvent me){}
		public void mouseEntered(MouseEvent me){}
		public void mouseExited(MouseEvent me){}

        //**---------------------
        //** ActionListener (menu)
		//**---------------------
        public void actionPerformed(ActionEvent ae){

			// The preset definition follows the command prefix
			WindowPreset wp = new WindowPreset(ae.getActionCommand().substring( "Preset".length()+1 ) );

			name.setText(wp.name);

			colorBar.setPreset(wp);
        } /* actionPerformed() */

		public String getName(){
			String name = this.name.getText().trim();
			// A blank name is saved as "Preset" so the stored preset always has a name.
			if( name.length()<1 )
				name = "Preset";

			return name;
		} /* getName() */


	} /* nested class WindowMenuOption */


} /* class ModalityOptions */
