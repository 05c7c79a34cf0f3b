/*
 * Builds a Swing tabbed form for entering or searching Parkinsonism cases. Each input widget is
 * registered in the inherited fields map under one of the string keys declared below, and each
 * labelled row is added to the inherited fieldHolders list. The constructor stores the mining flag
 * first. It then runs the five setup methods, which read that flag to add or leave out widgets,
 * and only after that builds one panel per tab from fieldHolders, so every row must exist before
 * any tab is made. The comments tab is built directly in the constructor. The getters and setters
 * at the end pass these same keys to the inherited getHeader and setHeader.
 */
package ncase.forms;

import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Each key constant doubles as the map key in fields and, for top-level rows, as the key given to
 * that row's FieldHolder. Changing a constant's value therefore changes both what is registered
 * and what getHeader and setHeader look up.
 */
public class ParkinsonsDataInput extends DataInput {

	/*
	 * Tab 0 
	 */
	public static final String UNIT_NUMBER = "UNIT_NUMBER";
	/**
	 * SUBJECT_CODE, UNIT_NUMBER and DOB are registered only on a data-entry form; a mining form
	 * never puts them into fields.
	 */
	public static final String SUBJECT_CODE = "SUBJECT_CODE";
	public static final String GENDER = "GENDER";
	public static final String DOB = "DOB";
	public static final String AGE_WHEN_IMAGED = "AGE_WHEN_IMAGED";
	/**
	 * Only a mining form registers this key, for a button group whose action commands are "1", "3"
	 * or "5".
	 */
	public static final String AGE_WHEN_IMAGED_RANGE = "AGE_WHEN_IMAGED_RANGE";
	public static final String CAMERA_TYPE = "CAMERA_TYPE";

	/*
	 * Tab 1
	 */
	public static final String SYMPTON_DURATION = "SYMPTON_DURATION";
	/**
	 * SYMPTON_DURATION and ATYPICAL_FEATURES are registered only when not mining, so on a search
	 * form the Parkinsonism tab starts at the yes/no questions.
	 */
	public static final String ATYPICAL_FEATURES = "ATYPICAL_FEATURES";
	public static final String BRADYKINESIA = "BRADYKINESIA";
	public static final String REST_TREMOR = "REST_TREMOR";
	public static final String POSTURAL_TREMOR = "POSTURAL_TREMOR";
	public static final String RIGIDITY = "RIGIDITY";
	public static final String POSTURAL_INSTABILITY = "POSTURAL_INSTABILITY";
	public static final String ASSYMETRY = "ASSYMETRY";
	/**
	 * Left out of the PARKINSON_VALUES array, unlike the six yes/no features above it.
	 */
	public static final String TREMORS_DOMINANT_SIDE = "TREMORS_DOMINANT_SIDE";

	/*
	 * Tab 2
	 */
	public static final String DEMENTIA_PREDATES_PARKINSONS = "DEMENTIA_PREDATES_PARKINSONS";
	/**
	 * Holds a score chosen from 0 to 30. The dementia widgets are registered on both forms, though
	 * the tab is disabled when mining.
	 */
	public static final String MMSE = "MMSE";

	/*
	 * Tab 3
	 */
	public static final String HYPERTENSION = "HYPERTENSION";
	public static final String SMOKER = "SMOKER";
	public static final String MI_ANGINA = "MI_ANGINA";
	public static final String PERIPHERAL_VASCULAR_DISEASE = "PERIPHERAL_VASCULAR_DISEASE";
	public static final String TIA_OF_STROKE = "TIA_OF_STROKE";
	public static final String DIABETES = "DIABETES";


	/*
	 * Tab 4
	 */
	public static final String QUANTISPECT_VALUES = "QUANTISPECT_VALUES";
	/**
	 * Each _RANGE key in this block is registered only on a mining form, for a "+/-" text field
	 * placed beside the value it widens.
	 */
	public static final String ABERDEEN_QUANT_RIGHT= "ABERDEEN_QUANT_RIGHT";
	public static final String ABERDEEN_QUANT_RIGHT_RANGE = "ABERDEEN_QUANT_RIGHT_RANGE";
	public static final String ABERDEEN_QUANT_LEFT = "ABERDEEN_QUANT_LEFT";
	public static final String ABERDEEN_QUANT_LEFT_RANGE = "ABERDEEN_QUANT_LEFT_RANGE";

