/*
 * A modal dialog lets the user pick a DICOM printer, film source, film size, image layout and
 * orientation, and preselects each choice from stored properties. Printer names come from
 * NCaseUI.getDicomPrinters, and the other choices come from fixed arrays. Pressing Print stores
 * every selection as a property and saves the local properties. Either button then hides and
 * disposes the dialog. Callers read the outcome afterwards through getCancelled and the getter
 * methods, and getSelectedPrinterURL maps the chosen name back to a printer URL.
 */
package ncase.query;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.DicomPrinterDef;
import ncase.util.NCaseUI;

/**
* Allows user to select a number of options to be used for DICOM printing.
*
*/
public class  DicomPrinterDialogue extends JDialog implements ActionListener
{
    
    private Frame parentFrame;
    /**
     * Holds the action command of the last button pressed. It starts as "CANCEL", so closing the
     * window without pressing a button reads as cancelled.
     */
    private String state = "CANCEL";
    private boolean aborted = false;
    private JButton cancel;
    private JButton ok;
    private JLabel printerLabel;
    private JLabel srcLabel;
    private JLabel sizeLabel;
    private JLabel layoutLabel;
    private JLabel orientLabel;
    private JComboBox printerList;
    private JComboBox filmSrcList;
    private JComboBox filmSizeList;
    private JComboBox layoutList;
    private JComboBox orientList;
    private Vector printers;
    //  Default choices offered for film source, size, layout and orientation
    String[] defaultFilmSrcs = {"PROCESSOR", "MAGAZINE"};
    String[]  defaultFilmSizes = { "8INX10IN",
				   "11INX14IN",
				   "14INX14IN",
				   "14INX17IN"} ;
    String[]  defaultLayouts = {
			    "1,1",
			    "1,2", "2,1", "2,2", "2,3",
			    "3,2", "3,3", "3,4", "3,5",
			    "4,3", "4,4", "4,5", "4,6",
			    "5,3", "5,4", "5,5", "5,6",
			    "6,4", "6,5"};
    String[]  defaultOrientations = {"PORTRAIT", "LANDSCAPE"};


    /** @param parent frame
      * @param title  of dialog
      */
    public DicomPrinterDialogue(Frame parent, String title) {
 	// The true argument makes the dialog modal, so setVisible(true) blocks the caller until a
 	// button press or the window close disposes the dialog.
 	super(parent, title, true); 
	parentFrame = parent;
	initialize();
	}

    private void initialize() {
	setDefaultCloseOperation(DISPOSE_ON_CLOSE );

	JPanel jContentPane = new JPanel();
	// With a null layout manager, every component is placed only by its own setBounds call.
	jContentPane.setLayout(null);
	ok = new JButton("Print");
	ok.setBounds(46, 271, 85, 27);
        ok.addActionListener(this);
        ok.setActionCommand("OK");
	jContentPane.add(ok);
	cancel = new JButton(NCaseUI.getTranslation("Cancel"));
	cancel.setBounds(177, 271, 85, 27);
        cancel.addActionListener(this);
        cancel.setActionCommand("CANCEL");
	jContentPane.add(cancel);		
	printers = NCaseUI.getDicomPrinters();
	String[] choices;
	// When no printers are defined, Print is disabled and the list shows a single placeholder
	// entry. Only Cancel or the window close can then dismiss the dialog.
	if(printers.size()<1) {
	    ok.setEnabled(false);
	    choices = new String[1];	
	    choices[0] = "No Printer Defined";
	    }
	else {
	    choices = new String[printers.size()];
	    for(int pi =0; pi<choices.length; pi++) {
		DicomPrinterDef def = 
		    (DicomPrinterDef) printers.elementAt(pi);  	
	    	choices[pi] = def.name;
		}
	    }

	// Printer Combo Box
	Font f = new Font("dialog.bold",Font.BOLD, 14);
	printerLabel = new JLabel("Printer Name");
	printerLabel.setFont(f);
	Dimension pr = printerLabel.getPreferredSize();
	int printLabelWidth = pr.width + 4;
	// The label is right-aligned against the combo boxes at x=165. A label with a preferred width
	// of 96 gets x = 165 - (96 + 4) = 65, so it ends at 161 and leaves a 4 pixel gap.
	printerLabel.setBounds(165-printLabelWidth, 48, pr.width, 24);
	jContentPane.add(printerLabel);
	printerList = new JComboBox(choices);
	printerList.setBounds(165, 48, 156, 24);
	jContentPane.add(printerList);
	String def = NCaseUI.getString("dicomprinter.name");
	if(def!=null) {
	    // The list is not editable, so a stored name that is not among the choices leaves the
	    // first entry selected.
	    printerList.setSelectedItem(def);
	}
	// Film Source
	srcLabel = new JLabel("Film Source");
	srcLabel.setFont(f);
	Dimension sv = srcLabel.getPreferredSize();
	int srcLabelWidth = sv.width + 4;
	srcLabel.setBounds(165-srcLabelWidth, 80, sv.width, 24);
	jContentPane.add(srcLabel);
	filmSrcList = new JComboBox(defaultFilmSrcs);
	filmSrcList.setBounds(165, 80, 156, 24);
	jContentPane.add(filmSrcList);
	String srcDef = NCaseUI.getString("dicomprinter.filmsource");
	if(srcDef!=null) {
	    filmSrcList.setSelectedItem(srcDef);
	}
	// Film Size
	sizeLabel = new JLabel("Film Size");
	sizeLabel.setFont(f);
	Dimension sl = sizeLabel.getPreferredSize();
	int sizLabelWidth = sl.width + 4;
	sizeLabel.setBounds(165-sizLabelWidth, 112, sl.width, 24);
	jContentPane.add(sizeLabel);
	filmSizeList = new JComboBox(defaultFilmSizes);
	filmSizeList.setBounds(165, 112, 156, 24);
	jContentPane.add(filmSizeList);
	String sizeDef = NCaseUI.getString("dicomprinter.filmsize");
	if(sizeDef!=null){
	    filmSizeList.setSelectedItem(sizeDef);
	}
	// Image Layout
	layoutLabel = new JLabel("Image Layout");
	layoutLabel.setFont(f);
	Dimension ll = layoutLabel.getPreferredSize();
	int layoutLabelWidth = ll.width + 4;
	layoutLabel.setBounds(165-layoutLabelWidth, 144, ll.width, 24);
	jContentPane.add(layoutLabel);
	layoutList = new JComboBox(defaultLayouts);
	layoutList.setBounds(165, 144, 156, 24);
	jContentPane.add(layoutList);
	String layoutDef = NCaseUI.getString("dicomprinter.layout");
	if(layoutDef!=null){
	    layoutList.setSelectedItem(layoutDef);
	}

	// Image Orientation
	orientLabel = new JLabel("Image Orientation");
	orientLabel.setFont(f);
	Dimension ol = orientLabel.getPreferredSize();
	int orientLabelWidth = ol.width + 4;
	orientLabel.setBounds(165-orientLabelWidth, 176, ol.width, 24);
	jContentPane.add(orientLabel);
	orientList = new JComboBox(defaultOrientations);
	orientList.setBounds(165, 176, 156, 24);
	jContentPane.add(orientList);

	String orientDef = NCaseUI.getString("dicomprinter.orientation");
	if(orientDef!=null){
	    orientList.setSelectedItem(orientDef);
 	}

	setContentPane(jContentPane);
	int OVERALL_WIDTH = 330;
	int OVERALL_HEIGHT = 340;
	if(parentFrame!=null) {
	    Rectangle b = parentFrame.getBounds();
	    // This centres the dialog on its parent. For a parent at x=100 with width 800, nx = 100 +
	    // (800 - 330) / 2 = 335. A parent narrower than 330 gives a negative offset, so the dialog
	    // extends past the parent's left edge.
	    int nx = b.x + (b.width - OVERALL_WIDTH) / 2;
	    int ny = b.y + (b.height - OVERALL_HEIGHT) / 2;
	    setBounds(nx, ny, OVERALL_WIDTH, OVERALL_HEIGHT);
  	    }
	else {
	   setBounds(180, 250, OVERALL_WIDTH, OVERALL_HEIGHT);
	   }
	setResizable(false);
	} 

