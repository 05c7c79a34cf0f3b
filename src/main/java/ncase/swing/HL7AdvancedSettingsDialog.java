/*
 * Builds a modal dialog that edits the settings of one HL7 node, named by its facility/application
 * string, inside a shared Hdr property set, using three tabs: message forwarding rules,
 * HL7-to-DICOM mapping rules with a learn-from-node checklist, and the node's character set. Each
 * tab keeps its edits in its own widgets or buffers and writes them into the Hdr only when its
 * Apply button is pressed. Apply and Cancel on every tab end at the dialog's actionPerformed,
 * which hides the dialog. The mapping tab drives a JTree of generic HL7 segments and fields, marks
 * the fields allowed for the chosen DICOM tag as selectable, and can fill in field values from a
 * loaded example message. The forwarding tab reads indexed hl7cache.forward* entries, sets aside
 * the rules of other nodes, and on Apply rewrites all of them with fresh, compact indexes.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ncase.hl7.Hl7Message;
import ncase.query.InfoPanel;
import ncase.query.InfoPanelListener;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.EmptyStringTokenizer;
import ncase.util.HL7Charsets;
import ncase.util.HL7Node;
import ncase.util.HL7URL;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class HL7AdvancedSettingsDialog extends JDialog implements ActionListener {
	
	// Panel colors
	private static final Color CREAM = new Color(255,248,232);

	/**
	 * Default window of the TONIGHT schedule choice; itemStateChanged preselects these in the
	 * start and end combos, and setSchedule recognises the exact string "19:00-07:30" as TONIGHT.
	 * Both values must stay entries of DestinationsPanel.times, or setSelectedItem finds nothing
	 * to select.
	 */
	public static String TONIGHT_START = "19:00";
	public static String TONIGHT_END = "07:30";


	/**
	 * Shorthand for a dialog with isFromRule and showMapping both false, so the mapping tab starts
	 * disabled.
	 */
	public HL7AdvancedSettingsDialog(JDialog owner, Hdr props, String selectedFacApp){
		this(owner, props, selectedFacApp, false, false);
	}
	public HL7AdvancedSettingsDialog(JDialog owner, Hdr props, String selectedFacApp, boolean isFromRule){
		this(owner, props, selectedFacApp, isFromRule, false);
	}
	/**
	 * The third argument to super makes the dialog modal, so showing it blocks the caller until
	 * one of the tabs hides it. The dialog itself is passed to each tab as its exit listener,
	 * which is how a tab's Apply or Cancel closes the window.
	 */
	public HL7AdvancedSettingsDialog(JDialog owner, Hdr props, String selectedFacApp, boolean isFromRule, boolean showMapping){
		super(owner, NCaseUI.getTranslation("Advanced Properties for HL7 Node")+" "+selectedFacApp, true);

		JTabbedPane jtp = new JTabbedPane();

		Thumbnail tn = new Thumbnail(NCaseUI.getIcon("pingro.gif"));
		tn.setPreferredSize(new Dimension(28, 28));
		HL7ForwardingPanel hfp = new HL7ForwardingPanel(this, props, selectedFacApp, isFromRule, this);
		jtp.addTab(NCaseUI.getTranslation("HL7 Message Forwarding"), tn, hfp);

		// Each tab gets a second, disabled copy of its icon, because a disabled tab shows its
		// disabled icon instead of the normal one.
		tn = new Thumbnail(NCaseUI.getIcon("pingro.gif"));
		tn.setPreferredSize(new Dimension(28, 28));
		tn.setEnabled(false);
		jtp.setDisabledIconAt(0, tn);
		// When showMapping is true the forwarding tab at index 0 is disabled; otherwise it stays
		// enabled.
		if (showMapping) jtp.setEnabledAt(0, false);
		else jtp.setEnabledAt(0, true);

		tn = new Thumbnail(NCaseUI.getIcon("addreplacement.gif"));
		tn.setPreferredSize(new Dimension(28,28));
		jtp.addTab(NCaseUI.getTranslation("HL7 to DICOM Mapping"), tn, new Mapping(this, props, selectedFacApp, this));

		tn = new Thumbnail(NCaseUI.getIcon("addreplacement.gif"));
		tn.setPreferredSize(new Dimension(28,28));
		tn.setEnabled(false);
		jtp.setDisabledIconAt(1,tn);
		// The mapping tab (index 1) is usable only when the dialog is opened for messages coming
		// from the node.
		if (isFromRule) jtp.setEnabledAt(1, true);
		else jtp.setEnabledAt(1, false);

		tn = new Thumbnail(NCaseUI.getIcon("addtextfield.gif"));
		tn.setPreferredSize(new Dimension(28,28));
		jtp.addTab(NCaseUI.getTranslation("HL7 Charset"), tn, new Hl7Properties(this, props, selectedFacApp, this));

		tn = new Thumbnail(NCaseUI.getIcon("addtextfield.gif"));
		tn.setPreferredSize(new Dimension(28,28));
		tn.setEnabled(false);
		jtp.setDisabledIconAt(2,tn);

		setContentPane(jtp);

		// Fixed window size; the tabs use null layouts that place their children from this size in
		// their own doLayout methods.
		setSize(800, 640);
	}


	/**
	 * Scans every known node for the first one whose facility/application equals hl7Dest and
	 * returns {server, port, "true" or "false"} for its SSL flag. Returns null when no node
	 * matches, so callers must check before indexing the array. Entries that fail to parse are
	 * traced at level 2 and skipped, so one bad entry does not hide the ones after it.
	 */
	public static String[] getHostAndPortAndSSL(Hdr props, String hl7Dest) {
		Vector dests = HL7SettingsPanel.getAllKnownNodes(props);
		String node;
		HL7Node n;
		for (int i=0; i<dests.size(); i++) {
			node = (String)dests.elementAt(i);
			try {
				// Stored node entries use '=' where the HL7Node parser expects '/', so the
				// separators are converted before parsing.
				n = new HL7Node(node.replace('=', '/'));

				if (!hl7Dest.equals(n.getFacApp())) {
					continue;
				}
				return new String[] { n.getServer(), n.getPort(), n.isOverSSL()+"" };
			} catch (Exception e) {
				NCaseUI.trace("HL7AdvancedSettingsDialog", "getHostAndPortAndSSL: Unexpected Node Error:"+e, 2);
			}
		}
		return null;
	}
	


	public static String[] getAllNodeNames(Hdr props, boolean wX, boolean wL, boolean woStar) {
		Vector dests = HL7SettingsPanel.getAllKnownNodes(props);
		String node;
		HL7Node n;
		Vector allNodes = new Vector();
		for (int i=0; i<dests.size(); i++) {
			node = (String)dests.elementAt(i);
			try {
				n = new HL7Node(node.replace('=', '/'));
				String server = n.getServer();
				// The loopback test comes first, so a local node never reaches the wX branch,
				// whatever the wX flag says.
				if ("localhost".equalsIgnoreCase(server) || "127.0.0.1".equals(server)) {
					if (wL) allNodes.addElement(n.getFacApp());
				}
				else if (wX) {
					if (!woStar || !"*".equals(server)) {
						allNodes.addElement(n.getFacApp());
					}
				}
			} catch (Exception e) {
				NCaseUI.trace("HL7AdvancedSettingsDialog", "Unexpected Node Error:"+e, 2);
			}
		}
		// Copies the Vector into a String array in list order; DestinationsPanel relies on that
		// order matching its JList rows.
		String[] allNodeNames = new String[allNodes.size()];
		for (int i=0; i<allNodes.size(); i++) {
			allNodeNames[i] = (String)allNodes.elementAt(i);
		}
		return allNodeNames;
	}

	/**
	 * Every tab forwards its Apply and Cancel events here, so any event simply hides the dialog
	 * without looking at its command.
	 */
	public void actionPerformed(ActionEvent ae) {
		setVisible(false);
	}

	/**
	 * HL7-to-DICOM mapping tab. The user picks a message type, then a DICOM tag, then an HL7 field
	 * in the tree, and Add becomes possible only when all three are set. The panel is its own list
	 * and tree cell renderer and delegates drawing to shared IHERenderer and TreeRenderer stamps.
	 * Rules live in the RuleSet table and learn flags in Learnable until Apply flushes both into
	 * props.
	 */
	private static class Mapping extends JPanel implements ListSelectionListener,
													   ListCellRenderer, TreeSelectionListener,
													   TreeCellRenderer, ActionListener
	{
		/**
		 * Message types offered in the left list; IHERenderer picks an icon and description for
		 * each, and the type part before '^' chooses the tree layout in
		 * GenericMessageTree.setMessageType.
		 */
		private String[] SUPPORTED_MESSAGES = new String[] {
			"ORM^O01",
			"ADT^A04",
			"ADT^A08",
			"ADT^A10",
			"ADT^A18",
			"ADT^A24",
			"ADT^A34",
			"ADT^A36",
			"ADT^A40",
			"ORU^R01",
			"SIU^S15"					
		};
		/**
		 * Tags offered for every non-ADT message type; filled in by the constructor, so it is null
		 * until then.
		 */
		private String[] ALL_MAPPABLE_TAGS;
		/**
		 * Reduced tag list used when the selected message type starts with "ADT", limited to
		 * patient identity and name tags.
		 */
		private String[] ADT_MAPPABLE_TAGS = new String[] {
			"[0x0010][0x0020]",//PatientID
			"[0x0010][0x1000]",//OtherPatientId
			"[0x0010][0x0010]",//Patient Name
			"[0x0010][0x1001]"//Other Patient Names
		};

		private Hdr props;

		private JList messList;
		private JScrollPane messScroll;
		private JList tagList;
		private JScrollPane tagScroll;
		private GenericMessageTree tree;
		private JScrollPane treeScroll;
		private Learnable learnable;
		private JScrollPane lrnScroll;

		private LabelledComponent learn;
		private LabelledComponent rules;

		private JButton addRule;
		private JButton delRule;
		private JButton addProto;
		private JButton apply;
		private JButton cancel;

		private IHERenderer listCellRenderer;
		private TreeRenderer treeCellRenderer;
		private JLabel messTitle;
		private JLabel tagTitle;
		private JLabel treeTitle;
		private RuleSet ruleTable;

		private ActionListener exitListener;

		/**
		 * Builds the widgets in a null layout; doLayout positions them. Add, Delete and Apply
		 * start disabled and are enabled by selection and edit events. The learn area stays hidden
		 * until a message type is chosen.
		 */
		public Mapping(HL7AdvancedSettingsDialog owner, Hdr props, String selectedNode, ActionListener exitListener){
			this.ALL_MAPPABLE_TAGS = new String[] {
			"[0x0008][0x0050]",// AccessionNumber
			"[0x0020][0x0010]",// StudyID
			"[0x0008][0x0020]",// StudyDate
			"[0x0032][0x0032]",// StudyStartTime
			"[0x0040][0x2004]",// AdmittingDate-Unofficial but useful.
			"[0x0008][0x0080]",// InstitutionName
			"[0x0032][0x1020]",// StudyAdmittingDiagnosticsDescription
			"[0x0032][0x1021]",// StudyPerformedLocation
			"[0x0040][0x1001]",// RequestedProcedureID
			"[0x0032][0x1060]",// RequestedProcedureDescription
			"[0x0008][0x0102]",// CodingSchemeDesignator
			"[0x0010][0x0020]",// PatientID
			"[0x0010][0x1000]",// OtherPatientId
			"[0x0010][0x0010]",// PatientName
			"[0x0010][0x1001]",// OtherPatientNames
			"[0x0040][0x2008]",// OrderEnteredBy
			"[0x0008][0x0090]",// ReferringPhysiciansName
			"[0x0008][0x1048]",// PhysiciansOfRecord
			"[0x0040][0x2016]",// Placer Order Number 
			"[0x0032][0x4000]" // Comments
			};
			this.props = props;

			this.exitListener = exitListener;
			setBackground(Color.white);
			setLayout(null);

			// Both renderers are single reusable stamps; the cell renderer methods below reset
			// them for every cell before returning them.
			listCellRenderer = new IHERenderer(owner);
			treeCellRenderer = new TreeRenderer(owner);

			Font fontBoldish = new Font("Arial", Font.BOLD, 12);

			messTitle = new JLabel(NCaseUI.getTranslation("HL7 Message Type"));
			messTitle.setForeground(Color.red);
			messTitle.setFont(fontBoldish);
			add(messTitle);
			messList = new JList(SUPPORTED_MESSAGES);
			messList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			messList.addListSelectionListener(this);
			// The panel itself renders list cells, so both lists share one
			// getListCellRendererComponent that fills the IHERenderer stamp.
			messList.setCellRenderer(this);
			messScroll = new JScrollPane(messList);
			add(messScroll);
			tagTitle = new JLabel(NCaseUI.getTranslation("DICOM Tag to Map"));
			tagTitle.setForeground(Color.red);
			tagTitle.setFont(fontBoldish);
			add(tagTitle);
			tagList = new JList();
			tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			tagList.addListSelectionListener(this);
			tagList.setCellRenderer(this);
			tagScroll = new JScrollPane(tagList);
			add(tagScroll);

			treeTitle = new JLabel("HL7 2.x "+NCaseUI.getTranslation("Field to Map to"));
			treeTitle.setForeground(Color.red);
			treeTitle.setFont(fontBoldish);
			add(treeTitle);
			tree = new GenericMessageTree(owner);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.setBackground(Color.white);
			treeScroll = new JScrollPane(tree);
			tree.addTreeSelectionListener(this);
			tree.setCellRenderer(this);
			// A row height of -1 makes the tree ask the renderer for each row's height, which is
			// needed because TreeRenderer returns 3 pixels for DivNode rows and adds 8 for
			// component rows.
			tree.setRowHeight(-1);
			add(treeScroll);

			addProto = new JButton(NCaseUI.getTranslation("Load Example"));
			addProto.setActionCommand("addproto");
			addProto.addActionListener(this);
			add(addProto);

			addRule = new JButton(NCaseUI.getTranslation("Add"));
			// Add stays disabled until checkAddEnabled finds a message type, a tag and a
			// selectable field all selected.
			addRule.setEnabled(false);
			addRule.setActionCommand("addrule");
			addRule.addActionListener(this);
			add(addRule);
			delRule = new JButton(NCaseUI.getTranslation("Delete"));
			delRule.setEnabled(false);
			delRule.setActionCommand("delrule");
			delRule.addActionListener(this);
			add(delRule);

			apply = new JButton(NCaseUI.getTranslation("Apply"));
			apply.setEnabled(false);
			apply.setActionCommand("apply");
			apply.addActionListener(this);
			add(apply);
			cancel = new JButton(NCaseUI.getTranslation("Cancel"));
			cancel.setActionCommand("cancel");
			cancel.addActionListener(this);
			add(cancel);

			// Learnable shares props and the node name with the table, so both flush into the same
			// property set on Apply; its scroll pane stays hidden until a message type is picked.
			this.learnable = new Learnable(owner, props, selectedNode, this);
			lrnScroll = new JScrollPane(learnable);
			learn = new LabelledComponent("Learn", lrnScroll);
			lrnScroll.setVisible(false);
			add(learn);

			// The panel is passed as the rule table's selection listener, which is why
			// valueChanged has a branch for sources other than the two lists.
			ruleTable = new RuleSet(owner, props, selectedNode,this);
			rules = new LabelledComponent("Rules", ruleTable);
			add(rules);
		}

		/**
		 * Dispatches on the action command: Add and Delete edit the rule table, changelearnable
		 * comes from Learnable, addproto loads an example message into the tree, and Apply and
		 * Cancel flush or discard before handing the event to the exit listener.
		 */
		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			if ("addrule".equals(cmd)) {
				// The rule records the selected message type, tag and tree location; null origin
				// means addRow fills in this node's name. Apply is enabled because the table now
				// differs from props.
				ruleTable.addRule((String)messList.getSelectedValue(),
								  (String)tagList.getSelectedValue(),
								  tree.getSelectedFieldLocation(), null);
				apply.setEnabled(true);
			} else if ("delrule".equals(cmd)) {
				// Delete is disabled again after removing, since the row that was selected is
				// gone; the table's next selection event re-enables it.
				ruleTable.delRule(ruleTable.getSelectedRow());
				delRule.setEnabled(false);
				apply.setEnabled(true);

			} else if ("changelearnable".equals(cmd)) {
				apply.setEnabled(true);

			} else if ("addproto".equals(cmd)) {
				// Lets the user pick an HL7 message file whose parsed values are shown next to the
				// tree fields as examples, which helps choose the right field.
				JFileChooser chooser = new JFileChooser();
				chooser.setPreferredSize(new Dimension(480,380));
				ImageFileFilter filter = new ImageFileFilter();
				filter.addExtension("dat");
				filter.setDescription("HL7 Message (.dat)");
				chooser.addChoosableFileFilter(filter);
				// Set the previous import path
				String hl7ImportPath = NCaseUI.getString("hl7.import.path");
				// A directory remembered from an earlier import becomes the chooser's starting
				// folder.
				if (hl7ImportPath != null){
					chooser.setCurrentDirectory(new java.io.File(hl7ImportPath));
				}

				int result = chooser.showOpenDialog(NCaseUI.getParentFrame(this));
				File hl7File = null;
				if (result == JFileChooser.APPROVE_OPTION){
					hl7File = chooser.getSelectedFile();
				} else {
					return;
				}

				// The chosen directory is stored and saved before the file is read, so it is
				// remembered even when parsing then fails.
				NCaseUI.addProperty("hl7.import.path", chooser.getCurrentDirectory().getPath());
				try {
					NCaseUI.saveLocalProps();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String fileName = null;
				if (hl7File != null) {
					fileName = hl7File.getName();
					if (!fileName.endsWith(".dat")){
						fileName = fileName + ".dat";
					}
				}

				if (hl7File == null) return;

				byte[] msgBuf = null;
				try {
					// Reads the whole file into a byte array sized by available(); a read failure
					// is traced and the load is abandoned.
					FileInputStream fis = new FileInputStream(hl7File);
					msgBuf = new byte[fis.available()];
					fis.read(msgBuf);
					fis.close();
				} catch (Exception e) {
					NCaseUI.trace("HL7AdvancedSettings", "Failed to read HL7 file "+hl7File.getPath()+":"+e, 2);
					return;
				}
				// An empty file leaves the tree unchanged.
				if (msgBuf == null || msgBuf.length < 1) return;

				try {
					// The raw bytes are passed through fixHL7Data before parsing; the parsed
					// message class, e.g. "ORM^O01", is then matched against the supported list.
					String nbuf = Hl7Message.fixHL7Data(msgBuf);
					Hl7Message hl7msg = new Hl7Message(nbuf.getBytes());
					// Now what type were we to parse?
					String messType = hl7msg.getMessageClass();
					// Selecting the type first lets valueChanged rebuild the tree for that type;
					// filling the prototype before this would be lost when setMessageType replaces
					// the tree model.
					messList.setSelectedValue(messType, true);
					// If the message class is not in SUPPORTED_MESSAGES the selection does not
					// change, this comparison fails, and the file is only traced at level 3.
					if (messType.equals(messList.getSelectedValue() )) {
						// MSH field 12 is the "Version ID" entry of the MSH layout, so the title
						// shows the message's HL7 version.
						treeTitle.setText("HL7 "+hl7msg.getString("MSH", 12)+" "+NCaseUI.getTranslation("Field to Map to"));
						tree.setPrototype(hl7msg);
						DefaultTreeModel mod = (DefaultTreeModel)tree.getModel();
						// Setting the same root again makes the model announce a structure change,
						// so the tree drops cached row sizes and picks up the new prototype texts
						// and component children.
						mod.setRoot((TreeNode)mod.getRoot());
						tree.expandAllPrototypes(true);
					} else {
						NCaseUI.trace("HL7AdvancedSettings", "Unsupported Message type "+
							hl7File.getPath()+":"+messType, 3);
					}
				} catch (Exception e) {
					NCaseUI.trace("HL7AdvancedSettings", "Failed to parse HL7 file "+
								  hl7File.getPath()+":"+e, 2);
				}
				
			} else if ("apply".equals(cmd)) {
				// flush rules out
				ruleTable.flush();

				// flush Lernables out
				learnable.flush();

				// now copy it out to the owner
				exitListener.actionPerformed(ae);
			} else if ("cancel".equals(cmd)) {
				// forward it up...
				exitListener.actionPerformed(ae);
			}
		}
			
		/**
		 * Handles selection changes of three sources: the message list, the tag list and the rule
		 * table's selection model. Intermediate events with getValueIsAdjusting set are ignored,
		 * so work runs once per completed selection.
		 */
		public void valueChanged(ListSelectionEvent ise) {
			if (ise.getValueIsAdjusting()) return;
			Object changedObj = ise.getSource();
			if (changedObj == messList) {
				// A new message type invalidates the tag and the field choices, so both are
				// cleared and their titles turn red until chosen again.
				treeCellRenderer.setPreferredSelectableWidth(-1);
				tagList.setSelectedIndex(-1);
				tagTitle.setForeground(Color.red);
				tree.setSelectionRow(-1);
				treeTitle.setForeground(Color.red);
				treeTitle.setText("HL7 2.x "+NCaseUI.getTranslation("Field to Map to"));

				String mess = (String)messList.getSelectedValue();
				// The tag model depends on the message type: ADT types get the short list, others
				// the full list, and null gives an empty list.
				tagList.setModel(getTagModel(mess));
				learnable.setMessageType(mess);

				// With no message type the tree shows its placeholder and the learn area is
				// hidden.
				if (mess == null) {
					tree.setMessageType("", "");
					messTitle.setForeground(Color.red);
					lrnScroll.setVisible(false);
					learn.setTitle(NCaseUI.getTranslation("Learn"));
				} else {
					messTitle.setForeground(Color.black);
					String messType = mess;
					String messTrig = "";
					// Splits a type such as "ADT^A18" into "ADT" and "A18"; the trigger chooses
					// between the plain, merge and link ADT layouts.
					int idx = messType.indexOf("^");
					if (idx > 0) {
						messTrig = messType.substring(idx+1);
						messType = messType.substring(0, idx);
					}
					tree.setMessageType(messType, messTrig);
					lrnScroll.setVisible(true);
					learn.setTitle(NCaseUI.getTranslation("Learn from")+" "+mess);
				}

			} else if (changedObj == tagList) {
				// Changing the tag clears any field choice, because the set of selectable fields
				// is about to change.
				tree.setSelectionRow(-1);
				treeTitle.setForeground(Color.red);
				String tag = (String)tagList.getSelectedValue();
				if (tag == null) {
					tree.setDicomTag("");
					tagTitle.setForeground(Color.red);
				} else {
					tree.setDicomTag(tag);
					tagTitle.setForeground(Color.black);
				}
				// After setDicomTag has marked the selectable fields, their widest rendered width
				// is handed to the renderer so all bordered field boxes and divider rows share one
				// width.
				int wi = tree.getWidestSelectable();
				treeCellRenderer.setPreferredSelectableWidth(wi);
				DefaultTreeModel mod = (DefaultTreeModel)tree.getModel();
				// Reassigning the root forces the tree to recompute row sizes with the new borders
				// and widths before every path is expanded again.
				mod.setRoot((TreeNode)mod.getRoot());
				tree.expandAll(true);

			} else {// Rules List
				// Any other source is the rule table's selection model; Delete follows whether a
				// row is selected, and the Add check is skipped because it does not depend on this
				// table.
				delRule.setEnabled(ruleTable.getSelectedRow() >= 0);
				return;
			}
			checkAddEnabled();
		}
		/**
		 * Returns a new list model of applicable tag strings; an "ADT" prefix selects
		 * ADT_MAPPABLE_TAGS, any other type ALL_MAPPABLE_TAGS.
		 */
		private DefaultListModel getTagModel(String messType) {
			DefaultListModel dlm = new DefaultListModel();
			// no message type selected: no tags to offer
			if (messType == null) return dlm;
			String[] applicable = ALL_MAPPABLE_TAGS;
			if (messType.startsWith("ADT")) applicable = ADT_MAPPABLE_TAGS;
			for (int i=0; i<applicable.length; i++) {
				dlm.addElement(applicable[i]);
			}
			return dlm;
		}

		/**
		 * Turns the field title black only when the tree selection is a selectable field or a
		 * component under one, then re-evaluates Add.
		 */
		public void valueChanged(TreeSelectionEvent tse) {
			if (tree.getSelectedField() == null) {
				treeTitle.setForeground(Color.red);
			} else {
				treeTitle.setForeground(Color.black);
			}
			checkAddEnabled();
		}
		/**
		 * Disables Add first, then re-enables it only after all three selections pass, so any
		 * missing choice leaves it off.
		 */
		private void checkAddEnabled() {
			addRule.setEnabled(false);
			// messList selection
			if ((String)messList.getSelectedValue() == null) return;
			// tagList selection
			if ((String)tagList.getSelectedValue() == null) return;
			// message tree selection change
			if (tree.getSelectedField() == null) return;
			// Must be able to add
			addRule.setEnabled(true);
		}



		/**
		 * Fills the shared IHERenderer stamp for a message type or tag string; making it opaque
		 * only when selected is what shows its background colour as the selection highlight.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
													  int index, boolean isSelected, boolean cellHasFocus)
		{
			listCellRenderer.setValue((String)value);
			listCellRenderer.setOpaque(isSelected);
			return listCellRenderer;
		}

		/**
		 * Fills the shared TreeRenderer stamp and highlights the row only when it is selected and
		 * is a selectable field or a component of one, so non-mappable rows never look chosen.
		 */
		public Component getTreeCellRendererComponent(JTree tree,
													  Object value,
													  boolean isSelected,
													  boolean expanded,
													  boolean isLeaf,
													  int row,
													  boolean hasFocus)
		{
			treeCellRenderer.setValue((DefaultMutableTreeNode)value);
			boolean isSelectableComponent = ((value instanceof FieldNode) &&
									 (((FieldNode)value).getSelectable())) ||
				((value instanceof ComponentNode) && hasSelectableParent((ComponentNode)value));
			treeCellRenderer.setOpaque(isSelected && isSelectableComponent);
			return treeCellRenderer;
		}
		/**
		 * Components are added only under FieldNode parents in setPrototype, which is what makes
		 * this cast hold.
		 */
		private boolean hasSelectableParent(ComponentNode cn) {
			return ((FieldNode)cn.getParent()).getSelectable();
		}

		/**
		 * Positions everything in proportion to the panel size. For an 800x600 panel: colWidth
		 * 400, treeWidth 200, spacer 20, compWidth 180 and transHeight 200, so the message and tag
		 * lists sit side by side in the top third of the left half, the tree fills the right half
		 * down to y 400 minus a label height, and the rules table takes the bottom third.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int colWidth = size.width/2;
			int treeWidth = colWidth/2;
			int spacer = treeWidth/10;
			int compWidth = treeWidth - spacer;
			int transHeight = size.height/3;
			Dimension buttonPS = addRule.getPreferredSize();
			int lblHeight = buttonPS.height + 4;
			int botTop = size.height - transHeight;
			
			// top half
			Dimension messTitlePS = messTitle.getPreferredSize();
			// Titles are placed just above y 32, which is where the three scroll areas start.
			messTitle.setBounds(spacer+4, 32 - (messTitlePS.height + 2), messTitlePS.width, messTitlePS.height);
			messScroll.setBounds(spacer+4, 32, compWidth, transHeight - 32);
			Dimension tagTitlePS = tagTitle.getPreferredSize();
			tagTitle.setBounds(treeWidth + spacer + 4, 32 - (tagTitlePS.height + 2), tagTitlePS.width, tagTitlePS.height);
			tagScroll.setBounds(treeWidth + spacer, 32, compWidth, transHeight - 32);
			Dimension treeTitlePS = treeTitle.getPreferredSize();
			treeTitle.setBounds(colWidth + spacer + 4, 32 - (treeTitlePS.height + 2), treeTitlePS.width, treeTitlePS.height);
			// The tree ends one label height above the rules area, leaving room for the Add and
			// Delete buttons placed there.
			treeScroll.setBounds(colWidth + spacer, 32, size.width - (colWidth + 2*spacer),
								 botTop - (32 + lblHeight));

			// bottom half
			// Learnable data
			learn.setBounds(spacer, transHeight+4, colWidth+4-spacer,
							transHeight-lblHeight);
			// rules
			Dimension cancelPS = cancel.getPreferredSize();
			// The rules area stops above the Apply and Cancel row, which is positioned from the
			// bottom edge.
			rules.setBounds(spacer, botTop, size.width+4-(spacer*2),
									transHeight-(8+cancelPS.height));
			
			// controls (move from the bottom up)
			int cancelX = size.width + 2 - (cancelPS.width + spacer);

			// load
			Dimension addprotoPS = addProto.getPreferredSize();
			// Load Example sits at the top right, level with the column titles.
			addProto.setBounds(size.width+2-(addprotoPS.width+spacer),
								32 - (addprotoPS.height+2), addprotoPS.width,
								addprotoPS.height);

			// cancel
			cancel.setBounds(cancelX, size.height - (cancelPS.height + 8),
							 cancelPS.width, cancelPS.height);
			// apply
			Dimension applyPS = apply.getPreferredSize();
			int applyX = cancelX - (applyPS.width+4);
			apply.setBounds(applyX, size.height - (applyPS.height + 8),
							 applyPS.width, applyPS.height);

			// add and delete rule
			int addRuleX = size.width + 2 - (buttonPS.width + spacer);
			// Add is right-aligned just above the rules area; Delete is placed to its left using
			// its own preferred width.
			addRule.setBounds(addRuleX, botTop+7-lblHeight, buttonPS.width, buttonPS.height);
			Dimension delRulePS = delRule.getPreferredSize();
			// delete button sits to the left of the add button
			int delRuleX = addRuleX - (delRulePS.width + 4);
			delRule.setBounds(delRuleX, botTop+7-lblHeight, delRulePS.width, delRulePS.height);

		}
	}

	/**
	 * Charset tab: lists the known HL7 character sets in a table and lets one be picked as the
	 * charset of this node. The choice is written to "hl7charset[node]" only on Apply, and Apply
	 * is enabled only while the selection differs from the stored value.
	 */
	private static class Hl7Properties extends JPanel implements
																ActionListener,
																ListSelectionListener
	{
		private ActionListener exitListener;

		private Hdr props;
		private String facApp;
		private String currentCharset;

		private DefaultTableModel dtm;
		private JTable table;
		private JScrollPane stable;
		private JTextField selectionField;
		private JLabel selectionTitle;

		private JButton apply;
		private JButton cancel;

		public Hl7Properties(HL7AdvancedSettingsDialog owner, Hdr props, String selectedFacApp,
							 ActionListener exitListener)
		{
			this.props = props;
			this.facApp = selectedFacApp;
			this.exitListener = exitListener;
			setBackground(Color.white);
			setLayout(null);
			// The table starts empty with four translated column headers; rows are added from
			// HL7Charsets.All below.
			dtm = new DefaultTableModel((Object[][])null,
				new String[] {
					NCaseUI.getTranslation("HL7 Name"),
					NCaseUI.getTranslation("Language(s)"),
					NCaseUI.getTranslation("Canonical Name"),
					NCaseUI.getTranslation("Aliases")
				}
			);
			// Each HL7Charsets.All row gives HL7 name, languages and canonical name in its first
			// three entries; any further entries are joined with commas into the Aliases column,
			// so a row with two extra entries shows "a,b".
			for (int i=0; i<HL7Charsets.All.length; i++) {
				String[] entry = new String[4];
				entry[0] = HL7Charsets.All[i][0];
				entry[1] = HL7Charsets.All[i][1];
				entry[2] = HL7Charsets.All[i][2];
				entry[3] = "";
				for (int j=3; j<HL7Charsets.All[i].length; j++) {
					if (entry[3].length() > 0) entry[3] += ",";
					entry[3] += HL7Charsets.All[i][j];
				}
				dtm.addRow(entry);
			}
			table = new JTable(dtm);
			stable = new JScrollPane(table);
			add(stable);

			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);
			table.getColumnModel().getColumn(0).setPreferredWidth(60);
			table.getColumnModel().getColumn(1).setPreferredWidth(60);
			table.getColumnModel().getColumn(2).setPreferredWidth(60);

			// The stored charset for this node, or the application default when the key is
			// missing; it is the baseline that valueChanged compares against.
			currentCharset = props.getString("hl7charset["+facApp+"]",
											 NCaseUI.getDefaultCharset());
			Font fontBoldish = new Font("Arial", Font.BOLD, 12);
			selectionTitle = new JLabel(NCaseUI.getTranslation("Current Charset selection for")+
				" ["+facApp+"]=");
			selectionTitle.setFont(fontBoldish);
			add(selectionTitle);

			selectionField = new JTextField(currentCharset);
			selectionField.setEditable(false);
			selectionField.setFont(fontBoldish);
			add(selectionField);
			
			apply = new JButton(NCaseUI.getTranslation("Apply"));
			apply.setEnabled(false);
			apply.setActionCommand("apply");
			apply.addActionListener(this);
			add(apply);
			cancel = new JButton(NCaseUI.getTranslation("Cancel"));
			cancel.setActionCommand("cancel");
			cancel.addActionListener(this);
			add(cancel);

			// Preselects the stored charset: "ISO8859_1" selects row 1, any other value selects
			// the first row from index 2 on whose canonical name matches. When nothing matches, no
			// row is selected. The selection fires valueChanged, which also fills the text field.
			if (!"ISO8859_1".equals(currentCharset)) {
				for (int i=2; i<HL7Charsets.All.length; i++) {
					if (HL7Charsets.All[i][2].equals(currentCharset)) {
						table.getSelectionModel().addSelectionInterval(i,i);
						return;
					}
				}
			} else {
				table.getSelectionModel().addSelectionInterval(1,1);
			}
		}
		/**
		 * Table height is the panel height minus 64, capped at 300; below 24 the layout is
		 * skipped. A 500-pixel-high panel gives a 300-pixel table, with the label at y 324 and the
		 * buttons anchored to the bottom.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int maxHeight = size.height - 64;
			if (maxHeight < 24) return;
			if (maxHeight > 300) maxHeight = 300;
			stable.setBounds(8, 8, size.width-16, maxHeight);

			Dimension labelPS = selectionTitle.getPreferredSize();
			selectionTitle.setBounds(8, maxHeight + 24, 
				labelPS.width, labelPS.height);

			Dimension txfPS = selectionField.getPreferredSize();
			// The read-only charset field gets a fixed width of 140 whatever its text length.
			txfPS.width = 140;
			selectionField.setBounds(12+labelPS.width, maxHeight+22,
				txfPS.width, txfPS.height);


			Dimension ps = cancel.getPreferredSize();
			int cancelX = size.width - (ps.width + 8);
			cancel.setBounds(cancelX, size.height - (ps.height + 8),
							 ps.width, ps.height);
			Dimension ps2 = apply.getPreferredSize();
			int applyX = cancelX - (ps2.width+4);
			apply.setBounds(applyX, size.height - (ps2.height + 8),
							 ps2.width, ps2.height);
		}

		/**
		 * Apply stores the field's text, which always holds the canonical name of the last
		 * selected row, then closes through the exit listener; Cancel closes without storing.
		 */
		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			if ("apply".equals(cmd)) {
				// flush our value out to owner
				props.put("hl7charset["+facApp+"]", selectionField.getText());
				exitListener.actionPerformed(ae);
			} else if ("cancel".equals(cmd)) {
				// forward it up...
				exitListener.actionPerformed(ae);
			}
		}

		/**
		 * Copies the canonical name of the selected row into the field and enables Apply only when
		 * it differs from the stored charset, so re-selecting the stored value disables Apply
		 * again.
		 */
		public void valueChanged(ListSelectionEvent e){
			if (e.getValueIsAdjusting()) return;
			int row = table.getSelectedRow();
			String selection = (String)dtm.getValueAt(row, 2);
			selectionField.setText(selection);
			apply.setEnabled(!selection.equals(currentCharset));
		}
	}

	/**
	 * Checklist of categories for which this node is authoritative for the selected message type.
	 * Changes are kept in a private Hdr and copied into the shared props only by flush, so Cancel
	 * discards them. Component 0 is the heading label and component i (i from 1) is the checkbox
	 * for catagories[i-1]; the code relies on this order throughout.
	 */
	private static class Learnable extends JPanel implements ActionListener {
		/**
		 * Pending category flags, keyed like the real properties, overlaid on original until
		 * flush.
		 */
		private Hdr changes;
		private Hdr original;
		private String mt;
		private String facApp;
		private String[] catagories = new String[] {
			"Demographics",
			"Order Details",
			"Procedure Definitions",
			"Referrer Details",
		};
		private ActionListener changeListener;

		/**
		 * All checkboxes start checked; setMessageType later loads the real values for the chosen
		 * type.
		 */
		public Learnable(HL7AdvancedSettingsDialog owner, Hdr props, String selectedFacApp, ActionListener changeListener){
			setBackground(Color.white);
			setLayout(null);
			this.original = props;
			this.facApp = selectedFacApp;
			this.changeListener = changeListener;
			changes = new Hdr();
			add(new JLabel(NCaseUI.getTranslation("Select catagories that are authoritative from this node")));
			for (int i=0; i<catagories.length; i++){
				JCheckBox jcb = new JCheckBox(NCaseUI.getTranslation(catagories[i]));
				jcb.setSelected(true);
				jcb.addActionListener(this);
				jcb.setOpaque(false);
				add(jcb);
			}
		}
		// Checks for, and updates properties properly
		public void actionPerformed(ActionEvent ae) {
			// Work out what's changed
			if (mt == null || mt.length() < 3) return;
			JCheckBox jcb;
			// Writes the state of each visible checkbox into changes under
			// "hl7addtodb[category][node].type", e.g. "hl7addtodb[Demographics][fac+app].ADT^A04"
			// = "true". Hidden checkboxes are skipped, so ADT types store only Demographics. The
			// guard above drops clicks made while no real message type is chosen.
			for (int i=1; i<getComponentCount(); i++) {
				Component cmp = getComponent(i);
				if (!cmp.isVisible()) continue;
				jcb = (JCheckBox)cmp;
				changes.put("hl7addtodb["+catagories[i-1]+"]["+facApp+"]."+mt,
					jcb.isSelected()+"");
			}
			// Tells the mapping panel something changed, which enables its Apply button.
			changeListener.actionPerformed(new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, "changelearnable"));
		}
		/**
		 * Hidden checkboxes still get bounds but do not move y, so the visible ones stack without
		 * gaps.
		 */
		public void doLayout() {
			Dimension s = getSize();
			int y = 4;
			for (int i=0; i<getComponentCount(); i++) {
				Component cmp = getComponent(i);
				Dimension ps = cmp.getPreferredSize();
				cmp.setBounds(2, y, s.width-4, ps.height);
				if (cmp.isVisible()) y += ps.height + 4;
			}
		}
		/**
		 * Height is the sum of visible components plus 4 pixels of spacing each and a bottom
		 * margin; width is the widest visible component. The scroll pane uses this to decide when
		 * to scroll.
		 */
		public Dimension getPreferredSize(){
			Dimension ds = new Dimension(0,0);
			for (int i=0; i<getComponentCount(); i++) {
				Component cmp = getComponent(i);
				if (!cmp.isVisible()) continue;
				Dimension ps = cmp.getPreferredSize();
				ds.height += ps.height + 4;
				if (ps.width > ds.width) ds.width = ps.width;
			}
			ds.height += 4;
			return ds;
		}
		/**
		 * Components from index 2 on are hidden for ADT types, leaving the heading and the first
		 * category. Each checkbox is then set from pending changes first, then the stored props,
		 * then true, so unsaved clicks survive switching message types.
		 */
		public void setMessageType(String messageType){
			mt = messageType;
			if (messageType == null) return;
			boolean isADT = messageType.startsWith("ADT");
			for (int i=2; i<getComponentCount(); i++) {
				getComponent(i).setVisible(!isADT);
			}
			JCheckBox jcb;
			String propName;
			for (int i=1; i<getComponentCount(); i++) {
				jcb = (JCheckBox)getComponent(i);
				propName = "hl7addtodb["+catagories[i-1]+"]["+facApp+"]."+messageType;
				jcb.setSelected(changes.getBoolean(propName,
					original.getBoolean(propName, true)));
			}
		}
		// Make changes go permenant
		public void flush(){
			// Copies the pending flags into the shared props and empties the buffer, so a second
			// flush writes nothing new.
			original.copy(changes);
			changes.clear();
		}
	}

	/**
	 * Thin wrapper that shows the mapping rules in a JTable and forwards add, delete and flush
	 * calls to its HL7RuleTableModel.
	 */
	private static class RuleSet extends JPanel {
		private JTable table;
		private JScrollPane jsp;
		private HL7RuleTableModel model;

		public RuleSet(HL7AdvancedSettingsDialog owner, Hdr props, String selectedFacApp, ListSelectionListener selectionListener){
			setLayout(null);

			table = new JTable();

			// HL7RuleTableModel is an inner class, so it must be created through the enclosing
			// dialog instance.
			model = owner.new HL7RuleTableModel(props, selectedFacApp);
			table.setModel(model);
			table.setRowHeight(20);
			// Selection changes of this table go to the mapping panel, which enables Delete while
			// a row is selected.
			table.getSelectionModel().addListSelectionListener(selectionListener);
			table.getColumnModel().getColumn(0).setPreferredWidth(50);
			table.getColumnModel().getColumn(1).setPreferredWidth(200);
			table.getColumnModel().getColumn(2).setPreferredWidth(50);
			table.getColumnModel().getColumn(3).setPreferredWidth(100);

			jsp = new JScrollPane(table);
			add(jsp);
		}

		public void doLayout() {
			Dimension size = getSize();
			jsp.setBounds(0,0,size.width,size.height);
		}
		/**
		 * Reports the table's own preferred size, so the labelled container can size around the
		 * rule rows.
		 */
		public Dimension getPreferredSize() {
			return table.getPreferredSize();
		}

		public void addRule(String msgType, String dicomTag, String hl7Field, String origin) {
			model.addRow(msgType, dicomTag, hl7Field, origin);
		}
		public void delRule(int row) {
			model.deleteRow(row);
		}
		public int getSelectedRow() {
			return table.getSelectedRow();
		}
		// Make changes go permenant
		public void flush(){
			model.flush();
		}
	}


	/**
	 * Table model holding the HL7 to DICOM mapping rules of this node.
	 */
	private class HL7RuleTableModel implements TableModel {

		/**
		 * The shared property set; rules are read from it at construction and written back only by
		 * flush.
		 */
		private Hdr props;
		private String facApp;
		private Vector listeners;
		/**
		 * Each rule is a String[4]: message type, DICOM tag, HL7 field location and origin text.
		 */
		private Vector rules;
		private String[] columns = new String[] {
			NCaseUI.getTranslation("Message Type"),
			NCaseUI.getTranslation("Dicom tag"),
			NCaseUI.getTranslation("HL7 Field"),
			NCaseUI.getTranslation("Source")
		};

		/**
		 * Loads the rules from props right away, so the table shows them as soon as it is
		 * attached.
		 */
		public HL7RuleTableModel(Hdr props, String selectedFacApp ){
			this.listeners = new Vector();
			rules = new Vector();
			this.props = props;
			this.facApp = selectedFacApp;
			initTableData();
		}


		/**
		 * Duplicate registration is ignored, so a listener is never told twice about one change.
		 */
		public void addTableModelListener(TableModelListener l) {
			if (!listeners.contains( l )) {
				listeners.addElement( l );
			}
		}

		public void removeTableModelListener(TableModelListener l) {
			listeners.removeElement( l );
		}

		/**
		 * Every column holds text; the class is looked up by name and null is returned only if
		 * that lookup fails.
		 */
		public Class getColumnClass( int columnIndex ) {
			try {
				return Class.forName( "java.lang.String" );
			} catch( Exception e ) {
				return null;
			}
		}

		public int getColumnCount() {
			return columns.length;
		}


		/**
		 * An out-of-range column index yields a "Column n" label instead of an exception.
		 */
		public String getColumnName( int columnIndex ) {
			try {
				return columns[ columnIndex ];
			} catch( Exception e ) {
				return "Column "+columnIndex;
			}
		}

		public int getRowCount() {
			return rules.size();
		}

		/**
		 * Parses rule entries in as they exist in the props, in the form
		 * <PRE>
		 * hl7todicom[0xGGGG][0xEEEE][origin].messType=hl7Field
		 * </PRE>
		 * where the origin and the message type are optional.
		 */
		private void initTableData(){
			// Walks keys and values in step, which needs props.keys() and props.elements() to
			// enumerate in the same order. Keys are matched case-insensitively on the
			// "hl7todicom[0x" prefix. A malformed key is traced at level 3 and skipped, so the
			// remaining rules still load.
			Enumeration enKeys = this.props.keys();
			Enumeration enVals = this.props.elements();
			while( enKeys.hasMoreElements()) {
				String key = (String)enKeys.nextElement();
				try {
					String val = (String)enVals.nextElement();
					if (key.toLowerCase(NCaseUI.getSystemLocale()).startsWith("hl7todicom[0x")){
						String tagID = null;
						String origin = null;
						String messType = null;
						// "hl7todicom" is 10 characters and a tag like "[0x0010][0x0020]" is 16,
						// so the tag spans indexes 10 to 26 and anything after index 26 is the
						// optional "[origin]" and ".type". For
						// "hl7todicom[0x0010][0x0020][fac+app].ADT^A04" this gives tag
						// "[0x0010][0x0020]", origin "fac+app" and type "ADT^A04".
						if (key.length() > 26) {
							tagID = key.substring(10, 26);
							String rest = key.substring(26);// [origin].messType
							// An origin is present only when the text after the tag starts with a
							// bracket; the remainder after the closing bracket is kept for the
							// type lookup.
							if (rest.startsWith("[")) {
								int endBracket = rest.indexOf("]");
								origin = rest.substring(1, endBracket);
								if (rest.length() > endBracket){
									rest = rest.substring(endBracket+1);
								}
							}
							int point =0;
							// The type is whatever follows the last dot, upper-cased; a key
							// without a dot has no type.
							if ((point = rest.lastIndexOf(".")) >= 0 ) {
								messType = rest.substring(point+1).toUpperCase(NCaseUI.getSystemLocale());
							}
						} else {
							tagID = key.substring(10);
						}
						// Only rules without an origin or with this node as origin are shown;
						// rules of other nodes are skipped.
						if (origin == null || origin.equalsIgnoreCase(facApp)) {
							String displayedOrigin = "";
							// Missing parts become "*" and the Source column spells them out, e.g.
							// no type and no origin gives "Any Message Type, Any Message Source".
							// A rule with this node's origin and a type shows the origin
							// upper-cased.
							if (messType == null) {
								messType = "*";
								displayedOrigin = NCaseUI.getTranslation("Any Message Type");
							}
							if (origin == null) {
								origin = "*";
								if (displayedOrigin.length() >0) {
									displayedOrigin += ", ";
								}
								displayedOrigin += NCaseUI.getTranslation("Any Message Source");
							} else {
								if (displayedOrigin.length() >0) {
									displayedOrigin += ", ";
								}
								displayedOrigin += origin.toUpperCase(NCaseUI.getSystemLocale());
							}
							// The display text goes in as the origin, which decides in addRow
							// whether a later rule with the same tag may overwrite an earlier one.
							addRow(messType, tagID, val, displayedOrigin);
						}
					}
				} catch (Exception e){
					NCaseUI.trace("HL7AdvancedSettings", "HL7ToDicom parse error:"+e+" <"+key+">", 3);
				}
			}
		}

		// Make changes go permenant
		public void flush(){
			// First removes this node's own mapping keys, then writes every row back under this
			// node's lower-cased name. A row {"ORM^O01", "[0x0008][0x0050]", "ORC.3"} for node
			// "Fac+App" becomes "hl7todicom[0x0008][0x0050][fac+app].ORM^O01" = "ORC.3".
			String matchOrigin = facApp.toLowerCase(NCaseUI.getSystemLocale());
			Enumeration enKeys = this.props.keys();
			String key;
			while( enKeys.hasMoreElements()) {
				key = ((String)enKeys.nextElement()).toLowerCase(NCaseUI.getSystemLocale());
				if (key.startsWith("hl7todicom[0x")) {
					// A key belongs to this node when the origin starts right after
					// "hl7todicom[0xGGGG][0xEEEE][" at index 27 and the last ']' closes it; for a
					// 7-character origin that bracket is at index 34. Keys without an origin or
					// with another origin are left in place.
					if (key.indexOf(matchOrigin) == 27 &&
						key.lastIndexOf("]") == 27+matchOrigin.length()) {
						props.remove(key);
					}
				}
			}
			String[] rule;
			for (int i=0; i<rules.size(); i++) {
				rule = (String[])rules.elementAt(i);
				props.put("hl7todicom"+rule[1]+"["+matchOrigin+"]."+rule[0],
					rule[2]);
			}
		}

		/**
		 * @param hl7Segment in the form seg.field(1-N)
		 */
		private void addRow(String msgType, String tagID, String hl7Segment,
							String origin) {
			// A null origin, as used by the Add button, means the rule belongs to this node.
			if (origin == null) origin = facApp;

			// An existing row is overwritten only when the new rule's origin matches this node,
			// ignoring case; otherwise the call is dropped, so the first rule loaded for a tag
			// wins over later non-matching ones.
			int i = getIndexOf(msgType, tagID);
			String[] rule;
			if (i >= 0) {
				if (facApp.equalsIgnoreCase(origin)) {
					rule = (String[])rules.elementAt(i);
				} else return;

			} else {
				rule = new String[4];
				rules.addElement(rule);
			}
			rule[0] = msgType;
			rule[1] = tagID;
			rule[2] = hl7Segment;
			rule[3] = origin;
			fireModelUpdated();
		}

		/**
		 * Returns the first row with an equal tag whose type is a prefix of msgType, so a stored
		 * type "ADT" matches a request for "ADT^A04". Returns -1 when none matches.
		 */
		private int getIndexOf(String msgType, String tagID) {
			String[] rule;
			for (int i=0; i<rules.size(); i++) {
				rule = (String[])rules.elementAt(i);
				if (msgType.startsWith(rule[0]) && tagID.equals(rule[1])) {
					return i;
				}
			}
			return -1;
		}

		public Object getValueAt( int rowIndex, int columnIndex ) {
			if (rowIndex >= 0 && rowIndex < rules.size() &&
				columnIndex >= 0 && columnIndex < 4) {
				String[] rule = (String[])rules.elementAt(rowIndex);
				// The tag column shows the raw tag followed by its translated dictionary
				// description, e.g. "[0x0010][0x0020],Patient ID".
				if (columnIndex == 1) {
					return rule[1]+","+NCaseUI.getTranslation(DicomDict.getDescription(rule[1]));
				}
				return rule[columnIndex];
			} else {
				// Out-of-range requests return the text "null" instead of throwing.
				return "null";
			}
		}


		/**
		 * Range-checked like getValueAt; no cell is editable, so only code reaches this.
		 */
		public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
			if(rowIndex >= 0 && rowIndex < rules.size() &&
			   columnIndex >= 0 && columnIndex < 4 ) {
				((String[])rules.elementAt(rowIndex))[columnIndex] = (String)aValue;
				fireModelUpdated();
			}

		}

		public boolean isCellEditable( int rowIndex, int columnIndex ) {
			return false;
		}


		/**
		 * Ignores indexes outside the table, such as -1 when no row is selected.
		 */
		public void deleteRow(int row) {
			if (row >= 0 && row < rules.size()) {
				rules.removeElementAt(row);
				fireModelUpdated();
			}
		}

		/**
		 * Sends one whole-table change event to every registered listener, so the JTable reloads
		 * all rows after any add, delete or edit.
		 */
		private void fireModelUpdated() {
			TableModelEvent tme = new TableModelEvent(this);
			for (int i=0; i<listeners.size(); i++) {
				((TableModelListener)listeners.elementAt(i)).tableChanged(tme);
			}
		}
	}

	/**
	 * Reusable stamp that draws one row of the message-type or tag lists: an icon, the raw string
	 * and a translated description underneath. The icons are built once and swapped per cell, and
	 * the background colour shows only when the mapping panel makes it opaque for a selected row.
	 */
	private static class IHERenderer extends JPanel {
		private Thumbnail ormtn;
		private Thumbnail adttn;
		private Thumbnail orutn;
		private Thumbnail tagtn;
		private Thumbnail placetn;
		private Thumbnail roomtn;
		private Thumbnail doortn;
		private Thumbnail mergetn;
		private Thumbnail linktn;
		private Thumbnail modtn;

		JLabel icon;
		JLabel iheThing;
		JLabel description;

		public IHERenderer(HL7AdvancedSettingsDialog dummy) {
			setLayout(null);
			// Non-opaque by default so unselected rows show the list background; the selection
			// colour set here appears only when made opaque.
			setOpaque(false);
			setBackground(new Color(202,202,254));
			Dimension d = new Dimension(24, 24);
			ormtn = new Thumbnail(NCaseUI.getIcon("schedule.gif"));
			ormtn.setPreferredSize(d);

			adttn = new Thumbnail(NCaseUI.getIcon("patient.gif"));
			adttn.setPreferredSize(d);

			orutn = new Thumbnail(NCaseUI.getIcon("report.gif"));
			orutn.setPreferredSize(d);

			mergetn = new Thumbnail(NCaseUI.getIcon("merge.gif"));
			mergetn.setPreferredSize(d);

			linktn = new Thumbnail(NCaseUI.getIcon("link.gif"));
			linktn.setPreferredSize(d);

			doortn = new Thumbnail(NCaseUI.getIcon("door.gif"));
			doortn.setPreferredSize(d);

			tagtn = new Thumbnail(NCaseUI.getIcon("abc.gif"));
			tagtn.setPreferredSize(d);

			placetn = new Thumbnail(NCaseUI.getIcon("org.gif"));
			placetn.setPreferredSize(d);

			roomtn = new Thumbnail(NCaseUI.getIcon("room.gif"));
			roomtn.setPreferredSize(d);

			modtn = new Thumbnail(NCaseUI.getIcon("modality.gif"));
			modtn.setPreferredSize(d);

			icon = new JLabel(ormtn);
			add(icon);
			iheThing = new JLabel();
			add( iheThing);
			description = new JLabel();
			add(description);
		}
		public void doLayout() {
			Dimension s = getSize();
			Dimension iconPS = icon.getPreferredSize();
			icon.setBounds(2,0, iconPS.width, iconPS.height);
			iheThing.setBounds(iconPS.width + 6, 0,
					s.width - (iconPS.width + 8), iconPS.height);
			Dimension descPS = description.getPreferredSize();
			description.setBounds(2, iconPS.height, s.width -4, descPS.height);
		}

		/**
		 * Two icon heights tall (string line plus description line) and at least 80 pixels wide,
		 * otherwise as wide as the description plus 4.
		 */
		public Dimension getPreferredSize() {
			Dimension ds = icon.getPreferredSize();
			Dimension descDS = description.getPreferredSize();
			ds.height *= 2;
			ds.width = descDS.width + 4;
			if (ds.width < 80) ds.width = 80;
			return ds;
		}

		/**
		 * Strings starting with '[' are DICOM tags and get their dictionary description and a
		 * tag-specific icon; other strings are message types matched first exactly (ADT triggers)
		 * and then by prefix. Unknown types clear the icon and show a fixed text.
		 */
		public void setValue(String thing) {
			iheThing.setText(thing);
			if (thing.startsWith("[")) {
				description.setText(NCaseUI.getTranslation(DicomDict.getDescription(thing)));
				// Other Patient ID shows the configured name of the principal other ID, with the
				// merge icon, when one is configured.
				if ("[0x0010][0x1000]".equals(thing)) {
					// override with the configured name of the other patient ID
					String pidother = NCaseUI.getPrincipleOtherIDName();
					if (pidother != null) {
						description.setText(pidother);
						icon.setIcon(mergetn);
					} else {
						icon.setIcon(tagtn);
					}
				} else if ("[0x0008][0x0080]".equals(thing)) {
					icon.setIcon(placetn);
				} else if ("[0x0032][0x1020]".equals(thing)) {
					icon.setIcon(roomtn);
				} else if ("[0x0032][0x1060]".equals(thing)) {
					icon.setIcon(modtn);
				} else {
					// Remaining tags get an icon by their dictionary kind: person-name tags, date
					// tags, or a generic tag icon.
					if (DicomDict.isName(thing)) {
						icon.setIcon(adttn);
					} else if (DicomDict.isDate(thing)) {
						icon.setIcon(ormtn);
					} else {
						icon.setIcon(tagtn);
					}
				}
			} else if (thing.equals("ADT^A04")) {
				icon.setIcon(doortn);
				description.setText(NCaseUI.getTranslation("Register Patient"));
			} else if (thing.equals("ADT^A10")) {
				icon.setIcon(doortn);
				description.setText(NCaseUI.getTranslation("Patient Attended"));
			} else if (thing.equals("ADT^A18")) {
				icon.setIcon(mergetn);
				description.setText(NCaseUI.getTranslation("Patient Merge"));
			} else if (thing.equals("ADT^A24")) {
				icon.setIcon(linktn);
				description.setText(NCaseUI.getTranslation("Link Patient IDs"));
			} else if (thing.equals("ADT^A34")) {
				icon.setIcon(mergetn);
				description.setText(NCaseUI.getTranslation("Patient Merge (ID only)"));
			} else if (thing.equals("ADT^A36")) {
				icon.setIcon(mergetn);
				description.setText(NCaseUI.getTranslation("Patient Merge (ID & Account)"));
			} else if (thing.equals("ADT^A40")) {
				icon.setIcon(mergetn);
				description.setText(NCaseUI.getTranslation("Patient Merge (Internal ID)"));
			} else if (thing.startsWith("ORM")) {
				icon.setIcon(ormtn);
				description.setText(NCaseUI.getTranslation("An Order Message"));
			} else if (thing.startsWith("SIU")) {
				icon.setIcon(ormtn);
				description.setText(NCaseUI.getTranslation("Schedule Information"));
			} else if (thing.startsWith("ADT")) {
				icon.setIcon(adttn);
				description.setText(NCaseUI.getTranslation("A Demographics Update Message"));
			} else if (thing.startsWith("ORU")) {
				icon.setIcon(orutn);
				description.setText(NCaseUI.getTranslation("A Report Message"));
			} else {
				icon.setIcon(null);
				description.setText(NCaseUI.getTranslation("UNKNOWN Message"));
			}
		}
	}

	/**
	 * Reusable stamp for HL7 tree rows: icon, position index and description, with a border around
	 * selectable fields, a green gloss on the default field, and a thin red band for DivNode
	 * separators between field repeats. All of its state is overwritten by setValue for each row,
	 * so it must be called before painting or measuring.
	 */
	private static class TreeRenderer extends JPanel {
		private Thumbnail fieldtn;
		private Thumbnail segtn;
		private Thumbnail nontn;
		private Thumbnail titletn;
		private Thumbnail comptn;

		private JLabel icon;
		private JLabel index;
		private JLabel description;

		private Border theBorder;
		/**
		 * Width that divider rows and bordered field rows stretch to, so selectable boxes line up;
		 * -1 means no stretching.
		 */
		private int preferredSelectableWidth;
		private Color gloss;
		private boolean showGloss;
		private DefaultMutableTreeNode node;

		private Font fieldIndexFont;
		private Font compIndexFont;
		private Color[] repeatColors;

		public TreeRenderer(HL7AdvancedSettingsDialog dummy) {
			// Translucent backgrounds for component indexes, cycled by repeat number so components
			// of different repeats can be told apart.
			repeatColors = new Color[]{
				new Color(24, 73, 181, 64),
				new Color(214, 36, 8, 64),
				new Color(239, 186, 0, 64),
				new Color(24, 162, 33, 64)
			};
			setLayout(null);
			setOpaque(false);
			Dimension d = new Dimension(24, 24);
			fieldtn = new Thumbnail(NCaseUI.getIcon("ebooking.gif"));
			fieldtn.setPreferredSize(d);
			comptn = new Thumbnail(NCaseUI.getIcon("OnOffOn.gif"));
			comptn.setPreferredSize(d);
			segtn = new Thumbnail(NCaseUI.getIcon("file.gif"));
			segtn.setPreferredSize(d);
			nontn = new Thumbnail(NCaseUI.getIcon("zhi.gif"));
			nontn.setPreferredSize(d);
			titletn = new Thumbnail(NCaseUI.getIcon("orgedit.gif"));
			titletn.setPreferredSize(d);

			icon = new JLabel();
			add(icon);
			index = new JLabel();
			// Both fonts read the same "Hl7.tree.indexfont" setting; only when it is absent do
			// components get the smaller plain fallback and fields the bold one.
			compIndexFont = NCaseUI.getFont("Hl7.tree.indexfont",
				new Font("Arial", Font.PLAIN, 10));
			fieldIndexFont = NCaseUI.getFont("Hl7.tree.indexfont",
				new Font("Arial", Font.BOLD, 12));
			FontMetrics fm = getFontMetrics(fieldIndexFont);
			index.setFont(fieldIndexFont);
			// The index label gets a fixed preferred size computed from the field font's line
			// height and the width of "88", so one- and two-digit indexes take the same space.
			index.setPreferredSize(new Dimension(fm.getHeight()+6, fm.stringWidth("88")+6));
			index.setOpaque(true);
			index.setBackground(new Color(180, 255, 180, 64));
			add(index);
			description = new JLabel();
			description.setBackground(new Color(202,202,254));
			add(description);
			theBorder =  BorderFactory.createLineBorder(Color.black);
			gloss = new Color(180, 255, 180, 64);
		}

		/**
		 * Only the description label follows the opacity flag, so a selected row highlights its
		 * text and not its icon or index. The null check covers the call made from the constructor
		 * before the label exists.
		 */
		public void setOpaque(boolean opaque) {
			if (description != null) description.setOpaque(opaque);
		}
		/**
		 * Divider rows skip normal painting entirely and show only a translucent red band; other
		 * rows paint normally and get the green overlay when they are the default field.
		 */
		public void paint(Graphics g) {
			Dimension s = getSize();
			if (node instanceof DivNode) {
				g.setColor(new Color(255, 180, 180, 64));
				g.fillRect(0,0,s.width,s.height);
			} else {
				super.paint(g);
				if (showGloss) {
					g.setColor(gloss);
					g.fillRect(0,0,s.width,s.height);
				}
			}
		}

		public void setPreferredSelectableWidth(int w) {
			preferredSelectableWidth = w;
		}

		/**
		 * Icon, index and description are vertically centred; when the index is hidden the
		 * description moves left into its place.
		 */
		public void doLayout() {
			Dimension s = getSize();
			Dimension iconPS = icon.getPreferredSize();
			icon.setBounds(2, (s.height - iconPS.height)/2,
							iconPS.width, iconPS.height);
			Dimension idxPS = index.getPreferredSize();
			index.setBounds(iconPS.width + 6, (s.height - idxPS.height)/2,
				idxPS.width, idxPS.height);
			Dimension descPS = description.getPreferredSize();
			if (index.isVisible()) {
				description.setBounds(iconPS.width + idxPS.width + 8,
					(s.height - descPS.height)/2, descPS.width, descPS.height);
			} else {
				description.setBounds(iconPS.width + 8, (s.height - descPS.height)/2,
					descPS.width, descPS.height);
			}
		}

		/**
		 * Dividers are 3 pixels high and 200 wide or the widest selectable width; other rows add
		 * icon, index (if visible) and description widths plus 16, with a minimum of 80.
		 */
		public Dimension getPreferredSize() {
			if (node instanceof DivNode) {
				Dimension ds = new Dimension(200, 3);
				if (preferredSelectableWidth > ds.width)
					ds.width = preferredSelectableWidth;
				return ds;
			}

			Dimension ds = icon.getPreferredSize();
			Dimension descPS = description.getPreferredSize();
			Dimension datePS = index.getPreferredSize();
			if (index.isVisible()) {
				ds.width = ds.width + descPS.width + datePS.width + 16;
			} else {
				ds.width = ds.width + descPS.width + 16;
			}
			if (ds.width < 80) ds.width = 80;
			if (descPS.height > ds.height) ds.height = descPS.height;

			// Only bordered rows, that is selectable fields, are widened to the common width.
			if (preferredSelectableWidth > ds.width && getBorder() != null)
				ds.width = preferredSelectableWidth;

			// Component rows get 8 extra pixels of height so the coloured repeat index stands
			// apart.
			if (node instanceof ComponentNode) ds.height += 8;
			return ds;
		}

		/**
		 * Resets every per-row property for the given node; dividers return early because paint
		 * and getPreferredSize handle them without labels.
		 */
		public void setValue(DefaultMutableTreeNode node) {
			this.node = node;
			if (this.node instanceof DivNode) return;
			TreeNode parent = node.getParent();
			if (parent == null) {
				index.setText("");
			} else {
				// The default index is the node's 1-based position under its parent, shown as ".5"
				// for the fifth field of a segment.
				index.setText("."+(1+((DefaultMutableTreeNode)parent).getIndex(node)));
			}

			description.setText(NCaseUI.getTranslation(node.toString()));
			setBorder(null);
			showGloss = false;
			if (node instanceof FieldNode) {
				String prototype = ((FieldNode)node).getPrototype();
				// When an example message has been loaded, the field shows its value after the
				// name, e.g. "Patient Name=DOE^JOHN".
				if (prototype != null) description.setText(
					NCaseUI.getTranslation(node.toString())+"="+prototype);
				icon.setIcon(fieldtn);
				if (((FieldNode)node).getSelectable()) {
					setBorder(theBorder);
					// The gloss marks the field listed first for the chosen DICOM tag, which is
					// the suggested mapping.
					if (((FieldNode)node).isDefaultField()) {
						showGloss = true;
					}
				}
				index.setBackground(new Color(180, 255, 180, 64));
				index.setFont(fieldIndexFont);
				index.setVisible(true);
			} else if (node instanceof SegmentNode) {
				icon.setIcon(segtn);
				index.setVisible(false);
			} else if (node instanceof ComponentNode) {
				int repeat = ((ComponentNode)node).getRepeat();
				// Repeat 0 uses the first colour, repeat 5 the second (5 mod 4 = 1), and so on.
				// The displayed component number is the 0-based component index plus 1, overriding
				// the positional text set above.
				index.setBackground(repeatColors[repeat % repeatColors.length]);
				index.setText((((ComponentNode)node).getIndex()+1) +"");
				icon.setIcon(comptn);
				index.setFont(compIndexFont);
				index.setVisible(true);
			} else {
				index.setVisible(false);
				// Remaining nodes are the title root and placeholders; an empty title, as for the
				// no-type tree, gets a placeholder icon.
				if (node.toString().length() > 0) icon.setIcon(null);
				else icon.setIcon(nontn);
			}
		}
	}

	/**
	 * JTree of a generic HL7 message layout built from the field-name tables below. Each table's
	 * element 0 is the segment name and element n is the name of field n, so PID[5] "Patient Name"
	 * is PID.5. setDicomTag marks which fields may be mapped, setPrototype adds example values and
	 * component children, and the selection getters turn the chosen node into a location string.
	 */
	private static class GenericMessageTree extends JTree {

		/**
		 * Field names of the MSH segment; the array position equals the HL7 field number.
		 */
		private String[] MSH = new String[] {
			"MSH",// 0
			"Field Separator",
			"Encoding Characters",
			"Sending Application",
			"Sending Facility",
			"Receiving Application",
			"Receiving Facility",
			"Date/Time of Message",
			"Security",
			"Message Type",
			"Message Control ID",
			"Processing ID",
			"Version ID",
			"Sequence Number",
			"Continuation Pointer",
			"Accept ACK Type",
			"Application ACK Type",
			"Country Code",
			"Character Set",
			"Principle Language of Message"
		};
		private String[] PID = new String[] {
			"PID",// 0
			"Set ID",
			"Patient ID (External ID)",
			"Patient ID (Internal ID)",
			"Alternate Patient ID - PID",
			"Patient Name",
			"Mothers Maiden Name",
			"Date/Time of Birth",
			"Sex",
			"Patient Alias",// 9
			"Race",
			"Patient Address",
			"Count Code",
			"Phone Number - Home",
			"Phone Number - Business",
			"Primary Language",
			"Marital Status",
			"Religion",
			"Patient Account Number",//PID.18
			"SSN Number",
			"Drivers License",
			"Mother's Identifier",
			"Ethnic Group",
			"Birth Place",
			"Citizenship",
			"Veterans Military Status",
			"Nationality",
			"Patient Death Date/Time",
			"Patient Death Indicator",
		};
		private String[] OBR = new String[] {
			"OBR",// 0
			"Set ID",
			"Placer Order Number",//OBR.2
			"Filler Order Number",
			"Universal Service ID",
			"Priority",
			"Requested Date/Time",
			"Observation Date/Time",//OBR.7
			"Observation End Date/Time",
			"Collection Volume",
			"Collector Identifier",
			"Specimen Action Code",
			"Danger Code",
			"Relevant Clinical Info",
			"Specimen Received Date/Time",
			"Specimen Source",
			"Ordering Provider",
			"Order Callback Phone Number",
			"Placer Field 1",
			"Placer Field 2",
			"Filler Field 1",
			"Filler Field 2",
			"Results Rpt/Status Chng- Date/Time",
			"Charge to Practice",
			"Diagnostic Serv Sect ID",
			"Result Status",
			"Parent Result",
			"Quantity Timing",
			"Result Copies to",
			"Parent",
			"Transportation Mode",
			"Reason for Study",
			"Principle Result Interpreter",
			"Assistant Result Interpreter",
			"Technician",
			"Transcriptionist",
			"Scheduled Date/Time",
			"Number of Sample Containers",
			"Transport Logistics of Collected Sample",
			"Collector's Comment",
			"Transport Arrangement Responsibility",
			"Transport Arranged",
			"Escort Required",
			"Planned Patient Transport Comment",
		};
		private String[] ORC = new String[] {
			"ORC",
			"Order Control",
			"Placer Order Number",//ORC.2
			"Filler Order Number",
			"Placer Group Number",
			"Order Status",
			"Response Flag",
			"Quantity/Timing",
			"Parent",
			"Date/Time of Transaction",
			"Entered By",//ORC.10
			"Verified By",//ORC.11
			"Ordering Provider",//ORC.12
			"Enterer's Location",
			"Call Back Phone Number",
			"Order Effective Date/Time",
			"Order Control Code Reason",
			"Entering Organization",
			"Entering Device",
			"Action By",//ORC.19
		};

		private String[] SCH = new String[] {
			"SCH",
			"Placer Appointment ID",//SCH.1
			"Filler Appointment ID",//SCH.2
			"Ocurrence Number",
			"Placer Group Number",
			"Schedule ID",
			"Event Reason",
			"Appointment Reason",
			"Appointment Type",
			"Appointment Duration",
			"Appointment Duration Units",
			"Appointment Timing Quantity",
			"Placer Contact Person",
			"Placer Contact Phone Number",
			"Placer Contact Address",
			"Placer Contact Location",
			"Filler Contact Person",
			"Filler Contact Phone Number",
			"Filler Contact Address",
			"Filler Contact Location",
			"Entered by Person",
			"Entered by Phone Number",
			"Entered by Location",
			"Parent Placer Appointment ID",
			"Parent Filler Appointment ID",
			"Filler Status Code",
		};

		private String[] PV1 = new String[] {
			"PV1",// 0
			"Set ID",
			"Patient Class",
			"Assigned Patient Location",//PV1.3
			"Admission Type",
			"Preadmit Number",
			"Prior Patient Location",
			"Attending Doctor",
			"Referring Doctor",
			"Consulting Doctor",
			"Hospital Service",
			"Temporary Location",
		};

		/**
		 * Segment sequences per message layout; plain ADT has no MRG segment, the merge layout
		 * inserts MRG, and the link layout repeats PID and PV1 for the second patient.
		 */
		private String[][] ADT = new String[][] {
			MSH,
			new String[] { "EVN" },
			PID,
			PV1,
			new String[] { "NTE" }
		};
		private String[][] ADT_MERGE = new String[][] {
			MSH,
			new String[] { "EVN" },
			PID,
			new String[] { "MRG" },
			PV1,
			new String[] { "NTE" }
		};
		private String[][] ADT_LINK = new String[][] {
			MSH,
			new String[] { "EVN" },
			PID,
			PV1,
			PID,
			PV1
		};
		private String[][] ORU = new String[][] {
			MSH,
			PID,
			ORC,
			OBR,
			new String[] { "OBX" }
		};

		private String[][] ORM = new String[][] {
			MSH,
			PID,
			PV1,
			ORC,
			OBR
		};

		private String[][] SIU = new String[][] {
			MSH,
			SCH,
			PID,
			PV1,
			new String[] { "OBX" }
		};

		/**
		 * Placeholder tree with a single childless segment prompting for a message type.
		 */
		private String[][] EMPTY = new String[][] {
			new String[] { NCaseUI.getTranslation("Select a Message Type")}
		};

		// each entry is a DICOM tag followed by the HL7 fields it may be
		// mapped to, the first of them being the default
		private String[][] tagMappings = new String[][] {
			{ "[0x0008][0x0050]",//AccessionNumber
				"ORC.3",
				"ORC.2",
				"OBR.3",
				"OBR.2",
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"SCH.1", //SCH.1 field
				"SCH.2", //SCH.2 field
				"SCH.23",//SCH.23 field
				"SCH.24",//SCH.24 field
				"SCH.4", //SCH.4 field
				"SCH.5", //SCH.5 field
			},
			{ "[0x0020][0x0010]",//StudyID
				"ORC.2",// ORC.2
				"ORC.3",// ORC.3
				"OBR.2",// OBR.2
				"OBR.3",// OBR.3
				"ORC.4",// ORC.4
				"ORC.8",// ORC.8
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.29",//OBR.29 field
				"SCH.1", //SCH.1 field
				"SCH.2", //SCH.2 field
				"SCH.23",//SCH.23 field
				"SCH.24",//SCH.24 field
				"SCH.4", //SCH.4 field
				"SCH.5", //SCH.5 field
			},
			//Patient
			{ "[0x0010][0x0020]",//PatientID
				"PID.3",
				"PID.2",
				"PID.4",
			},
			{ "[0x0010][0x1000]",//OtherPatientId
				"PID.4",
				"PID.2",
				"PID.3",
				"PID.19",
				"PID.20",
				"PID.18",
			},
			{ "[0x0010][0x0010]",//Patient Name
				"PID.5",
				"PID.9",
				"PID.6",
			},
			{ "[0x0010][0x1001]",//Other Patient Names
				"PID.9",
				"PID.6",
				"PID.5",
			},
			//Referring Practitoner, Entering Practitioner
			{ "[0x0040][0x2008]",//OrderEnteredBy
				"ORC.10",// Entered By
				"ORC.11",// Verified by
				"ORC.12",// Ordering Provider
				"ORC.17",
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
			},
			{ "[0x0008][0x0090]",//ReferringPhysiciansName
				"ORC.12",//Ordering Provider
				"ORC.10",// Entered By
				"ORC.11",// Verified by
				"ORC.17",
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
			},
			{ "[0x0008][0x1048]",//PhysiciansOfRecord
				"ORC.11",//Verified By
				"ORC.10",// Entered By
				"ORC.12",// Ordering Provider
				"ORC.17",
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
			},
			//Order
			{ "[0x0008][0x0020]",//StudyDate
				"OBR.27",//Quantity Timing
				"OBR.7",// Observation Date/Time
				"ORC.7",// Quantity/Timing
				"ORC.15",
			},
			{ "[0x0032][0x4000]",//Comments
				"OBR.13",// Relevant Clinical Info
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.16",//OBR.16 field
			},
			{ "[0x0032][0x0032]",//StudyStarTime
				"ORC.15",
				"ORC.9",// Date/Time of Transaction
				"OBR.27",//Quantity Timing
				"OBR.7",// Observation Date/Time
				"ORC.7",// Quantity/Timing
				"MSH.7",// Date/Time Of Message
			},
			{ "[0x0040][0x2004]",//AdmittingDate "UNOFFICIAL" tag
				"ORC.9",
				"ORC.15",
				"OBR.27",//Quantity Timing
				"OBR.7",// Observation Date/Time
				"ORC.7",// Quantity/Timing
				"MSH.7",// Date/Time Of Message
			},
			{ "[0x0040][0x1001]",//RequestedProcedureID
				"OBR.4",//Universal Service ID
				"ORC.18",
				"ORC.19",
				"OBR.20",//OBR.20 field	
				"OBR.21",//OBR.21 field
				"OBR.24",//Diagnostic Serv Sect ID
				"PV1.10",// Hospital Service
			},
			{ "[0x0032][0x1060]",//RequestedProcedureDescription
				"OBR.4",//Universal Service ID
				"ORC.18",
				"ORC.19",
				"OBR.20",//OBR.20 field	
				"OBR.21",//OBR.21 field
				"OBR.24",//Diagnostic Serv Sect ID
				"PV1.10",// Hospital Service
			},
			{ "[0x0008][0x0102]",//Coding Scheme Designator...?
				"OBR.4",//Universal Service ID
				"ORC.2",
				"ORC.8",
				"OBR.29",//OBR.29 field
			},
			{ "[0x0040][0x2016]",//Placer Order Number
				"PV1.5",
				"ORC.2",
				"ORC.3",// Filler Order Number
				"ORC.8",
				"OBR.2",// Placer Order Number
				"OBR.3",// Filler Order Number
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.29",//OBR.29 field
				"SCH.1", //SCH.1 field
				"SCH.2", //SCH.2 field
				"SCH.23",//SCH.23 field
				"SCH.24",//SCH.24 field
				"SCH.4", //SCH.4 field
				"SCH.5", //SCH.5 field
			},
			//Location
			{ "[0x0008][0x0080]",//InstitutionName
				"ORC.17",// Entering Organisation
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.24",//OBR.24 field
				"PV1.11",// Temporary Location
			},
			{ "[0x0032][0x1020]",//StudyAdmittingDiagnosticsDescription
				"PV1.11",// Temporary Location
				"ORC.17",// Entering Organisation
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.24",//Diagnostic Serv Sect ID
				"PV1.3",// Assigned Patient Location
			},
			{ "[0x0032][0x1021]",//StudyPerformedLocation
				"PV1.11",// Temporary Location
				"ORC.17",// Entering Organisation
				"OBR.16",//OBR.16 field
				"OBR.18",//OBR.18 field
				"OBR.19",//OBR.19 field
				"OBR.20",//OBR.20 field
				"OBR.21",//OBR.21 field
				"OBR.24",//Diagnostic Serv Sect ID
				"PV1.3",// Assigned Patient Location
			}
		};

		/**
		 * Widest preferred width of the fields marked selectable by the last setDicomTag, or -1
		 * before any.
		 */
		private int widestSelectable;

		/**
		 * Starts with the placeholder tree, so the model is never empty.
		 */
		public GenericMessageTree(HL7AdvancedSettingsDialog owner) {
			widestSelectable = -1;
			setMessageType("","");
		}

		/**
		 * Picks a layout from the type and trigger: ADT defaults to the plain layout, A18, A34,
		 * A36 and A40 use the merge layout, A24 the link layout; unknown or empty types get the
		 * placeholder. A fresh model replaces the old one, so earlier prototype values and
		 * selectable flags are dropped.
		 */
		public void setMessageType(String messType, String messTrig) {
			String[][] mess = EMPTY;
			if ("ORU".equals(messType)) {
				mess = ORU;
			} else if ("ADT".equals(messType)) {
				mess = ADT;
				if ("A18".equals(messTrig) ||
					"A34".equals(messTrig) ||
					"A36".equals(messTrig) ||
					"A40".equals(messTrig)) {
					mess = ADT_MERGE;
				} else if ("A24".equals(messTrig)) {
					mess = ADT_LINK;
				}
			}  else if ("ORM".equals(messType)) {
				mess = ORM;
			} else if ("SIU".equals(messType)) {
				mess = SIU;
			}

			// A new model discards the previous tree, so the caller must reapply the DICOM tag and
			// any prototype afterwards.
			setModel(new DefaultTreeModel(makeGenericTree(messType, mess)) );
			expandAllPrototypes(true);
		}

		/**
		 * Fills each field of the current tree from the parsed message: field j of a segment is
		 * HL7 field j+1. All repeats are joined with '~' as the field's example text, and
		 * components of each repeat, split on '^', become ComponentNode children. Earlier children
		 * are removed first, so loading a second example replaces the first.
		 */
		public void setPrototype(Hl7Message hl7msg) {
			TreeNode root = (TreeNode)getModel().getRoot();
			TreeNode seg;
			FieldNode field;
			String reps;
			for (int i=0; i<root.getChildCount(); i++) {
				seg = root.getChildAt(i);
				String messSeg = seg.toString();
				for (int j=0; j<seg.getChildCount(); j++) {
					field = (FieldNode)seg.getChildAt(j);
					field.removeAllChildren();
					field.setAllowsChildren(false);
					boolean isMulti = false;
					// Segments are looked up by their name, so a layout that lists a segment twice
					// gets the same message data for both entries.
					int repeats = hl7msg.getFieldRepeatCount(messSeg, 0, j+1);
					if (repeats > 1) isMulti = true;
					reps = "";
					for (int k=0; k<repeats; k++) {
						String str = hl7msg.getString(messSeg, j+1, k);
						if (reps.length() > 0) reps += "~";
						reps += str;
						// do not parse out MSH.1/MSH.2: they are borked!
						if ("MSH".equals(messSeg) && j<2) continue;
						if (str.indexOf("^") >= 0) {
							field.setAllowsChildren(true);
							EmptyStringTokenizer est = new EmptyStringTokenizer(str, "^");
							int n = 0;
							
							// Each repeat after the first is preceded by a DivNode, so a field
							// with three repeats gets two dividers between its component groups.
							if (isMulti && k>0 && k <= repeats-1){
								field.add(new DivNode(null));
							}
							while (est.hasMoreTokens()) {
								String tkn = est.nextToken().trim();
								// A token of two double quotes, which marks an explicitly empty
								// value in HL7, is shown as empty.
								if ("\"\"".equals(tkn)) tkn = "";
								ComponentNode cn = new ComponentNode(null, tkn);
								cn.setIndex(n++);
								cn.setRepeat(k);
								field.add(cn);
							}
						}
					}
					field.setPrototype(reps);
				}
			}
		}
		/**
		 * Looks up the tag's row in tagMappings and marks every field whose "SEG.n" reference
		 * appears in it as selectable, with the first listed one as default. An unknown or empty
		 * tag leaves no field selectable. Each marked field is measured through the current cell
		 * renderer to find the widest, which getWidestSelectable then reports.
		 */
		public void setDicomTag(String tag) {
			widestSelectable = -1;
			String[] dl = new String[0];
			for (int i=0; i<tagMappings.length; i++) {
				if (tagMappings[i][0].equals(tag)) {
					dl = tagMappings[i];
					break;
				}
			}
			TreeCellRenderer tcr = getCellRenderer();
			TreeNode root = (TreeNode)getModel().getRoot();
			for (int i=0; i<root.getChildCount(); i++) {
				TreeNode seg = root.getChildAt(i);
				String segS = seg.toString();
				for (int j=0; j<seg.getChildCount(); j++) {
					FieldNode field = (FieldNode)seg.getChildAt(j);

					field.setSelectable(false);
					field.setDefaultField(false);
					// Builds the reference compared with tagMappings, e.g. field index 2 under PID
					// gives "PID.3".
					String ref = segS+"."+(j+1);
					for (int x=1; x<dl.length; x++) {
						if (dl[x].equals(ref)) {
							field.setSelectable(true);
							if (x == 1)
								field.setDefaultField(true);
							// Measuring through the real renderer gives the same width the tree
							// will use when painting the bordered row.
							Component comp = tcr.getTreeCellRendererComponent(
									this, field, false, false, false,
									-1, false);
							Dimension ds = comp.getPreferredSize();
							if (ds.width > widestSelectable)
								widestSelectable = ds.width;
							break;
						}
					}
						
				}
			}
			repaint();
		}
		public int getWidestSelectable() {
			return widestSelectable;
		}
		/**
		 * Returns the text of the selected node when it is a selectable field or a component under
		 * one, or null. Paths shorter than three nodes (root or segment) never count as a field.
		 */
		public String getSelectedField() {
			TreePath tp = getSelectionPath();
			if (tp == null) return null;
			if (tp.getPathCount() < 3) return null;
			Object val = tp.getPathComponent(tp.getPathCount()-1);
			if (val instanceof FieldNode) {
				if (((FieldNode)val).getSelectable()) return val.toString();
			} else if (val instanceof ComponentNode) {
				if (((FieldNode)((ComponentNode)val).getParent()).getSelectable()) {
					return val.toString();
				}
			}
			return null;
		}
		// returns the hl7 path segment.field, appending .component[repeat] for a selected component
		public String getSelectedFieldLocation() {
			// Builds a location from the selection path root/segment/field[/component]: a field
			// gives "PID.5", a component gives "PID.5.0" using its 0-based component index, and a
			// component of a repeating field adds the repeat, e.g. "PID.3.2[1]". Returns null for
			// no selection, a root or segment, or a path whose field is not found under its
			// segment.
			TreePath tp = getSelectionPath();
			if (tp == null) return null;
			if (tp.getPathCount() < 3) return null;

			Object seg = tp.getPathComponent(1);
			Object field = tp.getPathComponent(2);
			if (seg instanceof SegmentNode) {
				SegmentNode segNode = (SegmentNode)seg;
				for (int i=0; i<segNode.getChildCount(); i++) {
					if (field == segNode.getChildAt(i)) {
						if (tp.getPathCount() > 3) {
							FieldNode fieldNode = (FieldNode)field;
							Object compIndex = tp.getPathComponent(3);
							for (int j=0; j<fieldNode.getChildCount(); j++){
								if (compIndex == fieldNode.getChildAt(j)) {
									// For a DivNode the child position is used as the component
									// number and no repeat is added.
									int j2 = j;
									int repeat = -1;
									if (compIndex instanceof ComponentNode) {
										ComponentNode compNode = (ComponentNode) compIndex;
										// A repeat number is appended only when the field actually
										// repeats, as decided by getRepeatCount.
										repeat = getRepeatCount(compNode);	
										j2 = compNode.getIndex();
									}
									if (repeat >= 0) {
										return segNode.toString()+"."+(i+1)+"."+(j2)+"["+repeat+"]";
									} else {
										return segNode.toString()+"."+(i+1)+"."+(j2);
									}
								}
							}
						}
						return segNode.toString()+"."+(i+1);
					}
				}
			}
			return null;
		}

		/**
		 * Returns the component's repeat when it is above 0. For repeat 0 it returns 0 only if a
		 * later sibling belongs to a higher repeat, meaning the field repeats; otherwise -1,
		 * meaning no repeat suffix is needed.
		 */
		private int getRepeatCount(ComponentNode cn) {
			int repeat = cn.getRepeat();
			if (repeat > 0) return repeat;
			FieldNode fieldNode = (FieldNode)cn.getParent();
			for (int i=fieldNode.getIndex(cn)+1; i<fieldNode.getChildCount(); i++) {
				Object compIndex2 = fieldNode.getChildAt(i);
				if (compIndex2 instanceof ComponentNode) {
					ComponentNode compNode2 = (ComponentNode) compIndex2;
					if (compNode2.getRepeat() > 0) return 0;
				}
			}
			return -1;
		}

		public void collapseAll() {
			expandAll(false);
		}
		/**
		 * Recursively expands or collapses only branches that lead to a selectable field, leaving
		 * unrelated segments closed.
		 */
		public void expandAll(boolean expand) {
			TreeNode root = (TreeNode)getModel().getRoot();
			expandAll(new TreePath(root), expand, true);
		}
		/**
		 * Expands or collapses every node, whatever the selectable flags.
		 */
		public void expandAllPrototypes(boolean expand) {
			TreeNode root = (TreeNode)getModel().getRoot();
			expandAll(new TreePath(root), expand, false);
		}
		/**
		 * Children are visited before the parent is expanded or collapsed, so with spec set only
		 * paths containing a selectable field are opened. The whole path to each visited node is
		 * handled, making the branches visible.
		 */
		private void expandAll(TreePath tp, boolean expand, boolean spec) {
			TreeNode node = (TreeNode)tp.getLastPathComponent();
			if (node.getChildCount() >= 0) {
				for (Enumeration e = node.children(); e.hasMoreElements(); ) {
					TreeNode n = (TreeNode)e.nextElement();
					if (!spec || containsSelectable(n))
						expandAll(tp.pathByAddingChild(n), expand, spec);
				}
			}
			if (expand) expandPath(tp);
			else collapsePath(tp);
		}
		/**
		 * Depth-first search for a selectable FieldNode at or below the given node.
		 */
		private boolean containsSelectable(TreeNode tn) {
			if ((tn instanceof FieldNode) && (((FieldNode)tn).getSelectable()))
				return true;
			for (int i=0; i<tn.getChildCount(); i++) {
				if (containsSelectable(tn.getChildAt(i))) return true;
			}
			return false;
		}
		/**
		 * Builds the root title node, one segment per layout entry and one childless field node
		 * per field name. A segment with no fields is marked as not allowing children, so it shows
		 * as a leaf.
		 */
		private DefaultMutableTreeNode makeGenericTree(String messType, String[][] mess) {
			MessageTitleNode messNode = new MessageTitleNode(null, messType);
			for (int i=0; i<mess.length; i++) {
				String[] fields = mess[i];
				SegmentNode seg = new SegmentNode(null, fields[0]);
				seg.setAllowsChildren(fields.length > 1);
				messNode.add(seg);
				for (int j=1; j<fields.length; j++) {
					FieldNode fn = new FieldNode(null, fields[j]);
					fn.setAllowsChildren(false);
					seg.add(fn);
				}
			}
			return messNode;
		}
	}

	/**
	 * Tree node for one HL7 field, carrying whether it may be mapped for the current tag, whether
	 * it is the suggested default, and the example value text from a loaded message (null when
	 * none).
	 */
	private static class FieldNode extends DefaultMutableTreeNode {
		private boolean selectable;
		private boolean isDefault;
		private String prototypeValue;

		public FieldNode(HL7AdvancedSettingsDialog owner, String text) {
			super(text);
			prototypeValue = null;
		}
		public void setSelectable(boolean selectable) {
			this.selectable = selectable;
		}
		public void setDefaultField(boolean defField) {
			this.isDefault = defField;
		}
		public boolean getSelectable() {
			return selectable;
		}
		public boolean isDefaultField() {
			return isDefault;
		}
		public void setPrototype(String value) {
			prototypeValue = value;
		}
		public String getPrototype() {
			return prototypeValue;
		}
	}
	/**
	 * Tree node for one '^'-separated component of a field; index is its 0-based position within
	 * its repeat and repeat the 0-based repeat it came from.
	 */
	private static class ComponentNode extends DefaultMutableTreeNode {
		private int index;
		private int repeat;
		public ComponentNode(HL7AdvancedSettingsDialog owner,String text) {
			super(text);
		}
		public void setIndex(int i) {
			index = i;
		}
		public void setRepeat(int r) {
			repeat = r;
		}
		public int getIndex() {
			return index;
		}
		public int getRepeat() {
			return repeat;
		}
	}
	/**
	 * Separator placed between the component groups of successive field repeats; it carries no
	 * text.
	 */
	private static class DivNode extends DefaultMutableTreeNode {
		public DivNode(HL7AdvancedSettingsDialog owner) {
		}
	}
	private static class SegmentNode extends DefaultMutableTreeNode {
		public SegmentNode(HL7AdvancedSettingsDialog owner, String text) {
			super(text);
		}
	}
	private static class MessageTitleNode extends DefaultMutableTreeNode {
		public MessageTitleNode(HL7AdvancedSettingsDialog owner, String text) {
			super(text);
		}
	}

	/**
	 * Forwarding tab: shows the forwarding rules whose origin pattern matches this node and
	 * switches to an editor panel to create or edit one. Rules of other nodes, read from the same
	 * indexed properties, are kept aside so Apply can rewrite the whole indexed set. Only one of
	 * the list and the editor is visible at a time; both occupy the same area.
	 */
	private static class HL7ForwardingPanel extends JPanel implements ActionListener {
		private ActionListener exitListener;

		private String facApp;
		private Hdr props;
		private boolean isEdit;
		private boolean isFromRule;
		private LabelledComponent lpnlHL7ForwardingList;
		private LabelledComponent lpnlHL7ForwardRuleCreator;
		private HL7ForwardingRules hl7Rules;
		private HL7ForwardingRuleCreatorPanel hl7ForwCreator;
		/**
		 * Scrollable wrapper holding the editor and its Save button.
		 */
		private HL7ForwardingRuleCreatorOverlay creatorOverlay;
		/**
		 * The rule whose Edit or Delete button was last used; it decides which list item a Save
		 * updates.
		 */
		private HL7ForwardingRule currentRule;
		/**
		 * Forwarding rules belonging to other nodes or directions, created lazily and written back
		 * ahead of this node's rules by flush.
		 */
		private Vector otherRules;
		private JButton cancel;
		private JButton apply;
		private JButton create;


		/**
		 * Builds the forwarding rules panel of a node.
		 * @param owner is the containing dialog
		 * @param selectedFacApp the node to establish properties for
		 * @param isFromRule true for rules on messages sent from the node,
		 * false for rules on messages sent to it
		 */
		private HL7ForwardingPanel(HL7AdvancedSettingsDialog owner, Hdr props, String selectedFacApp,
								   boolean isFromRule, ActionListener cancelListner)
		{
			// Starts in list mode with no rule being edited.
			isEdit = false;
			currentRule = null;

			exitListener = cancelListner;
			facApp = selectedFacApp;
			this.props = props;
			this.isFromRule = isFromRule;
			setBackground(CREAM);
			setLayout(null);

			// The rule list notifies this panel of edit and delete clicks, which lets
			// actionPerformed record the current rule.
			hl7Rules = new HL7ForwardingRules(owner, this);
			// which direction ?
			String ruleDirection = "";
			if (isFromRule) {
				ruleDirection = " - When message is sent FROM "+
				selectedFacApp;
			} else {
				ruleDirection = " - When message is sent TO "+
				selectedFacApp;
			}

			lpnlHL7ForwardingList = new LabelledComponent("HL7 Forwarding Rules"
				+ ruleDirection, hl7Rules);
			add(lpnlHL7ForwardingList);

			// The editor reports every layout change to this panel, so the panel can re-layout the
			// whole editor stack.
			hl7ForwCreator = new HL7ForwardingRuleCreatorPanel(owner, this.props, facApp);

			hl7ForwCreator.addActionListener(this);
			creatorOverlay = new HL7ForwardingRuleCreatorOverlay(owner, hl7ForwCreator);
			// Save on the overlay comes here with the command "save".
			creatorOverlay.save.addActionListener(this);

			lpnlHL7ForwardRuleCreator = new LabelledComponent("HL7 Forwarding Rules"
				+ ruleDirection, creatorOverlay);

			// The editor stays hidden until Create or Edit is pressed.
			lpnlHL7ForwardRuleCreator.setVisible(false);
			add(lpnlHL7ForwardRuleCreator);
			
			apply = new JButton(NCaseUI.getTranslation("Apply"));
			apply.setActionCommand("apply");
			apply.addActionListener(this);
			add(apply);
			cancel = new JButton(NCaseUI.getTranslation("Cancel"));
			cancel.setActionCommand("cancel");
			// Cancel goes straight to the exit listener, so it closes without flushing anything.
			cancel.addActionListener(exitListener);
			add(cancel);

			create = new JButton(NCaseUI.getTranslation("Create"));
			create.setActionCommand("create");
			create.addActionListener(this);
			add(create);

			// load up the HL7 forwarding rules
			loadProps();

		}


		/**
		 * Cancel, Apply and Create are right-aligned along the bottom edge; list and editor share
		 * the same area above them, ending 8 pixels above the buttons.
		 */
		public void doLayout(){
			Dimension s = getSize();

			Dimension ps = cancel.getPreferredSize();
			int cancelX = s.width - (ps.width + 4);
			int cancelY = s.height - (ps.height + 4);
			cancel.setBounds(cancelX, cancelY, ps.width, ps.height);

			Dimension ps3 = apply.getPreferredSize();
			int applyX = cancelX - (ps3.width + 4);
			apply.setBounds(applyX, cancelY, ps3.width, ps3.height);

			Dimension ps2 = create.getPreferredSize();
			int addX = applyX - (ps2.width + 4);
			create.setBounds(addX, cancelY, ps2.width, ps2.height);

			cancelY -= 8;
			lpnlHL7ForwardingList.setBounds(2, 4, 
				s.width-4, cancelY);
			lpnlHL7ForwardRuleCreator.setBounds(2, 4, 
				s.width-4, cancelY);

		}

		/**
		 * Creates the list of previously saved rules from the properties
		 * that have been supplied during the instantiation of this panel.
		 */
		private void loadProps(){
			String findThis = facApp+"/*";	// create the pattern to check
			if (!isFromRule) findThis =  "*/"+facApp;
			String found;
			HL7URL tmpDest;
			String dest = "";
			String forwardAt = "";
			String forwardIf = "";
			String dontForwardIf = "";
			String forwardChange = "";
			boolean isEnabled = false;
			// The number of forwardfrom entries defines the rule count; the other properties are
			// read at the same index i.
			int numberOfRules = props.getNumIndexedEntries("hl7cache.forwardfrom");
			for (int i=0; i<numberOfRules; i++){
				found = props.getString("hl7cache.forwardfrom", i);
				dest = props.getString("hl7cache.forwardto", i);
				try {
					tmpDest = new HL7URL(dest);
				} catch (Exception e) {
					NCaseUI.trace("HL7AdvancedSettingsDialog", "Found bad destination:"+dest, 2);
					continue;
				}
				// Only host and port are kept from the URL; the called and calling
				// facility/application pairs are joined with '+' to match node names.
				dest = tmpDest.getServer()+":"+tmpDest.getPort();
				String calledFacApp = tmpDest.getCalledFac()+"+"+tmpDest.getCalledApp();
				String callingFacApp = tmpDest.getCallingFac()+"+"+tmpDest.getCallingApp();

				forwardAt = props.getString("hl7cache.forwardat", i);
				forwardIf = props.getString("hl7cache.forwardif", i);
				dontForwardIf = props.getString("hl7cache.dontforwardif", i);
				forwardChange = props.getString("hl7cache.forwardchange", i);
				isEnabled = props.getBoolean("hl7cache.forwardOn["+i+"]");

				// Exact string comparison against the pattern, so a rule is shown only for the
				// node and direction this panel was opened with.
				if (findThis.equals(found)){
					hl7Rules.list.addRule(dest,
										  tmpDest.isOverSSL(),
										  facApp,
										  isFromRule,
										  calledFacApp,
										  callingFacApp,
										  forwardAt,
										  forwardIf,
										  dontForwardIf,
										  forwardChange,
										  isEnabled);
				} else {
					if (otherRules == null) otherRules = new Vector();
					boolean isAlone;
					String origin;
					if (found.indexOf("/*") > -1) {
						isAlone = true;
						origin = found.substring(0,found.indexOf("/"));
					} else {
						isAlone = false;
						origin = found.substring(found.indexOf("*/")+2);
					}
					// A rule object without a change listener, created only so its props can be
					// rewritten later.
					HL7ForwardingRule cnr = new HL7ForwardingRule(null,
												dest,
												tmpDest.isOverSSL(), 
												origin,
												isAlone,
												calledFacApp,
												callingFacApp,
												forwardAt,
												forwardIf,
												dontForwardIf,
												forwardChange,
												isEnabled, null);
					otherRules.addElement(cnr);
				}
			}


		}

		/**
		 * Writes all rules back into the bound props and removes
		 * any left over higher indexed entries.
		 */
		public void flush() {
			// Renumbers all rules from 0: other nodes' rules first, then this node's list. With
			// five stored rules of which two are foreign and one remains here after a deletion,
			// indexes 0 to 2 are written and indexes 3 and 4 are removed. Property names come from
			// HL7ForwardingRule.getProps with "[index]" appended.
			Vector vctRules = hl7Rules.list.getRules();
			int indexCount = 0;
			// Foreign rules are written back unchanged so this node's edit does not drop them.
			if (otherRules != null) {
				for (int i=0; i<otherRules.size(); i++) {
					String[][] propPair =
						((HL7ForwardingRule)otherRules.elementAt(i)).getProps();
					for (int j=0; j<propPair.length; j++) {
						props.put(propPair[j][0]+"["+indexCount+"]", propPair[j][1]);
					}
					indexCount++;
				}
			}
			// Write out the new rules
			for (int i=0; i<vctRules.size(); i++) {
				// The property pairs already hold every value of the rule, including its On/Off
				// state.
				String[][] propPair =
					((HL7ForwardingRule)vctRules.elementAt(i)).getProps();
				for (int j=0; j<propPair.length; j++) {
					props.put(propPair[j][0]+"["+indexCount+"]", propPair[j][1]);
				}
				indexCount++;
			}
			// Remove any unused higher index values
			int oldIndexCount = props.getNumIndexedEntries("hl7cache.forwardfrom");
			if (oldIndexCount > indexCount) {
				for (int i=indexCount; i<oldIndexCount; i++) {
					props.remove("hl7cache.forwardfrom["+i+"]");
					props.remove("hl7cache.forwardto["+i+"]");
					props.remove("hl7cache.forwardat["+i+"]");
					props.remove("hl7cache.forwardif["+i+"]");
					props.remove("hl7cache.dontforwardif["+i+"]");
					props.remove("hl7cache.forwardchange["+i+"]");
					props.remove("hl7cache.forwardon["+i+"]");
				}
			}
		}

		/**
		 * Handles Apply, Create, Edit, Save and the editor's layout notices. Whatever the command,
		 * the editor stack is re-laid out and repainted at the end, which is how size changes
		 * inside the editor reach the screen.
		 */
		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			Object obj = ae.getSource();
			// Edit and Delete events are re-sent with the rule as their source, which is how the
			// panel learns which rule they refer to.
			if (obj instanceof HL7ForwardingRule)
				currentRule = (HL7ForwardingRule)obj;
			if ("apply".equals(cmd)) {
				flush();
				// Propogate this up to the owner
				exitListener.actionPerformed(ae);
			} else if ("create".equals(cmd)) {
				lpnlHL7ForwardingList.setVisible(false);
				lpnlHL7ForwardRuleCreator.setVisible(true);
				repaint();
			} else if ("edit".equals(cmd)) {
				// Loads the chosen rule into the editor; an alias equal to the node name means
				// "Send As" was off.
				isEdit = true;
				// Populate the editor with the current rule
				if (currentRule != null){
					hl7ForwCreator.setDestination(currentRule.destination);

					hl7ForwCreator.setAlias(currentRule.alias);
					if (currentRule.alias.equals(currentRule.origin))
					 hl7ForwCreator.useAlias(false);
					else
					 hl7ForwCreator.useAlias(true);

					hl7ForwCreator.setSchedule(currentRule.schedule);
					hl7ForwCreator.setIfCond(currentRule.ifCond);
					hl7ForwCreator.setNotIfCond(currentRule.notIfCond);
					hl7ForwCreator.setMods(currentRule.mods);
				}
				lpnlHL7ForwardingList.setVisible(false);
				lpnlHL7ForwardRuleCreator.setVisible(true);

			} else if ("delete".equals(cmd)) {
				// unhandled at this level
			} else if ("save".equals(cmd)) {
				// A new rule is added enabled; in edit mode the existing list item is updated in
				// place and currentRule is cleared.
				if (!isEdit) {
					hl7Rules.list.addRule(hl7ForwCreator.getHostPort(),
										  hl7ForwCreator.getUseSSL(),
										  facApp,
										  isFromRule,
										  hl7ForwCreator.getDestination(),
									   hl7ForwCreator.getAlias(),
									   hl7ForwCreator.getSchedule(),
									   hl7ForwCreator.getIfCond(),
									   hl7ForwCreator.getNotIfCond(),
									   hl7ForwCreator.getMods(),
									   true);
				} else {
					// The editor is reset and the list shown again after either path, so the next
					// Create starts empty.
					if (currentRule != null){
						hl7Rules.list.updateRule(hl7ForwCreator.getHostPort(),
												 hl7ForwCreator.getUseSSL(),
												 currentRule,
												 hl7ForwCreator.getDestination(),
												 hl7ForwCreator.getAlias(),
												 hl7ForwCreator.getSchedule(),
												 hl7ForwCreator.getIfCond(),
												 hl7ForwCreator.getNotIfCond(),
												 hl7ForwCreator.getMods());
					}
					currentRule = null;
				}
				// Reseting the creator.
				hl7ForwCreator.reset();

				// switch back to the list
				lpnlHL7ForwardRuleCreator.setVisible(false);
				lpnlHL7ForwardingList.setVisible(true);
				isEdit = false;
				repaint();
			}

			// The editor, the overlay and its scroll pane are laid out from the inside out, so
			// each parent measures the new preferred sizes of its children.
			hl7ForwCreator.doLayout();
			creatorOverlay.doLayout();
			creatorOverlay.scp.doLayout();
			
			doLayout();
			repaint();
		}
	}

	/**
	 * Container that places the rule list in a scroll pane filling its inset area.
	 */
	private static class HL7ForwardingRules extends JPanel {

		private JScrollPane jsp;
		private HL7ForwardingRulesList list;

		private HL7ForwardingRules(HL7AdvancedSettingsDialog owner, ActionListener selectionListener){
			setOpaque(false);
			setLayout(null);

			list = new HL7ForwardingRulesList(owner, selectionListener);
			jsp = new JScrollPane(list);
			add(jsp);
		}

		public void doLayout(){
			Dimension s = getSize();
			Insets i = getInsets();
			jsp.setBounds(i.left, i.top,
				s.width-(i.left+i.right),
				s.height-(i.top+i.bottom));
		}
	}

	/**
	 * Vertical stack of HL7ForwardingRule rows that also acts as their change listener and passes
	 * their events on to the forwarding panel.
	 */
	private static class HL7ForwardingRulesList extends JPanel implements ActionListener {

		private ActionListener selectionListener;

		private HL7ForwardingRulesList(HL7AdvancedSettingsDialog owner, ActionListener selectionListener){
			this.selectionListener = selectionListener;
			setLayout(null);
			setOpaque(true);
			setBackground(Color.white);
		}

		/**
		 * Adds a list element representing a forwarding rule.
		 */
		public void addRule(String origin,
							boolean isSSL,
							String nodeFacApp,
							boolean isReversed,
							String rulesDestination,
							String rulesAlias,
							String rulesSchedule,
							String rulesCondition,
							String rulesNotCondition,
							String rulesMods,
							boolean isEnabled){
			// The first argument is stored as the rule's host:port; this list becomes the rule's
			// change listener so its Edit and Delete reach the forwarding panel.
			add(new HL7ForwardingRule(null, origin, isSSL, nodeFacApp, isReversed,
				rulesDestination, rulesAlias, rulesSchedule, rulesCondition,
				rulesNotCondition,
				rulesMods, isEnabled, this));
		}

		/**
		 * Finds the given rule object among the children and replaces its values; the rule keeps
		 * its position and On/Off state.
		 */
		private void updateRule(String origin,
								boolean isSSL,
								HL7ForwardingRule nodeToUpdate,
							 	String rulesDestination,
								String rulesAlias,
								String rulesSchedule,
								String rulesCondition,
								String rulesNotCondition,
								String rulesMods){
			for ( int i=0; i<this.getComponentCount(); i++){

				if (this.getComponent(i) instanceof HL7ForwardingRule){
					if (((HL7ForwardingRule)this.getComponent(i)).equals(nodeToUpdate)){
						((HL7ForwardingRule)this.getComponent(i)).updatePanel(
							origin, isSSL,
							rulesDestination, rulesAlias, rulesSchedule,
							rulesCondition, rulesNotCondition,
							rulesMods);
					}
				}
			}
		}

		/**
		 * Returns the rule rows in display order, which is the order flush uses for their new
		 * indexes.
		 */
		private Vector getRules(){
			Vector v = new Vector();
			for ( int i=0; i<this.getComponentCount(); i++){
				if (this.getComponent(i) instanceof HL7ForwardingRule){
					v.addElement(this.getComponent(i));
				}
			}
			return v;
		}

		/**
		 * Removes a rule row on delete before passing the event on, so the forwarding panel sees
		 * the list without it. Scanning backwards keeps indexes valid while removing.
		 */
		public void actionPerformed(ActionEvent ae){
			Object obj = ae.getSource();
			String cmd = ae.getActionCommand();
			if ("delete".equals(cmd) && (obj instanceof HL7ForwardingRule)) {
				HL7ForwardingRule cn = (HL7ForwardingRule)obj;
				for ( int i=this.getComponentCount()-1; i>=0; i--){
					if (getComponent(i).equals(cn))
						this.remove(getComponent(i));
				}
			}
			if (selectionListener != null) selectionListener.actionPerformed(ae);
			doLayout();
		}

		/**
		 * Assumes all rows share the first row's height; the scroll pane sizes to count times that
		 * height.
		 */
		public Dimension getPreferredSize(){
			if (getComponentCount() < 1)
				return new Dimension();
			Dimension ps = getComponent(0).getPreferredSize();
			return new Dimension(ps.width, ps.height * getComponentCount());
		}

		/**
		 * Stacks the rows top to bottom at full width, each at its own preferred height.
		 */
		public void doLayout(){
			Dimension s = getSize();
			int yDist = 0;
			for ( int i=0; i<getComponentCount(); i++){
				Dimension ps = getComponent(i).getPreferredSize();
				getComponent(i).setBounds(0, yDist, s.width, ps.height);
				yDist += ps.height;
			}
		}
	}


	/**
	 * One forwarding rule shown as a single row: destination, alias, schedule, three indicator
	 * icons for the IF, NOT IF and modification settings, On/Off radio buttons, and Edit and
	 * Delete buttons. It also holds the rule's values and turns them into property pairs with
	 * getProps.
	 */
	private static class HL7ForwardingRule extends JPanel implements ActionListener {

		private JButton edit;
		private JButton delete;
		private JRadioButton btnOn;
		private JRadioButton btnOff;
		private ButtonGroup grpOnOff;
		private JLabel lblToFromHeader;
		private JLabel lblDest;
		private JLabel lblAlias;
		private JLabel lblAt;
		private JLabel lblIf;
		private JLabel lblNotIf;
		private JLabel lblMods;
		private boolean isIf;
		private boolean isNotIf;
		private boolean isMod;
		private boolean isEnabled;
		private boolean isFromRule;
		private ActionListener changeListener;

		/**
		 * Values of the rule as stored: host:port and SSL flag of the destination node, origin
		 * node, destination and alias names in "fac+app" form, schedule string, IF and NOT IF
		 * conditions, and modification code.
		 */
		private String hostPort;
		private boolean useSSL;
		private String origin;
		private String destination;
		private String alias;
		private String schedule;
		private String ifCond;
		private String notIfCond;
		private String mods;

		private HL7ForwardingRule(HL7AdvancedSettingsDialog owner, String hostPort,
								  boolean useSSL, String origin,
								  boolean isFromRule,
								  String rulesDestination, String rulesAlias,
								  String rulesSchedule,
								  String rulesCondition, String rulesnotCondition,
								  String rulesMods, boolean isEnabled, ActionListener changeListener){
			setOpaque(false);
			setLayout(null);
			setBorder(new LineBorder(Color.darkGray));
			this.changeListener = changeListener;
			this.hostPort = hostPort;
			this.useSSL = useSSL;
			this.origin = origin;
			this.isFromRule = isFromRule;
			this.destination = rulesDestination;
			this.alias = rulesAlias;
			this.schedule = rulesSchedule;
			this.ifCond = rulesCondition;
			this.notIfCond = rulesnotCondition;
			this.mods = rulesMods;
			this.isEnabled = isEnabled;

			// An indicator counts as configured only for a non-null, non-empty string; its icon is
			// greyed out otherwise.
			if (!"".equals(rulesCondition) && rulesCondition != null) isIf = true;
			else isIf = false;

			if (!"".equals(rulesnotCondition) && rulesnotCondition != null) isNotIf = true;
			else isNotIf = false;

			if (!"".equals(rulesMods) && rulesMods != null) isMod = true;
			else isMod = false;

			edit = new JButton(NCaseUI.getTranslation("Edit"));
			edit.setActionCommand("edit");
			edit.addActionListener(this);
			add(edit);
			delete = new JButton(NCaseUI.getTranslation("Delete"));
			delete.setActionCommand("delete");
			delete.addActionListener(this);
			add(delete);

			lblDest = new JLabel(rulesDestination);
			lblDest.setToolTipText(NCaseUI.getTranslation("Destination Node"));
			add(lblDest);

			lblAlias = new JLabel("["+rulesAlias+"]");
			lblAlias.setToolTipText(NCaseUI.getTranslation("Alias"));
			add(lblAlias);

			// The stored schedule "-" means immediate forwarding and is displayed as "ASAP"; only
			// the label changes, not the stored value.
			if ("-".equals(rulesSchedule)) rulesSchedule = "ASAP";
			lblAt = new JLabel("@ "+rulesSchedule);
			add(lblAt);

			Thumbnail tn = new Thumbnail(NCaseUI.getIcon("modalityadd.gif"));
			tn.setPreferredSize(new Dimension(20,20));
			tn.setEnabled(isIf);
			lblIf = new JLabel(tn);
			if (isIf) lblIf.setToolTipText(NCaseUI.getTranslation("\"IF\" Condition Configured"));
			else lblIf.setToolTipText(NCaseUI.getTranslation("No \"IF\" Condition Configured"));
			add(lblIf);

			tn = new Thumbnail(NCaseUI.getIcon("modalitydelete.gif"));
			tn.setPreferredSize(new Dimension(20,20));
			tn.setEnabled(isNotIf);
			lblNotIf = new JLabel(tn);
			if (isNotIf) lblNotIf.setToolTipText(NCaseUI.getTranslation("\"NOT IF\" Condition Configured"));
			else lblNotIf.setToolTipText(NCaseUI.getTranslation("No \"NOT IF\" Condition Configured"));
			add(lblNotIf);

			tn = new Thumbnail(NCaseUI.getIcon("ammend.gif"));
			tn.setPreferredSize(new Dimension(20,20));
			tn.setEnabled(isMod);
			lblMods = new JLabel(tn);
			if (isMod) lblMods.setToolTipText(NCaseUI.getTranslation("Modification Condition Configured"));
			else lblMods.setToolTipText(NCaseUI.getTranslation("No Modification Condition Configured"));
			add(lblMods);

			btnOn = new JRadioButton(NCaseUI.getTranslation("On"));
			btnOn.setSelected(isEnabled);
			btnOn.setOpaque(false);
			btnOn.setFocusable(false);
			btnOn.addActionListener(this);
			btnOn.setActionCommand("rule_enabled");
			add(btnOn);
			btnOff = new JRadioButton(NCaseUI.getTranslation("Off"));
			btnOff.setSelected(!isEnabled);
			btnOff.setOpaque(false);
			btnOff.setFocusable(false);
			btnOff.addActionListener(this);
			btnOff.setActionCommand("rule_disnabled");
			add(btnOff);
			// Grouping the radio buttons keeps exactly one of On and Off selected.
			grpOnOff = new ButtonGroup();
			grpOnOff.add(btnOn);
			grpOnOff.add(btnOff);

			// Applies the unfocused colours and fonts to every child.
			setPanel(false);
		}

		/**
		 * Buttons and indicators are placed right to left from the edge with 5-pixel gaps; the
		 * three text labels are placed left to right from x 5.
		 */
		public void doLayout() {
			Dimension s = getSize();
			Dimension ps = delete.getPreferredSize();
			int x = s.width - ps.width - 5;
			delete.setBounds(x, (s.height - ps.height )/2, ps.width, ps.height);

			ps = edit.getPreferredSize();
			x = x -(ps.width + 5);
			edit.setBounds(x, (s.height - ps.height )/2, ps.width, ps.height);

			ps = btnOff.getPreferredSize();
			x = x -(ps.width + 5);
			btnOff.setBounds(x, 0, ps.width, s.height);

			ps = btnOn.getPreferredSize();
			x = x -(ps.width + 5);
			btnOn.setBounds(x, 0, ps.width, s.height);

			ps = lblMods.getPreferredSize();
			x = x -(ps.width + 5);
			lblMods.setBounds(x, 0, ps.width, s.height);

			ps = lblNotIf.getPreferredSize();
			x = x -(ps.width + 5);
			lblNotIf.setBounds(x, 0, ps.width, s.height);

			ps = lblIf.getPreferredSize();
			x = x -(ps.width + 5);
			lblIf.setBounds(x, 0, ps.width, s.height);

			x = 5;
			ps = lblDest.getPreferredSize();
			lblDest.setBounds(x, 0, ps.width, s.height);

			x = x + (ps.width + 5);
			ps = lblAlias.getPreferredSize();
			lblAlias.setBounds(x, 0, ps.width, s.height);

			x = x + (ps.width + 5);
			ps = lblAt.getPreferredSize();
			lblAt.setBounds(x, 0, ps.width, s.height);
		}

		/**
		 * Fixed 512-pixel width; height follows the radio button plus 8.
		 */
		public Dimension getPreferredSize(){
			return new Dimension(512, btnOn.getPreferredSize().height + 8);
		}

		/**
		 * Used to update the values of this individual rule item.
		 */
		private void updatePanel(String hostPort, boolean useSSL,
								 String rulesDestination, String rulesAlias, String rulesSchedule,
								 String rulesCondition, String rulesNotCondition, String rulesMods){
			// Replaces the stored values and refreshes labels and indicator icons; the On/Off
			// state and origin are left unchanged.
			this.hostPort = hostPort;
			this.useSSL = useSSL;
			this.destination = rulesDestination;
			this.alias = rulesAlias;
			this.schedule = rulesSchedule;
			this.ifCond = rulesCondition;
			this.notIfCond = rulesNotCondition;
			this.mods = rulesMods;

			lblDest.setText(this.destination);
			lblAlias.setText("["+this.alias+"]");

			if ("-".equals(rulesSchedule)) rulesSchedule = "ASAP";
			lblAt.setText("@ "+rulesSchedule);

			if (!"".equals(rulesCondition) && rulesCondition != null) isIf = true;
			else isIf = false;
			((Thumbnail)lblIf.getIcon()).setEnabled(isIf);

			if (!"".equals(rulesNotCondition) && rulesNotCondition != null) isNotIf = true;
			else isNotIf = false;
			((Thumbnail)lblNotIf.getIcon()).setEnabled(isNotIf);

			if (!"".equals(rulesMods) && rulesMods != null) isMod = true;
			else isMod = false;
			((Thumbnail)lblMods.getIcon()).setEnabled(isMod);

		}

		/**
		 * True gives white bold-italic text on dark grey, false dark-grey bold text on white, for
		 * every child and for the row's background.
		 */
		public void setPanel(boolean isFocus){
			for ( int i=0; i<this.getComponentCount(); i++){
				getComponent(i).setForeground(isFocus ? Color.white : Color.darkGray);
				getComponent(i).setBackground(isFocus ? Color.darkGray : Color.white);
				this.setBackground(isFocus ? Color.darkGray : Color.white);
				getComponent(i).setFont(new Font("Arial", (isFocus ? (Font.BOLD | Font.ITALIC) : Font.BOLD), 12));
			}
		}

		/**
		 * Delete and Edit are re-sent with this rule as the source so the listener knows which
		 * rule is meant; On/Off changes only update isEnabled.
		 */
		public void actionPerformed(ActionEvent ae){
			Object obj = ae.getSource();
			if (obj.equals(delete)){
				if (changeListener != null)
					changeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "delete"));
			} else if (obj.equals(edit)){
				if (changeListener != null)
					changeListener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, ae.getActionCommand()));
			} else if (obj.equals(btnOn) || obj.equals(btnOff)) {
				isEnabled = btnOn.isSelected();
			} else {
				if (changeListener != null) {
					changeListener.actionPerformed(ae);
				}
			}
		}

		private String[][] getProps() {
			String[][] propPairs = new String[7][2];
			propPairs[0][0] = "HL7Cache.ForwardFrom";
			if (isFromRule)
				propPairs[0][1] = origin+"/*";
			else
				propPairs[0][1] = "*/"+origin;
			propPairs[1][0] = "HL7Cache.ForwardTo";
			String proto = "hl7://";
			if (useSSL) proto = "shl7://";
			propPairs[1][1] = proto+hostPort+"/"+destination.replace('/', '^').replace('+', '/')+"/"+alias.replace('/','^').replace('+','/');

			propPairs[2][0] = "HL7Cache.ForwardIf";
			propPairs[2][1] = ifCond;
			propPairs[3][0] = "HL7Cache.DontForwardIf";
			propPairs[3][1] = notIfCond;
			propPairs[4][0] = "HL7Cache.ForwardAt";
			propPairs[4][1] = schedule;
			propPairs[5][0] = "HL7Cache.ForwardChange";
			propPairs[5][1] = mods;
			propPairs[6][0] = "HL7Cache.ForwardOn";
			propPairs[6][1] = btnOn.isSelected()+"";

			return propPairs;
		}

	}

	/**
	 * Editor for one forwarding rule, stacking four sub-panels: destination and schedule, IF
	 * conditions, NOT IF conditions, and modifications. It turns their widget states into the rule
	 * strings and back, and announces every size or content change to its listeners with the
	 * command "condPanel".
	 */
	private static class HL7ForwardingRuleCreatorPanel extends JPanel implements ActionListener, ItemListener, DocumentListener, InfoPanelListener {

		private ConditionsPanel pnlIfCond;
		private ConditionsPanel pnlNotIfCond;
		private ModificationsPanel pnlMods;
		private DestinationsPanel pnlDests;

		private Hdr props;
		private String facApp;

		/**
		 * Listeners told about layout changes, such as the forwarding panel.
		 */
		private Vector als;

		/**
		 * Width and height found by the last doLayout, returned as the preferred size; 0 before
		 * the first layout.
		 */
		private int x;
		private int y;
		private String hostPort;

		private HL7ForwardingRuleCreatorPanel(HL7AdvancedSettingsDialog owner, Hdr props, String facApp){
			this.props = props;
			this.facApp = facApp;

			setOpaque(true);
			setBackground(Color.white);
			setLayout(null);

			pnlDests = new DestinationsPanel(owner, "Message Destinations", this.facApp, this.props);
			pnlDests.addIPListener(this);
			// Changes of the schedule combos come to itemStateChanged, which shows or hides the
			// time pickers.
			pnlDests.at.addItemListener(this);
			pnlDests.schedStart.addItemListener(this);
			pnlDests.schedEnd.addItemListener(this);
			pnlDests.schedLater.addItemListener(this);
			pnlDests.useAlias.addActionListener(this);
			pnlDests.alias.getDocument().addDocumentListener(this);
			add(pnlDests);

			pnlIfCond = new ConditionsPanel(owner, "If Conditions Selector");
			pnlIfCond.addIPListener(this);
			pnlIfCond.addActionListener(this);
			pnlIfCond.btnAnd.addActionListener(this);
			add(pnlIfCond);

			pnlNotIfCond = new ConditionsPanel(owner, "NOT If Conditions Selector");
			pnlNotIfCond.addIPListener(this);
			pnlNotIfCond.addActionListener(this);
			pnlNotIfCond.btnAnd.addActionListener(this);
			add(pnlNotIfCond);

			pnlMods = new ModificationsPanel(owner, "Message Modifications");
			pnlMods.addIPListener(this);
			add(pnlMods);

			als = new Vector();
		}
		/**
		 * Stacks the sub-panels from y 5 at full width minus 10, each at its preferred height, and
		 * keeps the bottom y as the preferred height.
		 */
		public void doLayout() {
			x=5;
			y=5;
			Dimension size = getSize();

			Dimension pnlDestsPs = pnlDests.getPreferredSize();
			pnlDests.setSize(size.width-(x*2), pnlDestsPs.height);
			pnlDests.setLocation(x, y);
			y += pnlDests.getSize().height; 

			Dimension pnlIfCondPs = pnlIfCond.getPreferredSize();
			pnlIfCond.setSize(size.width-(x*2), pnlIfCondPs.height);
			pnlIfCond.setLocation(x, y);
			y += pnlIfCond.getSize().height;

			Dimension pnlNotIfCondPs = pnlNotIfCond.getPreferredSize();
			pnlNotIfCond.setSize(size.width-(x*2), pnlNotIfCondPs.height);
			pnlNotIfCond.setLocation(x, y);
			y += pnlNotIfCond.getSize().height;

			Dimension pnlModsPs = pnlMods.getPreferredSize();
			pnlMods.setSize(size.width-(x*2), pnlModsPs.height);
			pnlMods.setLocation(x, y);
			y += pnlMods.getSize().height;

			// The preferred width is 5 less than the current width.
			x = size.width - x;

		}

		private String getDestination(){
			return pnlDests.getDestination();
		}

		private void setDestination(String dest) {
			pnlDests.setDestination(dest);
		}

		/**
		 * Resolves the selected destination node to "host:port" through the known node list.
		 */
		private String getHostPort() {
			String[] sa = getHostAndPortAndSSL(props, pnlDests.getDestination());
			hostPort = (sa[0]+":"+sa[1]);
			return hostPort;
		}

		/**
		 * True only when the node list reports the string "true" for the destination's SSL flag.
		 */
		private boolean getUseSSL() {
			String[] sa = getHostAndPortAndSSL(props, pnlDests.getDestination());
			return "true".equals(sa[2]);
		}

		private String getAlias(){
			return pnlDests.getAlias();
		}

		private void setAlias(String alias){
			pnlDests.setAlias(alias);
		}

		private void useAlias(boolean isAlias){
			pnlDests.useAliasValue(isAlias);
		}

		private String getSchedule(){
			return pnlDests.getSchedule();
		}

		private void setSchedule(String schedule){
			pnlDests.setSchedule(schedule);
		}

		private String getIfCond(){
			return pnlIfCond.getCond();
		}

		private void setIfCond(String cond){
			pnlIfCond.setCond(cond);
		}

		private String getNotIfCond(){
			return pnlNotIfCond.getCond();
		}
		private void setNotIfCond(String cond){
			pnlNotIfCond.setCond(cond);
		}
		private String getMods(){
			return pnlMods.getCond();
		}

		private void setMods(String cond){
			pnlMods.setCond(cond);
		}

		/**
		 * Clears ALL panels of any data.
		 */
		private void reset(){
			pnlDests.reset();
			pnlIfCond.reset();
			pnlNotIfCond.reset();
			pnlMods.reset();
		}

		/**
		 * Reports the size computed by the last doLayout, so layout must run before the scroll
		 * pane can size this panel.
		 */
		public Dimension getPreferredSize(){
			return new Dimension(x, y);
		}

		/** Tells this panel to notify its supscribers with an ActionEvent
		 * if the bounds or content of this panel changes.
		 */
		public void addActionListener(ActionListener al){
			if (als == null) als = new Vector();
			als.addElement(al);
		}

		/**
		 * Handles the "Send As" checkbox and the two AND buttons, then re-lays out and notifies
		 * listeners whatever the source. Turning "Send As" off resets the alias to the node name;
		 * the placeholder "aliasAE" is cleared when the box is toggled.
		 */
		public void actionPerformed(ActionEvent ae){

			Object obj = ae.getSource();
			if (obj == pnlDests.useAlias){
				if ("aliasAE".equals(pnlDests.alias.getText())) pnlDests.alias.setText("");
				pnlDests.alias.setEnabled(pnlDests.useAlias.isSelected());
				if (!pnlDests.useAlias.isSelected()) pnlDests.alias.setText(facApp);
			} else if (obj.equals(pnlIfCond.btnAnd)) {
				pnlIfCond.addAndPanel();
			} else if (obj.equals(pnlNotIfCond.btnAnd)) {
				pnlNotIfCond.addAndPanel();
			}
			doLayout();
			repaint();
			// The "condPanel" notice goes to the forwarding panel, which re-lays out the whole
			// editor stack.
			for (int i=0; i<als.size(); i++){
				((ActionListener)als.elementAt(i)).actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "condPanel"));
			}
		}

		/**
		 * Reacts only to the newly selected "at" option, since the combo also fires an event for
		 * the item being deselected. It shows the combos that option needs; these visibilities are
		 * what getSchedule later reads to build the schedule string.
		 */
		public void itemStateChanged(ItemEvent ie){
			Object obj = ie.getSource();
			if (obj == pnlDests.at){
				if (ie.getStateChange() != ItemEvent.SELECTED) return;
				// Options are compared by their translated labels, the same strings
				// DestinationsPanel put in the combo.
				String at = ie.getItem().toString();
				// immediately
				if (NCaseUI.getTranslation("IMMEDIATELY").equals(at)){
					pnlDests.schedStart.setVisible(false);
					pnlDests.schedEnd.setVisible(false);
					pnlDests.schedLater.setVisible(false);
				// delayed
				} else if (new StringBuffer()
						.append(NCaseUI.getTranslation("DELAYED"))
						.append("..")
						.toString()
							.equals(at)){
					pnlDests.schedStart.setVisible(false);
					pnlDests.schedEnd.setVisible(false);
					pnlDests.schedLater.setVisible(true);
				// tonight
				} else if (NCaseUI.getTranslation("TONIGHT").equals(at)){
					pnlDests.schedLater.setVisible(false);
					pnlDests.schedStart.setEnabled(true);
					// TONIGHT shows the start and end combos preset to TONIGHT_START and
					// TONIGHT_END.
					pnlDests.schedStart.setSelectedItem(TONIGHT_START);
					pnlDests.schedEnd.setSelectedItem(TONIGHT_END);
					pnlDests.schedStart.setVisible(true);
					pnlDests.schedEnd.setVisible(true);
				// after..
				} else if (new StringBuffer()
						.append(NCaseUI.getTranslation("AFTER"))
						.append("..")
						.toString()
							.equals(at)){
					pnlDests.schedLater.setVisible(false);
					pnlDests.schedStart.setVisible(true);
					pnlDests.schedEnd.setVisible(false);
				// between..
				} else {
					pnlDests.schedLater.setVisible(false);

					pnlDests.schedStart.setVisible(true);

					pnlDests.schedEnd.setVisible(true);
				}
				repaint();
			}
		}

		public void insertUpdate(DocumentEvent de){
		}
		public void removeUpdate(DocumentEvent de){
		}
		public void changedUpdate(DocumentEvent de){

		}

		/**
		 * Called by a sub-panel that changed its height: that panel is resized to full width, the
		 * stack is re-laid out, and listeners are notified as for any other change.
		 */
		public void resizePanel(Object source, int height) {
			if (source.equals(pnlIfCond)) {
				pnlIfCond.setSize(getSize().width, height);
			} else if(source.equals(pnlNotIfCond)) {
				pnlNotIfCond.setSize(getSize().width, height);
			} else if(source.equals(pnlMods)) {
				pnlMods.setSize(getSize().width, height);
			}else if(source.equals(pnlDests)) {
				pnlDests.setSize(getSize().width, height);
			}
			doLayout();
			repaint();
			for (int i=0; i<als.size(); i++){
				((ActionListener)als.elementAt(i)).actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "condPanel"));
			}
		}

	}


	/**
	 * Wraps the rule editor in a vertical-only scroll pane with a Save button below it, enabled
	 * only while a destination is selected in the editor's list.
	 */
	private static class HL7ForwardingRuleCreatorOverlay extends JPanel implements ListSelectionListener {

		private JScrollPane scp;
		private HL7ForwardingRuleCreatorPanel creator;
		private JButton save;

		private HL7ForwardingRuleCreatorOverlay(HL7AdvancedSettingsDialog owner, HL7ForwardingRuleCreatorPanel creator){
			this.creator = creator;
			creator.pnlDests.dest.addListSelectionListener(this);
			setBackground(Color.white);

			setLayout(null);

			// Scolling pane for the HL7ForwardingRuleCreatorPanel (creator)
			scp = new JScrollPane(this.creator, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Transparent and borderless, so the editor looks embedded in the tab.
			scp.setOpaque(false);
			scp.setBorder(null);
			add(scp);

			// Save button
			save = new JButton(NCaseUI.getTranslation("Save"));
			save.setActionCommand("save");
			// Save starts disabled because no destination is selected yet.
			save.setEnabled(false);
			add(save);
			}
			/**
			 * Save sits 10 pixels from the bottom-right corner and the scroll pane fills the space
			 * above it.
			 */
			public void doLayout(){
				Dimension s = getSize();
				Dimension ps = save.getPreferredSize();
				int saveX = s.width - ps.width - 10;
				int saveY = s.height - ps.height - 10;
				save.setBounds(saveX, saveY, ps.width, ps.height);
				scp.setBounds(0, 0, s.width, saveY - 10);
			}

		/**
		 * Enables Save exactly when the editor's destination list has a selection, so a saved rule
		 * always names a destination.
		 */
		public void valueChanged(ListSelectionEvent lse){
			if (lse.getValueIsAdjusting()) return;
			Object obj = lse.getSource();
			if (obj instanceof JList) {
				JList list = (JList)creator.pnlDests.dest.getViewport().getView();
				if (obj.equals(list)){
					if (list.getSelectedIndex() > -1) {
						save.setEnabled(true);
					} else {
						save.setEnabled(false);
					}
				}
			}
		} 
	}

	/**
	 * One AND condition row: a segment combo, a field number spinner, a match text and a Delete
	 * button. Its condition string is "SEG.n,match", and Delete notifies the listeners so the
	 * owning ConditionsPanel can remove the row.
	 */
	private static class ConditionsAndPanel extends JPanel implements ActionListener {

		private JComboBox cboSegments;
		private JSpinner spnFields;
		private SpinnerNumberModel model;
		private JLabel lblSegments;
		private JLabel lblFields;
		private JTextField txfMatchThis;
		private JButton btnDelete;

		private int x;
		private int y;
		private Vector ears;

		private String[] segments;

		private ConditionsAndPanel(HL7AdvancedSettingsDialog owner){
			// Segments offered for AND conditions; setCond ignores segments not in this list.
			segments = new String[]{
				"MSH",
				"PID",
				"PV1",
				"ORC",
				"OBR",
				"NTE"
			};
			setOpaque(false);
			setLayout(null);

			cboSegments = new JComboBox(segments);
			add(cboSegments);

			// Field numbers from 1 to 999 in steps of 1, starting at 1.
			model = new SpinnerNumberModel(1,1,999,1);
			spnFields = new JSpinner(model);
			JComponent comp = spnFields.getEditor();
    		// The spinner's text field is made read-only, so values come only from the arrows or
    		// setCond.
    		if (comp instanceof JSpinner.NumberEditor){
				((JSpinner.NumberEditor)comp).getTextField().setEditable(false);
			}
			add(spnFields);

			lblSegments = new JLabel(NCaseUI.getTranslation("Segment"));
			add(lblSegments);

			lblFields = new JLabel(NCaseUI.getTranslation("Field"));
			add(lblFields);

			txfMatchThis = new JTextField();
			add(txfMatchThis);

			btnDelete = new JButton(NCaseUI.getTranslation("Delete"));
			btnDelete.addActionListener(this);
			add(btnDelete);

			ears = new Vector();
		}

		/**
		 * Lays the widgets left to right at a common combo height; the match field stretches up to
		 * the Delete button at the right. The final x and y become the preferred size, so the row
		 * reports its size only after a layout.
		 */
		public void doLayout(){
			Dimension s = getSize();
			int indent = 5;
			x = 5;
			y = 2;

			int h = cboSegments.getPreferredSize().height;

			Dimension ps = lblSegments.getPreferredSize();
			lblSegments.setBounds(x, y, ps.width, h);
			x = x + ps.width + indent;

			ps = cboSegments.getPreferredSize();
			cboSegments.setBounds(x, y, ps.width + 10, h);
			x = x + ps.width + 15;

			ps = lblFields.getPreferredSize();
			lblFields.setBounds(x, y, ps.width, h);
			x = x + ps.width + indent;

			ps = spnFields.getPreferredSize();
			spnFields.setBounds(x, y, ps.width, h);
			x = x + ps.width + indent;
		

			int nextX = s.width - btnDelete.getPreferredSize().width - 10;
			ps = btnDelete.getPreferredSize();

			txfMatchThis.setBounds(x, y, nextX-x, h);
			x = nextX + indent;

			ps = btnDelete.getPreferredSize();
			btnDelete.setBounds(x, y, ps.width, h);
			x = x + ps.width + indent;

			y = y + ps.height + 2;
		}

		private void setPanelFont(Font font){
			Component comp;
			for (int i=0; i<getComponentCount(); i++){
				comp = getComponent(i);
				comp.setFont(font);
			}
		}

		/**
		 * Size from the last doLayout; 0 by 0 before the first.
		 */
		public Dimension getPreferredSize(){
			return new Dimension(x, y);
		}

		/**
		 * Builds "SEG.n,match", e.g. "PID.18,.*" for segment PID, field 18 and match text ".*".
		 */
		private String getCond(){
			StringBuffer sb = new StringBuffer();
			String segment = segments[cboSegments.getSelectedIndex()];
			String field = new Integer(spnFields.getValue()+"").toString();
			String matchThis = txfMatchThis.getText();

			sb.append(segment);
			sb.append(".");
			sb.append(field);
			sb.append(",");
			sb.append(matchThis);
			return sb.toString();
		}

		/**
		 * Splits "SEG.n" at the first dot to select the segment and field. A string without a dot
		 * only sets the match text, which is how new empty rows are created, and a non-numeric
		 * field keeps the spinner's value.
		 */
		private void setCond(String segField, String matchVal){
			if (segField.indexOf(".") > -1){
				
				String segment = segField.substring(0, segField.indexOf("."));
				if (segment != null)
					for (int i=0; i<segments.length; i++)
						if (segments[i].equals(segment))
							cboSegments.setSelectedIndex(i);
						

				String field = segField.substring(segField.indexOf(".") + 1);
				Integer val;
				try {
					val = new Integer(Integer.parseInt(field));
					((SpinnerNumberModel)spnFields.getModel()).setValue(val);
				} catch (NumberFormatException ne) {
					ne.printStackTrace();
				}

			}
			txfMatchThis.setText(matchVal);
			doLayout();
		}

		public void addActionListener(ActionListener al){
			if (ears == null) ears = new Vector();
			ears.addElement(al);
		}

		/**
		 * Only the Delete button is handled; the row reports itself as the source with the command
		 * "delete".
		 */
		public void actionPerformed(ActionEvent ae){
			Object obj = ae.getSource();
			if (obj.equals(btnDelete)){
				for (int i=0; i<ears.size(); i++){
					((ActionListener)ears.elementAt(i)).actionPerformed(
						new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "delete"));
				}
			}
		}
	}

	/**
	 * Collapsible panel for an IF or NOT IF condition: an Enabled box, message type and trigger
	 * combos, and any number of AND rows. getCond and setCond turn it into and from the
	 * comma-separated form "MSH.9,TYPE^TRIG,SEG.n,match,...".
	 */
	private static class ConditionsPanel extends InfoPanel implements ActionListener {

		private int x;
		private int y;

		private Font myfont;

		private ItemListener il;

		private JComboBox type;
		private JComboBox trigger;

		private JLabel lblType;
		private JLabel lblTrigger;

		private JCheckBox chkEnabled;
		private JButton btnAnd;

		private String[] types;
		private String[] triggers;

		/**
		 * AND rows in display and condition order.
		 */
		private Vector vctAndPanels;
		private Vector als;

		private ConditionsPanel(HL7AdvancedSettingsDialog owner, String title){
			super(title);

			types = new String[]{
				"*",
				"ADT",
				"ORM",
				"ORU",
				"ORR",
				"SIU"
			};
			triggers = new String[]{
				"*",
				"A01",
				"A03",
				"A04",
				"A05",
				"A08",
				"A09",
				"A10",
				"A17",
				"A18",
				"A23",
				"A24",
				"A34",
				"A36",
				"A40",
				"O01",
				"O02",
				"R01",
				"S15"
			};

			setOpaque(false);
			setLayout(null);
			setColor(Color.white, Color.black, Color.black);
			expendPanel(false);

			myfont = getFontFor(title);

			// Type Combo Box (Type of Message)
			lblType = new JLabel(NCaseUI.getTranslation("Type")+" : ");
			lblType.setFont(myfont);
			lblType.setVisible(false);
			add(lblType);
			// Trigger Combo Box (message trigger)
			lblTrigger = new JLabel(NCaseUI.getTranslation("Trigger")+" : ");
			lblTrigger.setFont(myfont);
			lblTrigger.setVisible(false);
			add(lblTrigger);

			type = new JComboBox(types);
			type.setFont(myfont);
			type.setEditable(false);
			type.addItemListener(il);
			type.setVisible(false);
			add(type);
			trigger = new JComboBox(triggers);
			trigger.setFont(myfont);
			trigger.setEditable(false);
			trigger.addItemListener(il);
			trigger.setVisible(false);
			add(trigger);
			// Enable / disable this frame
			chkEnabled = new JCheckBox(NCaseUI.getTranslation("Enabled"));
			chkEnabled.setFont(myfont);
			chkEnabled.addActionListener(this);
			chkEnabled.setOpaque(false);
			add(chkEnabled);

			// Add an "and" panel
			btnAnd = new JButton(NCaseUI.getTranslation("AND"));
			btnAnd.setFont(myfont);
			btnAnd.setOpaque(false);
			btnAnd.setVisible(false);
			add(btnAnd);
			// Collection of "and" panels
			vctAndPanels = new Vector();
			als = new Vector();
		}

		/**
		 * Places labels and combos on one line from x 15, y 25, with Enabled and AND at the right.
		 * Each AND row goes below the previous item using that item's preferred height, and the
		 * final width and height are kept for getPreferredSize.
		 */
		public void doLayout() {
			super.doLayout();
			x = 15;
			y = 25;

			int h = type.getPreferredSize().height;
			Dimension s = getSize();
			Dimension ps;

			// Type modifications (eg *, ADT, ORM)
			ps = lblType.getPreferredSize();
			lblType.setBounds(x, y, ps.width, h);
			x = x + ps.width + 5;

			ps = type.getPreferredSize();
			type.setBounds(x, y, ps.width, h);
			x = x + ps.width + 10;

			ps = lblTrigger.getPreferredSize();
			lblTrigger.setBounds(x, y, ps.width, h);
			x = x + ps.width + 5;
	
			// Trigger modifications (eg *, [A][N][0-9][0-9])
			ps = trigger.getPreferredSize();
			trigger.setBounds(x, y, ps.width, h);
			
			// Modifications enabled or not
			ps = chkEnabled.getPreferredSize();
			x = s.width - ps.width - 25;
			chkEnabled.setBounds(x, y, ps.width, h);

			// btnAnd and the And panels
			ps = btnAnd.getPreferredSize();
			x = x - ps.width - 10;
			btnAnd.setBounds(x, y, ps.width, h);

			for (int i=0; i<vctAndPanels.size(); i++){
				x = 10;
				y += ps.height + 5;
				ConditionsAndPanel pnl = (ConditionsAndPanel)vctAndPanels.elementAt(i);
				ps = pnl.getPreferredSize();
				pnl.setBounds(x , y, s.width-25, ps.height);
			}
			x = getSize().width;
			y += ps.height + 5;
		}
		public Dimension getPreferredSize(){
			return new Dimension(x, y);
		}

		private void addAndPanel(){
			addAndPanel("","");
		}
		/**
		 * Adds an AND row filled from segField and matchVal. The panel is laid out before and
		 * after the row lays itself out, because the row's height is known only after its own
		 * layout, and the view is scrolled to show the new row.
		 */
		private void addAndPanel(String segField, String matchVal){
			if (vctAndPanels == null){
				vctAndPanels = new Vector();
			}
			ConditionsAndPanel andPanel = new ConditionsAndPanel(null);
			andPanel.setCond(segField, matchVal);
			andPanel.addActionListener(this);
			andPanel.setPanelFont(myfont);
			vctAndPanels.addElement(andPanel);
			add(andPanel);
			doLayout();
			andPanel.doLayout();
			doLayout();
			scrollRectToVisible(andPanel.getBounds());
		}


		/**
		 * Return the conditions string as it should be for
		 * the forwarding condition properties.
		 * e.g.
		 * "MSH.9,ADT^A08,MSH.3,EPR,PID.18,.*"
		 */

		private String getCond(){
			// Returns "" when disabled. Otherwise starts with "MSH.9,TYPE^TRIG", e.g.
			// "MSH.9,ADT^A08", and appends each AND row, giving "MSH.9,ADT^A08,PID.18,.*" with one
			// row for field PID.18 and match ".*".
			if (!chkEnabled.isSelected()) return "";
			int typeIndex = type.getSelectedIndex();
			String strType = types[typeIndex];
			int triggerIndex = trigger.getSelectedIndex();
			String strTrigger = triggers[triggerIndex];
			String mainVal = "MSH.9";
			String strCond = mainVal+","+strType+"^"+strTrigger;
			String subCond = "";

			for (int i=0; i<vctAndPanels.size(); i++){
				subCond =  ((ConditionsAndPanel)vctAndPanels.elementAt(i)).getCond();
				strCond = strCond +","+subCond;
			}
			return strCond;
		}

		/**
		 * An empty or null condition leaves the panel as it is. Otherwise the panel is expanded
		 * and enabled, element 1 is split at '^' into type and trigger, and each following pair of
		 * elements becomes an AND row.
		 */
		private void setCond(String cond){
			if (cond == null || "".equals(cond)) return;
			expendPanel(true);
			chkEnabled.setSelected(true);
			lblType.setVisible(true);
			type.setVisible(true);
			lblTrigger.setVisible(true);
			trigger.setVisible(true);
			btnAnd.setVisible(true);

			// The -1 limit keeps trailing empty elements, so a condition ending in an empty match
			// text still yields its last pair.
			String[] splitAtCommas = cond.split(",", -1);

			if (splitAtCommas.length >= 2) {

				String segField = splitAtCommas[1];

				if (segField.indexOf("^") > -1){

					String seg = segField.substring(0, segField.indexOf("^"));
					if (seg != null)
						for (int i=0; i<types.length; i++)
							if (types[i].equals(seg))
								type.setSelectedIndex(i);

					String field = segField.substring(segField.indexOf("^") + 1);
					if (field != null)
						for (int i=0; i<triggers.length; i++)
							if (triggers[i].equals(field))
								trigger.setSelectedIndex(i);
				}
			}

			if (splitAtCommas.length >= 4) {
				// Steps two elements at a time; for "MSH.9,ADT^A08,PID.18,.*,MSH.3,EPR" this adds
				// two rows, and an odd element left at the end is ignored.
				for (int i=2; i+1<splitAtCommas.length; i++) {
					addAndPanel(splitAtCommas[i], splitAtCommas[++i]);
				}
			}
		}

		/**
		 * Clears all data in this panel, and return it to the
		 * collapsed state.
		 */
		private void reset(){
			// Removes all AND rows from both the container and the vector, hides the type and
			// trigger widgets, and collapses the panel.
			chkEnabled.setSelected(false);
			btnAnd.setVisible(false);

			type.setVisible(false);
			type.setSelectedIndex(0);
			lblType.setVisible(false);
			trigger.setVisible(false);
			trigger.setSelectedIndex(0);
			lblTrigger.setVisible(false);

			ConditionsAndPanel andPanel;
			for (int i=getComponentCount()-1; i>=0; i--){
				Component comp = getComponent(i);
				if (comp instanceof ConditionsAndPanel ){
					andPanel = (ConditionsAndPanel)comp;
					remove(andPanel);
				}
			}
			vctAndPanels.removeAllElements();
			expendPanel(false);
			doLayout();

		}

		public void addActionListener(ActionListener al){
			if (als == null) als = new Vector();
			als.addElement(al);
		}

		/**
		 * Unchecking Enabled removes every AND row; the type, trigger and AND widgets then follow
		 * the checkbox. A "delete" from an AND row removes just that row. The panel then re-lays
		 * out and notifies its listeners so the editor stack resizes.
		 */
		public void actionPerformed(ActionEvent ae){
			Object obj = ae.getSource();
			String cmd = ae.getActionCommand();
			if (obj.equals(chkEnabled)){
				if (!chkEnabled.isSelected()){
					ConditionsAndPanel andPanel;
					for (int i=getComponentCount()-1; i>=0; i--){
						Component comp = getComponent(i);
						if (comp instanceof ConditionsAndPanel ){
							andPanel = (ConditionsAndPanel)comp;
							remove(andPanel);
						}
					}
					vctAndPanels.removeAllElements();
				}
				type.setVisible(chkEnabled.isSelected());
				trigger.setVisible(chkEnabled.isSelected());
				lblType.setVisible(chkEnabled.isSelected());
				lblTrigger.setVisible(chkEnabled.isSelected());
				btnAnd.setVisible(chkEnabled.isSelected());

			}
			if (obj instanceof ConditionsAndPanel && "delete".equals(cmd) ){
				ConditionsAndPanel andPanel = (ConditionsAndPanel)obj;
				for (int i=getComponentCount()-1; i>=0; i--){
					Component comp = getComponent(i);
					if (andPanel.equals(comp)) {
						remove(comp);
						vctAndPanels.remove(comp);
					}
				}
			}

			doLayout();
			repaint();
			for (int i=0; i<als.size(); i++){
				((ActionListener)als.elementAt(i)).actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "condPanel"));
			}
		}
	}

	/**
	 * Collapsible panel choosing an optional message rewrite: when enabled it shows a combo of new
	 * message types and reports the matching edit code.
	 */
	private static class ModificationsPanel extends InfoPanel implements ActionListener {

		private int x;
		private int y;

		private JComboBox cboTypeOptions;
		private JLabel lblNewType;

		private JCheckBox chkEnabled;

		/**
		 * Parallel arrays: the combo shows newMessageTypes and getCond returns editCodes at the
		 * same index, so "ORR O02" yields "ORR".
		 */
		private String[] newMessageTypes;
		private String[] editCodes;

		private ModificationsPanel(HL7AdvancedSettingsDialog owner, String title){
			super(title);
			newMessageTypes = new String[]{
				"ORR O02"
			};

			editCodes = new String[]{
				"ORR"
			};

			setOpaque(false);
			setLayout(null);
			setColor(Color.white, Color.black, Color.black);
			expendPanel(false);
			Font myfont = getFontFor(title);

			cboTypeOptions = new JComboBox(newMessageTypes);
			cboTypeOptions.setEditable(false);
			cboTypeOptions.setFont(myfont);
			cboTypeOptions.setVisible(false);
			add(cboTypeOptions);

			lblNewType = new JLabel(NCaseUI.getTranslation("New Message Type"));
			lblNewType.setOpaque(false);
			lblNewType.setFont(myfont);
			lblNewType.setVisible(false);
			add(lblNewType);
			
			
			// Enable / disable this frame
			chkEnabled = new JCheckBox(NCaseUI.getTranslation("Enabled"));
			chkEnabled.setFont(myfont);
			chkEnabled.addActionListener(this);
			chkEnabled.setOpaque(false);
			add(chkEnabled);
		}

		public void doLayout() {
			super.doLayout();
			x = 15;
			y = 25;

			int h = cboTypeOptions.getPreferredSize().height;
			Dimension s = getSize();
			Dimension ps;

			// New message type
			ps = lblNewType.getPreferredSize();
			lblNewType.setBounds(x, y, ps.width, h);
			x = x + ps.width + 5;

			ps = cboTypeOptions.getPreferredSize();
			cboTypeOptions.setBounds(x, y, ps.width, ps.height);

			ps = chkEnabled.getPreferredSize();
			x = s.width - ps.width - 25;
			chkEnabled.setBounds(x, y, ps.width, h);

			x = getSize().width;
			y += ps.height + 5;
		}

		public Dimension getPreferredSize(){
			return new Dimension(x, y);
		}

		/**
		 * @returns the selected edit code, or "" when disabled
		 */
		private String getCond(){
			// Returns "" when disabled, otherwise the edit code at the selected combo index.
			if (!chkEnabled.isSelected()) return "";
			return editCodes[cboTypeOptions.getSelectedIndex()];
		}

		/**
		 * Sets this panel to display the (single) supplied string
		 * @param cond is set to avalid option for the new message / trigger
		 */
		private void setCond(String cond){
			// Enables and expands the panel only when cond equals a known edit code; any other
			// value leaves it unchanged.
			for (int i=0; i<editCodes.length; i++){
				if (editCodes[i].equals(cond)){
					cboTypeOptions.setSelectedIndex(i);
					chkEnabled.setSelected(true);
					lblNewType.setVisible(true);
					cboTypeOptions.setVisible(true);
					expendPanel(true);
				}
			}
			doLayout();
		}

		/**
		 * Clears all data in this panel, and return it to the
		 * collapsed state.
		 */
		private void reset(){
			chkEnabled.setSelected(false);
			cboTypeOptions.setSelectedIndex(0);
			lblNewType.setVisible(false);
			cboTypeOptions.setVisible(false);
			expendPanel(false);
			doLayout();
		}

		/**
		 * Toggling Enabled shows or hides the type combo and its label.
		 */
		public void actionPerformed(ActionEvent ae){
			Object obj = ae.getSource();
			if (obj.equals(chkEnabled)){
				cboTypeOptions.setVisible(chkEnabled.isSelected());
				lblNewType.setVisible(chkEnabled.isSelected());
			}
		}
	}

	/**
	 * Expanded panel choosing where and when a rule forwards: a "Send As" alias, a
	 * single-selection list of other-host nodes, a timing combo, and start, end or delay combos
	 * shown as the timing needs. getSchedule and setSchedule convert between these widgets and the
	 * schedule string.
	 */
	private static class DestinationsPanel extends InfoPanel {

		private int x;
		private int y;

		private Hdr props;
		private AEList dest;
		private JCheckBox useAlias;
		private JComboBox at;
		private JComboBox schedStart;
		private JComboBox schedEnd;
		private JComboBox schedLater;
		private JTextField alias;

		private JLabel lblDest;

		private String[] nodes;
		private String facApp;

		private String[] atOptions;
		private String[] times;
		private String[] delays;

		private DestinationsPanel(HL7AdvancedSettingsDialog owner, String title, String facApp, Hdr props){
			super(title);

			// Timing choices; their translated labels are matched in itemStateChanged and their
			// positions are used by setSchedule (0 immediate, 1 delayed, 2 tonight, 3 after, 4
			// between).
			atOptions = new String[]{
				NCaseUI.getTranslation("IMMEDIATELY"),
				NCaseUI.getTranslation("DELAYED")+"..",
				NCaseUI.getTranslation("TONIGHT"),
				NCaseUI.getTranslation("AFTER")+"..",
				NCaseUI.getTranslation("BETWEEN")+".."
			};

			// Clock times offered for start and end; "19:00" and "07:30" must stay here for the
			// TONIGHT preset.
			times = new String[]{
				"17:00",
				"17:30",
				"18:00",
				"18:30",
				"19:00",
				"20:00",
				"21:00",
				"22:00",
				"23:00",
				"00:00",
				"01:00",
				"02:00",
				"03:00",
				"04:00",
				"05:00",
				"06:00",
				"07:00",
				"07:30",
				"08:00",
				"08:30",
				"09:00"
			};

			delays = new String[]{
				"+0:30",
				"+1:00",
				"+1:30",
				"+2:00",
				"+2:30",
				"+3:00",
				"+3:30",
				"+4:00",
				"+4:30",
				"+5:00",
				"+5:30",
				"+6:00"
			};

			setOpaque(false);
			setLayout(null);
			setColor(Color.white, Color.black, Color.black);
			// Unlike the condition panels this one starts expanded, since every rule needs a
			// destination.
			expendPanel(true);

			this.props = props;
			this.facApp = facApp;

			Font myfont = getFontFor(title);
			// JCombobox - SINGLE item...
			at = new JComboBox(atOptions);
			at.setFont(myfont);
			at.setSelectedIndex(0);
			add(at);
			// JCombobox - 1st Selection Time
			schedStart = new JComboBox(times);
			schedStart.setEditable(false);
			schedStart.setVisible(false);
			schedStart.setFont(myfont);
			add(schedStart);
			// JCombobox - 2nd Selection Time
			schedEnd = new JComboBox(times);
			schedEnd.setEditable(false);
			schedEnd.setVisible(false);
			schedEnd.setFont(myfont);
			add(schedEnd);
			// JCombobox - Delay Time
			schedLater = new JComboBox(delays);
			schedLater.setEditable(false);
			schedLater.setVisible(false);
			schedLater.setFont(myfont);
			add(schedLater);

			useAlias = new JCheckBox(NCaseUI.getTranslation("Send As"));
			useAlias.setOpaque(false);
			useAlias.setFont(myfont);
			add(useAlias);

			alias = new JTextField(NCaseUI.getTranslation(this.facApp));
			alias.setEnabled(false);
			alias.setFont(myfont);
			add(alias);

			lblDest = new JLabel(NCaseUI.getTranslation("Send To : "));
			lblDest.setFont(myfont);
			add(lblDest);

			// Destination list
			nodes = getAllNodeNames(this.props, true, false, true);
			// Destinations are nodes on other hosts only, excluding local nodes and "*" servers;
			// the list's row order matches the nodes array used by getDestination.
			dest = new AEList(owner, nodes);
			dest.setFont(myfont);
			dest.setMultiSelection(false);
			add(dest);
		}

		/**
		 * Places the "Send As" box and alias field in a left column (alias at least 150 wide),
		 * then the destination label, the list (at least 200 wide, 100 high) and the timing combo.
		 * The time combos go under the timing combo, and the preferred height ends 5 pixels below
		 * the list.
		 */
		public void doLayout() {
			super.doLayout();
			x = 15;
			y = 25;


			int h = at.getPreferredSize().height;
			Dimension ps;

			// "Alias" of this panel in the Header of the stored rule
			ps = useAlias.getPreferredSize();
			useAlias.setBounds(x, y, ps.width, ps.height);

			ps = alias.getPreferredSize();
			if (ps.width < 150) ps.width = 150;
			y +=  ps.height + 5;
			alias.setBounds(x, y, ps.width + 10, ps.height);

			y = 25;
			x += ps.width + 20;

			// Destinations lable
			ps = lblDest.getPreferredSize();
			lblDest.setBounds(x, y, ps.width, h);
			x = x + ps.width + 5;

			// Destination(s)
			ps = dest.getPreferredSize();
			if (ps.width < 200) ps.width = 200;
			dest.setBounds(x, y, ps.width, 100);
			x = x + ps.width + 10;

			// Send at...
			ps = at.getPreferredSize();
			at.setBounds(x, y, ps.width, ps.height);
			y = y + ps.height + 5;

			// Box for the start time
			ps = schedStart.getPreferredSize();
			schedStart.setBounds(x, y, ps.width, ps.height);
			// The delay combo shares the start combo's bounds; only one of them is visible at a
			// time.
			schedLater.setBounds(x, y, ps.width, ps.height);
			x = x + ps.width + 10;

			// Box for the end time
			ps = schedEnd.getPreferredSize();
			schedEnd.setBounds(x, y, ps.width, ps.height);
			x = x + ps.width + 5;

			y = dest.getBounds().y + dest.getBounds().height + 5;
		}

		/**
		 * Draws a dash between the start and end combos and an "(hh:mm)" hint after the delay
		 * combo, whenever those are visible.
		 */
		public void	paint(Graphics g){
			super.paint(g);
			if (schedStart.isVisible())
				g.drawString("-", (schedStart.getLocation().x + schedStart.getSize().width + 3),
								   (schedStart.getLocation().y + (schedStart.getSize().height * 3) / 4));
			if (schedLater.isVisible())
				g.drawString("(hh:mm)", (schedLater.getLocation().x + schedLater.getSize().width + 2),
								   (schedLater.getLocation().y + (schedLater.getSize().height * 3) / 4));
		}

		/**
		 * Returns the selected destination
		 * @return the selected node name, or null if none is selected
		 */
		private String getDestination(){
			// Maps the list selection back to the nodes array; null when nothing is selected.
			JList list  = (JList)dest.getViewport().getView();
			int i = list.getSelectedIndex();
			if (i > -1){
				return nodes[i];
			} else {
				return null;
			}
		}
		/**
		 * Selects the list row whose node name equals destination; an unknown name leaves the
		 * selection unchanged.
		 */
		private void setDestination(String destination) {
			for (int i=0; i<nodes.length; i++) {
				if (nodes[i].equals(destination)) {
					((JList)dest.getViewport().getView()).setSelectedIndex(i);
				}
			}
		}
		
		private String getAlias(){
			return alias.getText();
		}

		private void setAlias(String alias){
			this.alias.setText(alias);
		}

		private void useAliasValue(boolean isAlias){
			useAlias.setSelected(isAlias);
			alias.setEnabled(isAlias);
		}

		/** Builds the schedule String from the posible inputs
		 * @return if "IMMEDIATELY", "-",
		 *         if "DELAYED.., "+TIME"
		 *         else, TIME "-" TIME
		 */
		private String getSchedule(){
			// Builds the schedule from which combos are visible: start and end give "19:00-07:30",
			// start alone gives "19:00-", the delay combo gives e.g. "+1:30", and none gives "-"
			// for immediate.
			if (schedStart.isVisible()) {
				String strStart = times[schedStart.getSelectedIndex()];
				if (schedEnd.isVisible()) {
					String strEnd= times[schedEnd.getSelectedIndex()];
					return strStart+"-"+strEnd;
				} else {
					return strStart+"-";
				}
			} else if (schedLater.isVisible()) {
				return delays[schedLater.getSelectedIndex()];
			} else {
				return "-";
			}
		}

		/**
		 * Sets the panel to reflect the supplied schedule String
		 *         if "-", "IMMEDIATELY",
		 *         if "+TIME", "DELAYED.."
		 *         if "TONIGHT", "TONIGHT"
		 *         else, "AFTER.." or "BETWEEN.."
		 * The schedule String must have been one that this panel 
		 * would NORMALY produce from getSchedule()
		 */
		private void setSchedule(String schedule) {
			// Reverses getSchedule by choosing the timing option; selecting it fires
			// itemStateChanged, which sets combo visibility. "-" is immediate, the exact tonight
			// window selects TONIGHT, "a-b" selects BETWEEN and "a-" AFTER after picking the
			// times, and "+x" selects DELAYED after picking the delay.
			if ("-".equals(schedule)) {
				at.setSelectedIndex(0);
			} else if ((TONIGHT_START+"-"+TONIGHT_END).equals(schedule)) {
				at.setSelectedIndex(2);
			} else if (schedule.indexOf("-") > 0) {
				// A start time not found in times leaves the start combo at its previous value.
				String strStart = schedule.substring(0, schedule.indexOf("-"));
				if (strStart != null) {
					for (int i=0; i<times.length; i++) {
						if (times[i].equals(strStart)) {
							schedStart.setSelectedIndex(i);
							schedStart.setVisible(true);
						}
					}
				}
				String strEnd = schedule.substring(schedule.indexOf("-")+1);
				if (strEnd != null && strEnd.length() > 0) {
					for (int i=0; i<times.length; i++) {
						if (times[i].equals(strEnd)) {
							schedEnd.setSelectedIndex(i);
							schedEnd.setVisible(true);
						}
					}
					at.setSelectedIndex(4);
				} else {
					at.setSelectedIndex(3);
				}

			} else if (schedule.indexOf("+") > -1) {

				if (schedule != null) {
					for (int i=0; i<delays.length; i++) {
						if (delays[i].equals(schedule)) {
							schedLater.setSelectedIndex(i);
							schedLater.setVisible(true);
						}
					}
					at.setSelectedIndex(1);
				}

			}
		}

		public Dimension getPreferredSize(){
			return new Dimension(x, y);
		}

		/**
		 * Clears all data in this panel, and return it to the
		 * expanded state.
		 */
		private void reset(){
			// Returns to the initial state: alias off and set to the node name, no destination,
			// immediate timing with all time combos hidden, and the panel expanded.
			useAlias.setSelected(false);
			alias.setText(NCaseUI.getTranslation(this.facApp));
			((JList)dest.getViewport().getView()).clearSelection();
			at.setSelectedIndex(0);
			schedStart.setVisible(false);
			schedEnd.setVisible(false);
			schedLater.setVisible(false);

			expendPanel(true);
			doLayout();
		}
	}


	/**
	 * Scroll pane around a JList of node names, with helpers that reach the list through the
	 * viewport.
	 */
	private static class AEList extends JScrollPane {
		public AEList(HL7AdvancedSettingsDialog owner, String[] listData) {
			super(new JList(listData));
		}
		public AEList(HL7AdvancedSettingsDialog owner, Vector listData) {
			super(new JList(listData));
		}

		public void setMultiSelection(boolean isMulti){
			JList aeList = (JList)this.getViewport().getView();
			if (isMulti){
				aeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			} else {
				aeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}
		}

		public void clearSelection() {
			JList jl = (JList)getViewport().getView();
			jl.clearSelection();
		}
		/**
		 * Case-insensitive search of the list model; returns the first matching row, or -1.
		 */
		public int getIndexOf(String value) {
			JList jl = (JList)getViewport().getView();
			ListModel lm = jl.getModel();
			int elementCount = lm.getSize();
			for (int i=0; i<elementCount; i++) {
				Object obj = lm.getElementAt(i);
				if (value.equalsIgnoreCase(obj.toString())) {
					return i;
				}
			}
			return -1;
		}

		public void addListSelectionListener(ListSelectionListener selectionListener) {
			((JList)getViewport().getView()).addListSelectionListener(selectionListener);
		}
	}
}