	public static final String ABERDEEN_NS_EW_RATIO_RIGHT = "ABERDEEN_NS_EW_RATIO_RIGHT";
	public static final String ABERDEEN_NS_EW_RATIO_RIGHT_RANGE = "ABERDEEN_NS_EW_RATIO_RIGHT_RANGE";
	public static final String ABERDEEN_NS_EW_RATIO_LEFT = "ABERDEEN_NS_EW_RATIO_LEFT";
	public static final String ABERDEEN_NS_EW_RATIO_LEFT_RANGE = "ABERDEEN_NS_EW_RATIO_LEFT_RANGE";

	public static final String ABERDEEN_SIZE_RIGHT = "ABERDEEN_SIZE_RIGHT";
	public static final String ABERDEEN_SIZE_RIGHT_RANGE = "ABERDEEN_SIZE_RIGHT_RANGE";
	public static final String ABERDEEN_SIZE_LEFT = "ABERDEEN_SIZE_LEFT";
	public static final String ABERDEEN_SIZE_LEFT_RANGE = "ABERDEEN_SIZE_LEFT_RANGE";

	/**
	 * The four shape keys, values and ranges alike, are registered only on a mining form.
	 */
	public static final String ABERDEEN_SHAPE_LEFT = "ABERDEEN_SHAPE_LEFT";
	public static final String ABERDEEN_SHAPE_LEFT_RANGE = "ABERDEEN_SHAPE_LEFT_RANGE";
	public static final String ABERDEEN_SHAPE_RIGHT = "ABERDEEN_SHAPE_RIGHT";
	public static final String ABERDEEN_SHAPE_RIGHT_RANGE = "ABERDEEN_SHAPE_RIGHT_RANGE";

	/**
	 * Registered on both forms, with no range field on either.
	 */
	public static final String VISUAL_GRADING_LEFT = "VISUAL_GRADING_LEFT";
	public static final String VISUAL_GRADING_RIGHT = "VISUAL_GRADING_RIGHT";

	/**
	 * VASCULAR_VALUES, PARKINSON_VALUES and QUANTISPECT_VALUES map in fields to String arrays of
	 * other keys rather than to widgets. QUANTISPECT_VALUES is also the prefix of the region keys,
	 * such as "QUANTISPECT_VALUES[1]".
	 */
	public static final String VASCULAR_VALUES = "VASCULAR_VALUES";
	public static final String PARKINSON_VALUES = "PARKINSON_VALUES";

	/**
	 * Registered in the constructor rather than in a setup method, and given no FieldHolder row.
	 */
	public static final String COMMENTS = "COMMENTS";

	/**
	 * some fields differ depending on whether or not the user is viewing the data input for
	 * filling in or performing a search
	 */
	private boolean mining = false;

	/**
	 * creates a data input pane for parkinsonism
	 * @param mining whether or not the pane is being used to fill in data or to perform a search
	 */
	public ParkinsonsDataInput(boolean mining) {
		super();		
		// Must be assigned before the setup calls below, because each of them reads mining to
		// decide which widgets to build.
		this.mining = mining;

		// The setup order fixes the order of rows in fieldHolders. Each row carries its own tab
		// number, and the panels below are built only once all rows exist.
		setupGeneral(	fieldHolders );
		setupParkinsonism( 	fieldHolders );
		setupDementia( 	fieldHolders );
		setupVascular(	fieldHolders );
		setupImaging( 	fieldHolders );

		//set up the tabbed pane 
		JTabbedPane pane =  new JTabbedPane();
		add(pane);

		//add the tabs
		pane.addTab("General",
				makeFieldListPanel("", fieldHolders, 0));
		pane.addTab("Parkinsonism Features",
				makeFieldListPanel("", fieldHolders, 1));
		pane.addTab("Dementia Features",
				makeFieldListPanel("", fieldHolders, 2));
		// Disabled immediately after it is added, while it sits at index 2, so on a search form
		// the dementia questions cannot be opened.
		if( mining ) {
			pane.setEnabledAt(2, false);
		}
		pane.addTab("Vascular Risks",
				makeFieldListPanel("", fieldHolders, 3));
		pane.addTab("Imaging Parametrics",
				makeFieldListPanel("", fieldHolders, 4));

		// set up the comments tab
		JPanel commentPanel = new JPanel();
		commentPanel.setBorder(BorderFactory.createTitledBorder( BorderFactory.createLineBorder(Color.black), "Comments"));
		// A 12-row by 40-column text area, registered under COMMENTS on both forms.
		JTextArea comments = new JTextArea(12, 40);
		// add it to the list of fields with the correct ID
		fields.put( COMMENTS, comments );
		commentPanel.add( comments );
		// add the tab
		pane.addTab("Comments", commentPanel);
		// disable on a mined form
		if( mining ) {
			// Index 5 is the Comments tab, the sixth tab added.
			pane.setEnabledAt(5, false);
		}
	}

