package ncase.swing.settings;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import ncase.util.NCaseUI;

/**
 * This is the tools options panel in the settings window.  It is used to
 * provide controls for specific properties under general headings.  Each
 * general heading then has specific subheadings.
 * <P>
 * This structure is very tightly coupled to the properties file and requires
 * an understanding of the properties file.
 */
public class ToolsPanel extends PrefsTreePanel implements TreeSelectionListener{

	private static final long serialVersionUID = 1L;
	private JTree tree;
	private DefaultMutableTreeNode top;
	
	public ToolsPanel() {
		initialisePanel();
		setFurniture();
		addFurniture();
		createNodes(top);
	}
	
	/**
	 * Panel initialisation
	 */
	private void initialisePanel() {
		top = new DefaultMutableTreeNode("Tools");
	    tree = new JTree(top);
	}
	
	/**
	 * Set panel furniture
	 */
	private void setFurniture() {
		//Listen for when the selection changes, allowing one selection at a time.
	    tree.addTreeSelectionListener(this);
	    tree.getSelectionModel().setSelectionMode
	            (TreeSelectionModel.SINGLE_TREE_SELECTION);
	}
	
	/**
	 * Add panel furniture
	 */
	private void addFurniture() {
		addTree(tree);
	}
	
	
	/**
	 * Creates a hierarchical structure of options for selection.  Items selected
	 * are loaded into the panel to the right for set up with changes being immediately
	 * reflected in the local properties.
	 * @param top the top branch of the hierarchy
	 */
	private void createNodes(DefaultMutableTreeNode top) {
	    DefaultMutableTreeNode setore = null;
	    DefaultMutableTreeNode root = null;
	    DefaultMutableTreeNode settings = null;

		DefaultMutableTreeNode diary = new DefaultMutableTreeNode("Diary");
		top.add(diary);
		
		DefaultMutableTreeNode settings_diary = new DefaultMutableTreeNode("Settings");
		diary.add(settings_diary);
		settings_diary.add(new DefaultMutableTreeNode("Working Week"));
		settings_diary.add(new DefaultMutableTreeNode("Symbols"));
		
		DefaultMutableTreeNode reporting = new DefaultMutableTreeNode("Reporting");
	    top.add(reporting);
		
	    DefaultMutableTreeNode settings_reporting = new DefaultMutableTreeNode("Settings");
	    reporting.add(settings_reporting);
	    settings_reporting.add(new DefaultMutableTreeNode("Report Destination"));
	    settings_reporting.add(new DefaultMutableTreeNode("Auto Print"));

	    DefaultMutableTreeNode ris = new DefaultMutableTreeNode("RIS");
	    top.add(ris);
	    
	    DefaultMutableTreeNode settings_ris = new DefaultMutableTreeNode("Settings");
	    ris.add(settings_ris);
	    settings_ris.add(new DefaultMutableTreeNode("Default RIS"));

	    DefaultMutableTreeNode hpwiz = new DefaultMutableTreeNode("Hanging Protocols");
	    top.add(hpwiz);

	    DefaultMutableTreeNode settings_hpwiz = new DefaultMutableTreeNode("Settings");
	    hpwiz.add(settings_hpwiz);
	    settings_hpwiz.add(new DefaultMutableTreeNode("Publish Destination"));
	    
	    //Only available if the key objects tool has been enabled.
	    if(NCaseUI.getBoolean("chosenSubset.enabled")) {
	    	DefaultMutableTreeNode keyobjects = new DefaultMutableTreeNode("Key Objects");
			top.add(keyobjects);
			
			DefaultMutableTreeNode settings_keyobjects = new DefaultMutableTreeNode("Settings");
			keyobjects.add(settings_keyobjects);

			settings_keyobjects.add(new DefaultMutableTreeNode("KO Destination"));
			settings_keyobjects.add(new DefaultMutableTreeNode("Save SC"));
			settings_keyobjects.add(new DefaultMutableTreeNode("Save Annotations"));
			settings_keyobjects.add(new DefaultMutableTreeNode("Burn Demographics"));
			settings_keyobjects.add(new DefaultMutableTreeNode("Include Screen"));
	    }
	}
	
	/**
	 * Calls method to update options pane based on changed value in JTree
	 * @param e Tree selection event
	 */
	public void valueChanged(TreeSelectionEvent e) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
           tree.getLastSelectedPathComponent();

		if (node == null) return;
		