    public void actionPerformed(ActionEvent ev) {
        state = ev.getActionCommand();
	// Cancel stores nothing and falls through to close the dialog.
	if(state.equals("CANCEL")) {
	    }
	else {
	    NCaseUI.addProperty("dicomprinter.name", (String)printerList.getSelectedItem());
	    NCaseUI.addProperty("dicomprinter.filmsource", (String)filmSrcList.getSelectedItem());
	    NCaseUI.addProperty("dicomprinter.filmsize", (String)filmSizeList.getSelectedItem());
	    NCaseUI.addProperty("dicomprinter.layout", (String)layoutList.getSelectedItem());
	    NCaseUI.addProperty("dicomprinter.orientation", (String)orientList.getSelectedItem());
	    // A failed save is only traced, and the dialog still closes.
	    try {
		NCaseUI.saveLocalProps();
		}
	    catch(Exception ee) {
		NCaseUI.trace("DicomPrinterDialogue",
		 "Save Local Props: "+ee, 3);
	    }
	}
 	setVisible(false);
	dispose();
        }
    /**
     * This reads the combo box directly, so it still works after dispose and returns the last
     * selection even when the dialog was cancelled.
     */
    public String getSelectedFilmSize() { 
	return((String) filmSizeList.getSelectedItem());
	}
    public String getSelectedOrientation() { 
	return((String) orientList.getSelectedItem());
	}
    public String getSelectedLayout() { 
	return((String) layoutList.getSelectedItem());
	}
    public String getSelectedPrinterURL() {
       	String dicomPrintSCPLocalhost =  "dicom://localhost:104/PRINTER/SCU";
	try { 
 	    // The printer list is reloaded and scanned by name with no upper bound. If no name
 	    // matches, for example with the placeholder entry, elementAt throws past the end. That
 	    // exception, like any other, returns the local default URL.
 	    printers = NCaseUI.getDicomPrinters();
	    String selected = (String) printerList.getSelectedItem();
	    for(int i=0;;i++) {
		DicomPrinterDef def = 
		    (DicomPrinterDef) printers.elementAt(i);  	
		if(def.name.equals(selected)) return(def.url);
		}
	   }
	catch(Exception e) {
		return(dicomPrintSCPLocalhost);
	}
      } 
    public void  dispose() {
	super.dispose();
	}
    public boolean getCancelled() {
	// Reports cancelled when aborted is set or when the last command was "CANCEL", which includes
	// closing the window without pressing a button.
	if(aborted || state.equals("CANCEL")) return(true);
	return(false);
	}

    }  // DicomPrinterDialogue class