	/**
	 * general tab
	 * @param list the list of field holders
	 */
	private void setupGeneral(List list) {

		// add the unit number if not mining ( ie not a search )
		if( !mining ) {
			// The leading 0 matches the index given to makeFieldListPanel for the General tab, and
			// the widget is registered in fields under the same key as its row.
			FieldHolder FH = new FieldHolder(0, "Unit Number:", UNIT_NUMBER, new JTextField(15));			
			fields.put( UNIT_NUMBER, FH.component );			
			list.add( FH );
		}

		//Subject Code
		//only for new data, never for mining
		if( !mining ) {
			JTextField jtf =  new JTextField(15);
			jtf.setToolTipText("Use the nuclear medicine imaging code.");
			fields.put( SUBJECT_CODE, jtf );
			list.add( new FieldHolder(0, "Subject Code:", SUBJECT_CODE, jtf) );
		}

		//Gender
		ButtonGroup group = new ButtonGroup();
		// Action commands M and F identify the chosen button. Neither is preselected, so the group
		// starts with no selection.
		JRadioButton male = new JRadioButton("Male");
		male.setActionCommand("M"); 
		group.add(male);
		JRadioButton female = new JRadioButton("Female");
		female.setActionCommand("F");
		group.add(female);			
		fields.put( GENDER, group );
		list.add( new FieldHolder(0, "Gender:", GENDER, group) );

		// DOB is only added when not mining
		if( !mining ) {
			FieldHolder FH = new FieldHolder(0, "DoB", DOB, new JTextField(8));
			fields.put( DOB, FH.component );			
			list.add( FH );
		}

		//Age when imaged
		FieldHolder FH = new FieldHolder(0, "Age at time of imaging:", AGE_WHEN_IMAGED, new JTextField(3));
		// Age is registered on both forms. FH is reused for the camera row further down.
		fields.put( AGE_WHEN_IMAGED, FH.component );			
		list.add( FH );

		// age when imaged plus or minus a range when mining
		if( mining ) {
			// On a search form the age is widened by one of three ranges whose action command
			// carries the number of years; for example, choosing "+/- 3 Years" gives "3". None is
			// preselected.
			ButtonGroup ageRangeButtons = new ButtonGroup();
			JRadioButton year1 = new JRadioButton("+/- 1 Year");
			year1.setActionCommand("1"); 
			ageRangeButtons.add(year1);
			JRadioButton year3 = new JRadioButton("+/- 3 Years");
			year3.setActionCommand("3"); 
			ageRangeButtons.add(year3);
			JRadioButton year5 = new JRadioButton("+/- 5 Years");
			year5.setActionCommand("5"); 
			ageRangeButtons.add(year5);
			FieldHolder yearButtons = new FieldHolder(0, "Range of Ages:", AGE_WHEN_IMAGED_RANGE, ageRangeButtons);
			fields.put( AGE_WHEN_IMAGED_RANGE, yearButtons.component);			
			list.add( yearButtons );
		}

		//Camera type
		String[] cameras = {"Marconi Prism 2000", "Marconi Prism 3000", "Marconi Axis (dual headed camera)", 
				"Marconi Irix (Triple headed camera)", "IGE 400AC (Single Headed)", "IGE Millennium (Single Headed)", 
				"SMV Dual Headed", "Siemens ECAM", "Siemens Diacam", "Siemens MultiSPECT3", "Elscint Helix HR",
		"Elscint Varicam / GE Millenium VG", "Toshiba 7100/7200", "Adac Vertex Plus", "Other"};
		// The camera list has 15 entries, the last one being Other; a new JComboBox shows the
		// first entry as selected.
		FH = new FieldHolder( 0, "Gamma Camera Used:", CAMERA_TYPE, new JComboBox(cameras));
		if( mining ) {
			// temporarily make this editable to select an 'ALL' option
			JComboBox combo = (JComboBox) FH.component;
			// A JComboBox accepts a selected item that is not in its list only while it is
			// editable. Editing is switched on so that "ALL", which is not a camera entry, can be
			// shown, and then switched off so the user can only pick from the list.
			combo.setEditable(true);
			combo.setSelectedItem("ALL");
			combo.setEditable(false);
		}
		fields.put( CAMERA_TYPE, FH.component );
		list.add( FH );

	}