		Object nodeInfo = node.getUserObject();
		TreeNode[] paths = node.getPath();
		int levels = node.getLevel();
		if(levels > 0) {
			if(paths[1].toString().equals("Diary")) {
				
				if(levels>1) {
					if(paths[2].toString().equals("Settings")) {
					if(levels>2) {
						if(paths[3].toString().equals("Working Week")) {
						String[] text = { "Tools - Diary - Settings - Working Week",
								"These settings allow the user to define the working week for the diary function.  Altering the days enabled and times here will adjust the times available for booking appointments in the diary",
								"",
								"- Select a day to define using the drop down menu and select the tick box if this day is a working day.",
								"- The day start and end times are specified using the drop down menus.",
								"- Reserved space at the start and end of the day in minutes can also be defined using the last set of drop down menus",
								"- Select the store button to write these settings to the local properties.",
								"", 
								"The settings are stored under the properties:",
								"Diary.workingweek[i].enabled",
								"Diary.workingweek[i].starttime",
								"Diary.workingweek[i].endtime",
								"Diary.workingweek[i].pretime",
								"Diary.workingweek[i].posttime",
								
								"Where i = the day of the week"
							};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new DiaryWorkingWeekSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());
							}
							else if(paths[3].toString().equals("Symbols")) {
								String[] text = { "Tools - Diary - Settings - Symbols",
									"These settings allow the user to define the current symbol field displayed over scheduled items in the diary and",
									"select an icon for specific values of that field that display over scheduled",
									"items in the diary",
									"",
									"The settings are stored under the properties:", "",
									"Diary.symbolField.fieldname=iconname - the name of the field used to match", 
									" symbols over scheduled items" +
									"Diary.Symbol.fieldname.value - where fieldname is the symbol fieldname and the value is a specific value for the field",
									"", 
									"\t eg Diary.Symbol.Modalities.CT=diary/1.png" };
								
								displayAbstractDoc(text);
								super.setOptionsPane(new DiaryImageKey(getOptionsPane().getSize()), super.getTreeSplitPane().getDividerLocation());
								}
						}
					else {
						displayAbstractDoc(new String[] {  });
						super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
						}
					}
					
					else if(paths[2].toString().equals("")) {
					}
					
					
				}
			else {
				displayAbstractDoc(new String[] {  });
				super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
			}
				
			}
			
			
			else if(paths[1].toString().equals("Reporting")) {
						if(levels>1) {
							if(paths[2].toString().equals("Settings")) {
								if(levels>2) {
									if(paths[3].toString().equals("Report Destination")) {
										String[] text = { "Tools - Reporting - Settings - Report Destination",
											"This options setting relates to the reporting tool in the image viewer.  This option allows the user to define where the report is sent to. ",
											"",
											"The option sets the Report.defaultDestination property to be a Dicom data-source selected from the drop down menu.",
											"",
											"To use Dicom Explorer for reporting requires the reporting tool to be enabled.  Contact Example Vendor support www.vendor-support.example for assistance."
											};
										
										displayAbstractDoc(text);
										super.setOptionsPane(new ReportDestinationSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
									}
									else if(paths[3].toString().equals("Auto Print")) {
										String[] text = { "Tools - Reporting - Settings - Auto Print",
											"This options setting relates to the reporting tool in the" +
											" image viewer.  This option allows the user to define whether the report" +
											" will autoprint or go into a viewer. ",
											"",
											"The option sets the Report.AutoPrint.enabled property to be either true or false." +
											"  Selecting to \"Turn on\" sets the property to true and the reporting tool will automatically" +
											" print when \"save and print\" is selected whereas selecting \"Turn off\"" +
											" sets the property to false and the reporting tool will launch a document viewer (eg. WordViewer).",
											"",
											"In order for the auto-print to work, Microsoft Word must be installed and the PrintDoc macro must have been imported.  " +
											"If the macro is not imported and this setting is enabled, Word will launch with the report but will not auto-print the report." +
											"  Contact Example Vendor support www.vendor-support.example for assistance."
											};
										
										displayAbstractDoc(text);
										super.setOptionsPane(new ReportAutoPrintEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
									}
									else if(paths[3].toString().equals("")) {
										
									}
								}
								else {
									displayAbstractDoc(new String[] {  });
									super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
								}
							}
							
							
							else if(paths[2].toString().equals("")) {
								
							}
						}
					else {
						displayAbstractDoc(new String[] {  });
						super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
					}
						
					}
			
			else if(paths[1].toString().equals("RIS")) {
				if(levels>1) {
					if(paths[2].toString().equals("Settings")) {
						if(levels>2) {
							if(paths[3].toString().equals("Default RIS")) {
								String[] text = { "Tools - Ris - Settings - Default RIS",
									"This options setting relates to the Image Information System.  This option allows the user to define the default system IIS or RIS. ",
									"",
									"The option sets the risservice.db property to be a RIS data-source selected from the drop down menu.",
									"",
									"To use Dicom Explorer for booking patients, the IIS/RIS has to be enabled.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new DefaultRisSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("")) {
								
							}
						}
						else {
							displayAbstractDoc(new String[] {  });
							super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
						}
					}
					
					
					else if(paths[2].toString().equals("")) {
						
					}
				}
			else {
				displayAbstractDoc(new String[] {  });
				super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
			}
				
			}
			
			
			else if(paths[1].toString().equals("Hanging Protocols")) {
				if(levels>1) {
					if(paths[2].toString().equals("Settings")) {
						if(levels>2) {
							if(paths[3].toString().equals("Publish Destination")) {
								String[] text = { "Tools - Hanging Protocols - Settings - Publish Destination",
									"This options setting relates to the hanging protocol wizard tool in the image viewer.  This option allows the user to define where the hanging protocols are sent to. ",
									"",
									"The option sets the HangingProtocol.lib property to be a Dicom data-source selected from the drop down menu.",
									"",
									"To use Hanging Protocols in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new HPWizPubDestinationSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("")) {
								
							}
						}
						else {
							displayAbstractDoc(new String[] {  });
							super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
						}
					}
					
					
					else if(paths[2].toString().equals("")) {
						
					}
				}
			else {
				displayAbstractDoc(new String[] {  });
				super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
			}
				
			}
			
			
			else if(paths[1].toString().equals("Key Objects")) {
				if(levels>1) {
					if(paths[2].toString().equals("Settings")) {
						if(levels>2) {
							if(paths[3].toString().equals("KO Destination")) {
								String[] text = { "Tools - Key Objects - Settings - KO Destination",
									"This options setting relates to the key objects tool in the image viewer.  This option allows the user to define where the key objects are sent to. ",
									"",
									"The option sets the ChosenSubset.path property to be a Dicom data-source selected from the drop down menu.",
									"",
									"To use Key Objects in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new KeyObjectDestinationSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("Save SC")) {
								String[] text = { "Tools - Key Objects - Settings - Save SC",
									"This options setting relates to the key objects tool in the" +
									" image viewer.  This option allows the user to define whether the key objects are saved as SC or not" +
									" (DICOM if not). ",
									"",
									"The option sets the chosenSubset.saveCapture property to be either true or false." +
									"  Selecting to \"Save SC\" sets the property to true and the KO will be saved as a screen capture," +
									" whereas selecting \"Don't save as SC\" sets the property to false and the KO will be" +
									" stored as a DICOM file the same as the original object.",
									"",
									"To use Key Objects in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new KOSaveTypeSelector(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("Save Annotations")) {
								String[] text = { "Tools - Key Objects - Settings - Save Annotations",
									"This options setting relates to the key objects tool in the" +
									" image viewer.  This option allows the user to define whether the key objects are saved" +
									" with any annotations that have been made or not. ",
									"",
									"The option sets the chosenSubset.saveAnnotations property to be either true or false." +
									"  Selecting to \"Save Annotations\" sets the property to true and the KO will be saved with" +
									" any annotations \"burned in\u0002 to the image, whereas selecting \"Don't Save Annotations\"" +
									" sets the property to false and the KO will be stored without any annotations.",
									"",
									"To use Key Objects in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new KOSaveAnnotationsEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("Burn Demographics")) {
								String[] text = { "Tools - Key Objects - Settings - Burn Demographics",
									"This options setting relates to the key objects tool in the" +
									" image viewer.  This option allows the user to define whether the key objects are saved" +
									" with the patient demographics \"burned into\" the image. ",
									"",
									"The option sets the chosenSubset.burnDemographics property to be either true or false." +
									"  Selecting to \"Burn Demographics\" sets the property to true and the KO will be saved with" +
									" the patient demographics included in the image, whereas selecting \"Don't Burn Demographics\"" +
									" sets the property to false and the KO will be stored with the demographics over the image.",
									"",
									"To use Key Objects in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new KOBurnDemographicsEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("Include Screen")) {
								String[] text = { "Tools - Key Objects - Settings - Include Screen",
									"This options setting relates to the key objects tool in the" +
									" image viewer.  This option allows the user to define whether the key objects include the" +
									" current screen for selection. ",
									"",
									"The option sets the chosenSubset.includeScreen property to be either true or false." +
									"  Selecting to \"Include Screen\" sets the property to true and the screen will be available to" +
									" be saved as a KO, whereas selecting \"Don't Include Screen\"" +
									" sets the property to false and the screen will not be available to be saved as a KO.",
									"",
									"To use Key Objects in Dicom Explorer requires the tool to be correctly configured.  Contact Example Vendor support www.vendor-support.example for assistance."
									};
								
								displayAbstractDoc(text);
								super.setOptionsPane(new KOIncludeScreenEnabler(super.getOptionsPane().getSize()).settingsSelectorPane(), super.getTreeSplitPane().getDividerLocation());										
							}
							else if(paths[3].toString().equals("")) {
								
							}
						}
						else {
							displayAbstractDoc(new String[] {  });
							super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
						}
					}
					
					
					else if(paths[2].toString().equals("")) {
						
					}
				}
			else {
				displayAbstractDoc(new String[] {  });
				super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
			}
				
			}
			
			else if(paths[1].toString().equals("")) {
				
			}
		
		}
		
		
		else {
			displayAbstractDoc(new String[] {  });
			super.setOptionsPane(new JPanel(), super.getTreeSplitPane().getDividerLocation());
		}
		
		if(getDebugStatus()) {
		System.out.println(nodeInfo.toString());
		}
	}
}