	/**
	 * parkinsonism features tab
	 * @param list the list of FieldHolders to add to
	 */
	private void setupParkinsonism( List list ) {

		//Duration of symptoms		
		if( !mining ) {
			// The duration row is a group holding the text field and a "months" label, wrapped in
			// one outer row on tab 1 with an empty key. Only the inner text field is registered in
			// fields.
			FieldHolderGroup group = new FieldHolderGroup();			
			FieldHolder FH = new FieldHolder( 0, "L:", SYMPTON_DURATION, new JTextField(5) );
			group.add( FH );
			fields.put( SYMPTON_DURATION, FH.component );
			group.add( new FieldHolder(0, "", "",new JLabel("months")) );
			list.add(new FieldHolder( 1, "Duration of Symptoms:", "", group));
		}

		//Atypical features		
		if( !mining ) {
			// Six choices, beginning with None, which the new combo shows as selected.
			String[] features = {"None", "Cerebellar", "Pyramidal", "Autonomic", "Supranuclear gaze", "Palsy"};
			FieldHolder FH = new FieldHolder( 1, "Atypical Features:", ATYPICAL_FEATURES, new JComboBox(features));
			fields.put( ATYPICAL_FEATURES, FH.component );
			list.add( FH );
		}


		//Bradykinesia
		ButtonGroup group = new ButtonGroup();
		// Each yes/no feature uses action commands 1 and 0 with no button preselected, so an
		// untouched question has no selection. The five groups that follow repeat this pattern.
		JRadioButton yes = new JRadioButton("Yes");
		yes.setActionCommand("1"); 
		group.add(yes);
		JRadioButton no = new JRadioButton("No");
		no.setActionCommand("0");
		group.add(no);			
		fields.put( BRADYKINESIA, group );
		list.add( new FieldHolder(1, "Bradykinesia:", BRADYKINESIA, group) );


		//Rest Tremor
		group = new ButtonGroup();
		JRadioButton rtYes = new JRadioButton("Yes");
		rtYes.setActionCommand("1"); 
		group.add(rtYes);
		JRadioButton rtNo = new JRadioButton("No");
		rtNo.setActionCommand("0");
		group.add(rtNo);			
		fields.put( REST_TREMOR, group );
		list.add( new FieldHolder(1, "Rest Tremor:", REST_TREMOR, group) );

		//Postural Tremor
		group = new ButtonGroup();
		JRadioButton ptYes = new JRadioButton("Yes");
		ptYes.setActionCommand("1"); 
		group.add(ptYes);
		JRadioButton ptNo = new JRadioButton("No");
		ptNo.setActionCommand("0");
		group.add(ptNo);			
		fields.put( POSTURAL_TREMOR, group );
		list.add( new FieldHolder(1, "Postural Tremor:", POSTURAL_TREMOR, group) );

		//Rigidity

		group = new ButtonGroup();
		JRadioButton riYes = new JRadioButton("Yes");
		riYes.setActionCommand("1"); 
		group.add(riYes);
		JRadioButton riNo = new JRadioButton("No");
		riNo.setActionCommand("0");
		group.add(riNo);			
		fields.put( RIGIDITY, group );
		list.add( new FieldHolder(1, "Rigidity:", RIGIDITY, group) );

		//Postural Instability
		group = new ButtonGroup();
		JRadioButton piYes = new JRadioButton("Yes");
		piYes.setActionCommand("1"); 
		group.add(piYes);
		JRadioButton piNo = new JRadioButton("No");
		piNo.setActionCommand("0");
		group.add(piNo);			
		fields.put( POSTURAL_INSTABILITY, group );
		list.add( new FieldHolder(1, "Postural Instability:", POSTURAL_INSTABILITY, group) );

		//Assymetry
		group = new ButtonGroup();
		JRadioButton asYes = new JRadioButton("Yes");
		asYes.setActionCommand("1"); 
		group.add(asYes);
		JRadioButton asNo = new JRadioButton("No");
		asNo.setActionCommand("0");
		group.add(asNo);			
		fields.put( ASSYMETRY, group );
		list.add( new FieldHolder(1, "Asymmetry:", ASSYMETRY, group) );

		//Side where tremors dominate
		group = new ButtonGroup();
		// Three choices with commands L, R and the empty string. N/A is preselected, so unlike the
		// yes/no groups this one starts with a selection.
		JRadioButton LYes = new JRadioButton("Left");
		LYes.setActionCommand("L"); 
		group.add(LYes);
		JRadioButton RNo = new JRadioButton("Right");
		RNo.setActionCommand("R");
		group.add(RNo);			
		JRadioButton NA = new JRadioButton("N/A");
		NA.setActionCommand(""); 
		group.add(NA);
		NA.setSelected(true);
		fields.put( TREMORS_DOMINANT_SIDE, group );
		list.add( new FieldHolder(1, "(Side where tremors dominate) :", TREMORS_DOMINANT_SIDE, group) );

		//set the list of parkinson values by adding them all together
		String[] parkValues = {
				BRADYKINESIA,
				REST_TREMOR,
				POSTURAL_TREMOR,
				RIGIDITY,
				POSTURAL_INSTABILITY,
				ASSYMETRY,
		};
		//place the new field in the list
		fields.put( PARKINSON_VALUES, parkValues );

	}

	/**
	 * dementia tab
	 * @param list the list of field holders to add to
	 */
	private void setupDementia( List list ) {


		//MMSE
		String[] options = new String[31];
		// Fills options with the 31 strings "0" to "30", each at the index equal to its score; for
		// example, options[24] is "24".
		for(int i=0; i<=30; i++) { options[i] = Integer.toString(i); }
		JComboBox combo = new JComboBox(options);
		// Not editable, so only those 31 scores can be chosen, and score 0 is selected on
		// creation.
		combo.setEditable(false);
		FieldHolder FH = new FieldHolder(2, "MMSE:", MMSE, combo );
		fields.put( MMSE, combo );
		list.add( FH );		

		//Dementia preceeding parkinson's symptons
		ButtonGroup group = new ButtonGroup();
		JRadioButton rtYes = new JRadioButton("Yes");
		// Commands Y, N and the empty string, with N/A preselected. Unlike the other yes/no
		// questions, these use letters rather than 1 and 0.
		rtYes.setActionCommand("Y"); 
		group.add(rtYes);
		JRadioButton rtNo = new JRadioButton("No");
		rtNo.setActionCommand("N");
		group.add(rtNo);
		JRadioButton rtNA = new JRadioButton("N/A");
		rtNA.setActionCommand("");
		rtNA.setSelected(true);
		group.add(rtNA);		
		fields.put( DEMENTIA_PREDATES_PARKINSONS, group );
		list.add( new FieldHolder( 2, "Dementia predates Parkinson\u2019s features by more than 1 year?", DEMENTIA_PREDATES_PARKINSONS, group) );

	}

	/**
	 * vascular risks tab
	 * @param list the list of field holders to add to
	 */
	private void setupVascular( List list ) {

		//Hypertension
		ButtonGroup group = new ButtonGroup();
		// Follows the same yes/no pattern as the Parkinsonism tab: commands 1 and 0, nothing
		// preselected, and rows on tab 3.
		JRadioButton yes = new JRadioButton("Yes");
		yes.setActionCommand("1"); 
		group.add(yes);
		JRadioButton no = new JRadioButton("No");
		no.setActionCommand("0");
		group.add(no);			
		fields.put( HYPERTENSION, group );
		list.add( new FieldHolder(3, "Hypertension:", HYPERTENSION, group) );


		//Smoker
		group = new ButtonGroup();
		JRadioButton rtYes = new JRadioButton("Yes");
		rtYes.setActionCommand("1"); 
		group.add(rtYes);
		JRadioButton rtNo = new JRadioButton("No");
		rtNo.setActionCommand("0");
		group.add(rtNo);			
		fields.put( SMOKER, group );
		list.add( new FieldHolder(3, "Smoker:", SMOKER, group) );

		//MI /Angina
		group = new ButtonGroup();
		JRadioButton ptYes = new JRadioButton("Yes");
		ptYes.setActionCommand("1"); 
		group.add(ptYes);
		JRadioButton ptNo = new JRadioButton("No");
		ptNo.setActionCommand("0");
		group.add(ptNo);			
		fields.put( MI_ANGINA, group );
		list.add( new FieldHolder(3, "MI/Angina:", MI_ANGINA, group) );

		//Peripheral vascular disease
		group = new ButtonGroup();
		JRadioButton riYes = new JRadioButton("Yes");
		riYes.setActionCommand("1"); 
		group.add(riYes);
		JRadioButton riNo = new JRadioButton("No");
		riNo.setActionCommand("0");
		group.add(riNo);			
		fields.put( PERIPHERAL_VASCULAR_DISEASE, group );
		list.add( new FieldHolder(3, "Peripheral vascular disease:", PERIPHERAL_VASCULAR_DISEASE, group) );

		//TIA / Stroke
		group = new ButtonGroup();
		JRadioButton piYes = new JRadioButton("Yes");
		piYes.setActionCommand("1"); 
		group.add(piYes);
		JRadioButton piNo = new JRadioButton("No");
		piNo.setActionCommand("0");
		group.add(piNo);			
		fields.put( TIA_OF_STROKE, group );
		list.add( new FieldHolder(3, "TIA of Stroke:", TIA_OF_STROKE, group) );

		//Diabetes
		group = new ButtonGroup();
		JRadioButton asYes = new JRadioButton("Yes");
		asYes.setActionCommand("1"); 
		group.add(asYes);
		JRadioButton asNo = new JRadioButton("No");
		asNo.setActionCommand("0");
		group.add(asNo);			
		fields.put( DIABETES, group );
		list.add( new FieldHolder(3, "Diabetes:", DIABETES, group) );


		//load vascular options together
		String[] vascularFields = {
				HYPERTENSION,
				SMOKER,
				MI_ANGINA,
				PERIPHERAL_VASCULAR_DISEASE,
				TIA_OF_STROKE,
				DIABETES
		};
		// Maps to the six keys above, in the order their rows were added.
		fields.put( VASCULAR_VALUES, vascularFields );
	}

	/**
	 * imaging tab
	 * @param list the list of field holders to add to
	 */
	private void setupImaging( List list ) {

		// insert visual grading 
		FieldHolderGroup fhg = new FieldHolderGroup();
		// Each left/right pair sits in one FieldHolderGroup so that the two share a single row.
		// The inner holders use 0, while the outer row uses 4 for the imaging tab and an empty
		// key.
		FieldHolder fh = new FieldHolder(0, "L:", ABERDEEN_SIZE_LEFT, new JTextField(5));
		fhg.add(fh);
		fields.put( VISUAL_GRADING_LEFT, fh.component );
		fh = new FieldHolder(0, "R:", VISUAL_GRADING_RIGHT, new JTextField(5));
		fhg.add(fh);
		fields.put( VISUAL_GRADING_RIGHT, fh.component );
		list.add( new FieldHolder(4, "Visual Grading:","", fhg));

		//Aberdeen Two box ROI
		fhg = new FieldHolderGroup();
		fh = new FieldHolder(0, "L:", ABERDEEN_SIZE_LEFT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_SIZE_LEFT, fh.component );
		// On a search form each value is followed by a 3-column "+/-" field, so the row reads L,
		// +/-, R, +/-. A data-entry form gets only L and R.
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_SIZE_LEFT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_SIZE_LEFT_RANGE, fh.component );				
		}
		fh = new FieldHolder(0, "R:", ABERDEEN_SIZE_RIGHT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_SIZE_RIGHT, fh.component );
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_SIZE_RIGHT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_SIZE_RIGHT_RANGE, fh.component );				
		}
		list.add( new FieldHolder(4, "2 box roi:","", fhg));

		//NS/EW ratio striatum
		fhg = new FieldHolderGroup();
		// Same layout as the size row, using the ratio keys and their ranges.
		fh = new FieldHolder(0, "L:", ABERDEEN_NS_EW_RATIO_LEFT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_NS_EW_RATIO_LEFT, fh.component ); 
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_NS_EW_RATIO_LEFT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_NS_EW_RATIO_LEFT_RANGE, fh.component );				
		}
		fh = new FieldHolder(0, "R:", ABERDEEN_NS_EW_RATIO_RIGHT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_NS_EW_RATIO_RIGHT, fh.component );
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_NS_EW_RATIO_RIGHT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_NS_EW_RATIO_RIGHT_RANGE, fh.component );				
		}
		list.add( new FieldHolder(4, "cresent roi Striatum:","", fhg));

		//Shape of striatum

		// don't add shape of striatum if not mining
		if( mining ) {
			// This is the only place the shape widgets and their range fields are created.
			fhg= new FieldHolderGroup();
			fh = new FieldHolder(0, "L:", ABERDEEN_SHAPE_LEFT, new JTextField(5));
			fhg.add(fh);
			fields.put( ABERDEEN_SHAPE_LEFT, fh.component );
			if( mining  ) {
				//add value range fields			
				fh = new FieldHolder(0, "+/-", ABERDEEN_SHAPE_LEFT_RANGE, new JTextField(3));
				fhg.add(fh);
				fields.put( ABERDEEN_SHAPE_LEFT_RANGE, fh.component );				
			}
			fh = new FieldHolder(0, "R:", ABERDEEN_SHAPE_RIGHT, new JTextField(5));
			fhg.add(fh);
			fields.put( ABERDEEN_SHAPE_RIGHT, fh.component );
			if( mining  ) {
				//add value range fields			
				fh = new FieldHolder(0, "+/-", ABERDEEN_SHAPE_RIGHT_RANGE, new JTextField(3));
				fhg.add(fh);
				fields.put( ABERDEEN_SHAPE_RIGHT_RANGE, fh.component );				
			}
			list.add( new FieldHolder(4, "cresent roi putemen caudate ratio:","", fhg));
		}

		// quant putamen

		fhg = new FieldHolderGroup();
		// Same layout as the size row, using the quant keys and their ranges.
		fh = new FieldHolder(0, "L:", ABERDEEN_QUANT_LEFT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_QUANT_LEFT, fh.component );
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_QUANT_LEFT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_QUANT_LEFT_RANGE, fh.component );				
		}
		fh = new FieldHolder(0, "R:", ABERDEEN_QUANT_RIGHT, new JTextField(5));
		fhg.add(fh);
		fields.put( ABERDEEN_QUANT_RIGHT, fh.component );
		if( mining  ) {
			//add value range fields			
			fh = new FieldHolder(0, "+/-", ABERDEEN_QUANT_RIGHT_RANGE, new JTextField(3));
			fhg.add(fh);
			fields.put( ABERDEEN_QUANT_RIGHT_RANGE, fh.component );				
		}
		list.add( new FieldHolder(4, "cresent roi Putemen:","", fhg));


		// add the quantispect regions only if not mining

		if( !mining ) {		

			// quantiSPECT rois
			String[] regions = new String[16];
			// Four passes, with i = 0, 4, 8 and 12, each building one row of four fields, for 16
			// regions in all.
			for(int i=0; i<16; i+=4) {

				//make a group holding regions
				fhg = new FieldHolderGroup();

				// j runs from 1 to 4, so the region number i+j covers 1 to 16 once each; for
				// example, i = 8 and j = 3 give region 11. Labels are zero-padded below 10, so
				// region 3 is labelled "03:" and region 11 is labelled "11:".
				for(int j=1; j<=4; j++) {

					//add the field to the group
					fh = new FieldHolder(0, i+j<10 ? "0"+(i+j)+":" : (i+j)+":", QUANTISPECT_VALUES+"["+(i+j)+"]", new JTextField(5));			
					fhg.add(fh);
					// The field is registered under the same bracketed key its holder uses, for
					// example "QUANTISPECT_VALUES[11]".
					fields.put( QUANTISPECT_VALUES+"["+(i+j)+"]", fh.component );
					// The regions index is the region number minus 1, so region 1 lands at index 0
					// and region 16 at index 15.
					regions[i+j-1] = QUANTISPECT_VALUES+"["+( i+j )+"]";			

				}

				// Only the first row carries the title; the other three rows get an empty label.
				if( i == 0 ) {
					// first title
					list.add( new FieldHolder(4, "QuantiSPECT values", "", fhg ));
				}else {
					list.add( new FieldHolder(4,"", "", fhg) );
				}
				// Re-put on every pass with the same array object, so after the last pass the key
				// maps to all 16 region keys. Only a data-entry form registers it.
				fields.put( QUANTISPECT_VALUES, regions );

			}

		}
	}

	/**
	 * just used to test this pane
	 * @param args not applicable
	 */
	public static void main(String[] args){

		// Shows a data-entry form (mining false) in a fixed-size window; closing the window exits
		// the JVM.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ParkinsonsDataInput pdi = new ParkinsonsDataInput(false);

		frame.getContentPane().add(pdi);
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
	}

	//GETTERS //SETTERS//

	// Subject Code
	public String getSubjectCode() { return getHeader(SUBJECT_CODE); };
	/**
	 * Subject code and unit number are registered only on a data-entry form, so on a mining form
	 * no widget is behind these accessors.
	 */
	public void setSubjectCode(String number){ setHeader(SUBJECT_CODE, number); };

	//Unit Number
	public String getUnitNum() { return getHeader(UNIT_NUMBER); };
	public void setUnitNum(String name){ setHeader(UNIT_NUMBER, name); };

	//Gender
	public String getGender() { return getHeader(GENDER); };
	/**
	 * Gender is read and written through the M and F action commands of its button group, as
	 * registered under GENDER.
	 */
	public void setGender(String gender){ setHeader(GENDER, gender); };

	//Age at time image taken
	public String getAge() { return getHeader(AGE_WHEN_IMAGED); };
	public void setAge(String age){ setHeader(AGE_WHEN_IMAGED, age); }

	//Gamma Camera Used
	public String getCameraType() { return getHeader(CAMERA_TYPE); };
	public void setCameraType(String type){ setHeader(CAMERA_TYPE, type); };

	//Duration of symptoms
	public String getSymptomDuration() { return getHeader(SYMPTON_DURATION); };
	/**
	 * Both duration accessors use SYMPTON_DURATION, which a mining form never registers; the same
	 * holds for ATYPICAL_FEATURES below.
	 */
	public void setSymptonDuration(String newDuration){ setHeader(SYMPTON_DURATION, newDuration); }

	//Atypical Features
	public String getAtypicalFeatures() { return getHeader(ATYPICAL_FEATURES); };
	public void setAtypicalFeatures(String newAtypical){ setHeader(ATYPICAL_FEATURES, newAtypical); }

	//parkinson values
	public String getParkinsonsValues() { return getHeader(PARKINSON_VALUES); }
	/**
	 * PARKINSON_VALUES maps to an array of six keys rather than to a widget, so what these
	 * accessors read and write depends on how getHeader and setHeader treat an array entry.
	 */
	public void setParkinsonsValues(String values) { setHeader(PARKINSON_VALUES, values ); }

	//side where tremors dominate
	public String getTremorOrigination() { return getHeader(TREMORS_DOMINANT_SIDE); }
	/**
	 * The N/A choice carries an empty action command, which distinguishes it from L and R.
	 */
	public void setTremorOrigination(String Side) {setHeader(TREMORS_DOMINANT_SIDE, Side); }

	//vascular values
	public String getVascularValues() { return getHeader(VASCULAR_VALUES); }
	/**
	 * Like PARKINSON_VALUES, this key maps to an array of six keys rather than to a single widget.
	 */
	public void setVascularValues(String values ){ setHeader(VASCULAR_VALUES, values); }

	// dementia fields
	public String getMMSEValue() { return getHeader(MMSE); }
	/**
	 * The MMSE combo lists only "0" to "30" and is not editable.
	 */
	public void setMMSEValue(String values){ setHeader(MMSE, values); }

	public String getDementiaPredateParkinsons() { return getHeader(DEMENTIA_PREDATES_PARKINSONS); }
	/**
	 * These widgets are registered on both forms, even though the dementia tab is disabled when
	 * mining.
	 */
	public void setDementiaPredateParkinsons (String value){ setHeader(DEMENTIA_PREDATES_PARKINSONS, value); }


	//VISUAL_GRADING_LEFT
	public String getLeftVisualGrading() {return getHeader(VISUAL_GRADING_LEFT); }
	/**
	 * Visual grading has no range field, so these accessors behave the same on both forms.
	 */
	public void setLeftVisualGrading(String value){
		setHeader(VISUAL_GRADING_LEFT, value); }

	public String getRightVisualGrading() {return getHeader(VISUAL_GRADING_RIGHT); }
	public void setRightVisualGrading(String value){
		setHeader(VISUAL_GRADING_RIGHT, value); }

	//Aberdeen two box roi
	public String getLeftSize() {return getHeader(ABERDEEN_SIZE_LEFT); }
	/**
	 * Only the value fields have accessors; the _RANGE fields added on a search form are reachable
	 * only through their keys.
	 */
	public String getRightSize() {return getHeader(ABERDEEN_SIZE_RIGHT); }

	//NS/EW striatum ratio
	public String getLeftRatio() { return getHeader(ABERDEEN_NS_EW_RATIO_LEFT); }
	public String getRightRatio() { return getHeader(ABERDEEN_NS_EW_RATIO_RIGHT); }

	//Quant putamen
	public String getLeftQuant() { return getHeader(ABERDEEN_QUANT_LEFT); }
	public String getRightQuant() { return getHeader(ABERDEEN_QUANT_RIGHT); }

	//setters
	public void setLeftSize(String value) {setHeader(ABERDEEN_SIZE_LEFT, value);}
	/**
	 * The size, ratio and quant setters use the same keys as the getters above.
	 */
	public void setRightSize(String value){setHeader(ABERDEEN_SIZE_RIGHT,value);}

	public void setLeftRatio(String value){setHeader(ABERDEEN_NS_EW_RATIO_LEFT,value);}
	public void setRightRatio(String value){setHeader(ABERDEEN_NS_EW_RATIO_RIGHT,value);}

	public void setLeftQuant(String value){setHeader(ABERDEEN_QUANT_LEFT,value);}
	public void setRightQuant(String value){setHeader(ABERDEEN_QUANT_RIGHT,value);}

	//Quantispect
	public String getQuantispectValues() { return getHeader(QUANTISPECT_VALUES); }
	/**
	 * QUANTISPECT_VALUES is registered only on a data-entry form, and it maps to an array of the
	 * 16 region keys.
	 */
	public void setQuantispectValues(String values){ setHeader(QUANTISPECT_VALUES, values); }

	// comments

	public String getComments() { return getHeader(COMMENTS); };
	/**
	 * The comments area is registered on both forms, although its tab is disabled when mining.
	 */
	public void setComments(String comments) { setHeader(COMMENTS, comments); };
	
}
