/*
 * Builds a modal dialog that shows one DICOM data file as an expandable tree with three branches:
 * every tag found in the file, with its VR, description, value and module membership; the standard
 * modules for the file's modality, with a compliance status for each expected tag; and every raw
 * key/value pair. Each branch pairs a header DicomTitleNode with a list model whose character
 * ranges split each padded row text into columns. Every row is also a DicomTreeNode that points
 * back to its model and row index. Sequence tags recurse, so nested items appear under their SQ
 * row.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import ncase.tree.DefaultThumbnailServer;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Kvp;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

public class FileAnalyzerDialog extends JDialog {

	private Frame window;

	public FileAnalyzerDialog(Frame owner, DataFile dataFile) {
		super(owner, NCaseUI.getTranslation("Dicom Content & Compliance Analysis"), true);
		this.window = owner;
		getContentPane().add(new ContentPane(this, dataFile));
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		// The dialog is packed but left hidden, so the caller decides when to show it; being
		// modal, showing it blocks until it is closed.
		setVisible(false);
	}

	/**
	 * Scroll pane that builds and holds the tree, and listens to its expansion events so that
	 * nodes with nothing to show cannot be opened.
	 */
	private static class ContentPane extends JScrollPane
										implements TreeExpansionListener, TreeWillExpandListener {

		private QueryTree tree;
		private final FileAnalyzerDialog owner;
		/**
		 * One icon server is shared by every list model, so each row's icon is chosen from its
		 * model's query process name.
		 */
		private IconServer thumbnailServer;

		public ContentPane(FileAnalyzerDialog owner, DataFile dataFile) {
			this.owner = owner;
			thumbnailServer = new IconServer(owner);
			setBackground(Color.white);
			// Branches are added under this root in a fixed order: found tags, standard modules,
			// then all key/value pairs.
			DicomTreeNode root = new DicomTreeNode(owner, NCaseUI.getTranslation("Dicom Modules"), null, 0);
			root.setRootNode(true);
			FoundModel allTagsList = allTags(dataFile);
			DicomTreeNode allKeys = (DicomTreeNode) allTagsList.getNode();
			allKeys.setRootNode(true);
			root.add(allKeys);
			root.add(requiredModules(dataFile));
			root.add(allKVPs(dataFile));
			tree = new QueryTree(root, true);
			tree.setForeground(Color.black);
			tree.setTreeLinesVisible(true);
			tree.setShowsRootHandles(true);
			tree.setRootVisible(true);
			tree.addTreeWillExpandListener(this);
			tree.addTreeExpansionListener(this);
			tree.setBackground(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8)));
			// In JTree a row height of zero or less makes each row take its height from the
			// renderer, so rows of differing height fit.
			tree.setRowHeight(-1);
			tree.setEditable(true);
			tree.setInvokesStopCellEditing(true);
			tree.useDefaultColumnChangeHandler();
			// The found-tags model gets an order on its Tag column, and the tree is then notified
			// through queryOrderChanged with that model.
			allTagsList.setOrder("Tag", 3);
			tree.queryOrderChanged(allTagsList);
			setViewportView(tree);
		};


		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		// veto expansion of nodes that have neither children nor a list model
			Object last = event.getPath().getLastPathComponent();
			// Anything that is not a DicomTreeNode falls through to the veto as well.
			if ((last instanceof DicomTreeNode)) {
				DicomTreeNode node = (DicomTreeNode) last;
				if (node.getChildCount() > 0) return;
				if (node.getListModel() != null) return;
			}
			throw new ExpandVetoException(event);
		}
		public void treeExpanded(TreeExpansionEvent event) {};
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
		public void treeCollapsed(TreeExpansionEvent event) {};

		/**
		 * Returns the model rather than the node so the constructor can set its ordering; the
		 * branch node is reached through getNode.
		 */
		private FoundModel allTags(DataFile dataFile) {
			FoundModel foundModel = new FoundModel(owner);
			foundModel.initFields();
			foundModel.setThumbnailServer(thumbnailServer);
			DicomTreeNode node = new DicomTreeNode(owner, NCaseUI.getTranslation("All Found IODS"), null, 0);
			node.setRootNode(true);
			foundModel.setNode(node);
			DicomTitleNode titleNode = new DicomTitleNode(owner, foundModel);
			node.add(titleNode);
			addKeys(node, dataFile, foundModel, null);
			return foundModel;
		}

		/**
		 * Appends one row per key/value pair in the given scope: null means top level, and for a
		 * sequence it is the sequence's full tag. Row indexes count only rows added to this model,
		 * so a skipped tag uses no index.
		 */
		private void addKeys(DicomTreeNode parent, DataFile dataFile, FoundModel foundModel, String addressScope) {
			Vector keys = dataFile.getOrderedDicomKvps(addressScope);
			int row = 0;
			int manufacturer = 0;
			if (dataFile instanceof DicomFile) {
				manufacturer = ((DicomFile) dataFile).getManufacturer();
			}
			for (int i = 0; i < keys.size(); i++) {
				Kvp kvp = (Kvp) keys.elementAt(i);
				String tag = kvp.key;
				Object value = kvp.value;
				String details = "";
				String valueString = "";
				if (value instanceof String) {
					valueString = (String) value;
				} else if (value instanceof byte[]) {
					// Byte values are rendered through DicomDict using the VR the file stores
					// under the key "VR." plus the tag.
					valueString = DicomDict.valueString(tag, dataFile.getString("VR." + tag), (byte[]) value, 0);
				} else {
					valueString = value.toString();
				}
				String address = tag;
				if (addressScope != null) {
					// Inside a sequence the address is whatever follows the first "]." found at or
					// after the scope's length plus one; for example, a separator at index 30
					// makes the address start at index 32.
					int scopeSeparator = address.indexOf("].", addressScope.length() + 1);
					address = address.substring(scopeSeparator + 2);
				}
				int group = 0;
				try {
					// The group is read as hex from characters 3 to 6, so an address beginning
					// "[0x0010]" gives group 16; any address that cannot be parsed is skipped and
					// gets no row.
					group = Integer.parseInt(address.substring(3,7), 16);
				} catch (Exception e) {
					System.out.println("FileAnalyzerDialog: unexpected tag: " + address);
					continue;
				}
				String type = "UN";
				String required = "NO";
				String comments = "";
				String description = "";
				// manufacturer 7 is Fuji
				if (address.startsWith("[0x50f1]") && manufacturer == 7) {
					description = "Fuji private tag";
					comments = "Protocol Violation: Group 0x50nn Should Be Curve Data";
					if (address.endsWith("[0x0000]")) {
						description = "Fuji group length";
						type = "UL";
					} else if (address.endsWith("[0x0010]")) {
						description = "Fuji group owner";
						type = "SH";
						try {
							// A comma-separated owner value is rebuilt as a string, two bytes per
							// token, low byte first. Each token drops its first two characters and
							// the rest is read as hex, so "0x1234" gives 0x34 then 0x12. A single
							// token, or a parse failure, keeps the text as it was.
							StringTokenizer parser = new StringTokenizer(valueString, ",");
							if (parser.countTokens() > 1) {
								int position = 0;
								byte dataBytes[] = new byte[parser.countTokens() * 2];
								while (parser.hasMoreTokens()) {
									String element = parser.nextToken().trim();
									int oneByte = Integer.parseInt(element.substring(2), 16);
									dataBytes[position++] = (byte) (255 & oneByte);
									dataBytes[position++] = (byte) (255 & (oneByte>>8));
								}
								valueString = new String(dataBytes);
							}
						} catch (Exception pe) {
							NCaseUI.trace("FileAnalyzerDialog", "Expected Fuji String >>" + pe, 3);
						}
					}
				} else {
					// The VR the file records wins; the dictionary type is used only when the file
					// has none.
					type = dataFile.getString("VR." + tag);
					if (type == null) type = DicomDict.getDicomType(address);
					String[] tagInfo = DicomDict.getInfo(address);
					if ((tagInfo != null) && (tagInfo.length >= 3)) {
						description = tagInfo[2];
					} else if ((group & 1) == 1) {
						description = "Private tag";
						int element = -1;
						try {
							element = Integer.parseInt(address.substring(11,15), 16);
						} catch (Exception pte) {
							System.out.println("FileAnalyzerDialog: unexpected element: " + address);
						}
						if (element == 0) description = "Group Length";
						else if (element == 0x0010) description = "Group Owner";
					} else {
						description = "Unknown tag";
						required = "?";
					}
					// Any tag listed by at least one module for this modality is marked "YES",
					// which also replaces the "?" given to unknown tags.
					String[] modules = DicomDict.getParentModules(dataFile.getModalityName(), address);
					if (modules.length > 0) {
						required = "YES";
						comments = NCaseUI.getTranslation("Module(s)") + ": ";
						for (int j = 0; j < modules.length; j++) {
							if (j > 0) comments += ", ";
							comments += NCaseUI.getTranslation(modules[j]);
						}
					}
				}
				// The widths 20, 5, 45, 70 and 5 put the columns at characters 0-19, 20-24, 25-69,
				// 70-139 and 140-144, with comments from 145, matching the FoundModel ranges.
				String itemText =
												ListFields.padField(address, 20) +
					ListFields.padField(type, 5) +
					ListFields.padField(NCaseUI.getTranslation(description), 45) +
					ListFields.padField(valueString, 70) +
					ListFields.padField(NCaseUI.getTranslation(required), 5) +
					comments;
				// The text goes into the model before the node is made with the same row, so a
				// node's index always matches its position in that model.
				foundModel.addElement(itemText);
				DicomTreeNode item = new DicomTreeNode(owner, itemText, foundModel, row);
				item.setRootNode(false);
				// A sequence item gets its own model and title node and recurses with its full tag
				// as the scope; every other item is made a leaf.
				if ("SQ".equals(type)) {
					FoundModel list2 = new FoundModel(owner);
					list2.initFields();
					list2.setThumbnailServer(thumbnailServer);
					item.add(new DicomTitleNode(owner, list2));
					addKeys(item, dataFile, list2, tag);
				} else {
					item.setAllowsChildren(false);
				}
				parent.add(item);
				row++;
			}
		}

		/**
		 * The key is padded to 64 and the value to 192, so the columns sit at characters 0-63 and
		 * 64-255 as AllKVPsModel expects. The two enumerations are paired position by position.
		 */
		private DicomTreeNode allKVPs(DataFile dataFile) {
			AllKVPsModel foundModel = new AllKVPsModel(owner);
			foundModel.setThumbnailServer(thumbnailServer);
			foundModel.initFields();
			DicomTreeNode node = new DicomTreeNode(owner, NCaseUI.getTranslation("All KVPs"), null, 0);
			node.setRootNode(true);
			foundModel.setNode(node);
			DicomTitleNode titleNode = new DicomTitleNode(owner, foundModel);
			node.add(titleNode);
			Enumeration keys = dataFile.keys();
			Enumeration values = dataFile.elements();
			String key = "";
			String value = "";
			int row = 0;
			try {
				// The loop has no exit test; it ends only when an exception is thrown, normally
				// once the keys run out.
				while (true) {
					key = (String) keys.nextElement();
					value = values.nextElement().toString();
					String itemText =
						ListFields.padField(key, 64) +
						ListFields.padField(value, 192);
					foundModel.addElement(itemText);
					DicomTreeNode item = new DicomTreeNode(owner, itemText, foundModel, row);
					item.setRootNode(false);
					item.setAllowsChildren(false);
					node.add(item);
					row++;
				}
			} catch (Exception e) {
				// end of the enumeration
			}
			return node;
		}

		private DicomTreeNode requiredModules(DataFile dataFile) {
			String modality = dataFile.getModalityName();
			ModuleModel moduleList = new ModuleModel(owner);
			moduleList.setThumbnailServer(thumbnailServer);
			moduleList.initFields();
			DicomTreeNode node = new DicomTreeNode(owner, NCaseUI.getTranslation("Standard Modules for") + " " + modality, null, 0);
			node.setRootNode(true);
			moduleList.setNode(node);
			DicomTitleNode titleNode = new DicomTitleNode(owner, moduleList);
			node.add(titleNode);
			// Index ix+1 selects the module level passed to getModules, and the letter is appended
			// as the Type column. The row index keeps counting across all levels.
			String[] at = {"M", "C", "U"};
			int row = 0;
			for (int ix = 0; ix < at.length; ix++) {
				String[] moduleNames = DicomDict.getModules(modality, ix+1);
				for (int i = 0; i < moduleNames.length; i++) {
					// The module name fills characters 0-29 and the level letter starts at 30,
					// matching the ModuleModel ranges.
					String itemText =
						ListFields.padField(NCaseUI.getTranslation(moduleNames[i]), 30) +
						at[ix];
					moduleList.addElement(itemText);
					DicomTreeNode moduleNode = new DicomTreeNode(owner, itemText, moduleList, row++);
					moduleNode.setRootNode(false);
					ContentModel contentList = new ContentModel(owner);
					contentList.setThumbnailServer(thumbnailServer);
					contentList.initFields();
					contentList.setNode(moduleNode);
					DicomTitleNode moduleTitleNode = new DicomTitleNode(owner, contentList);
					moduleNode.add(moduleTitleNode);
					// Each module gets its own ContentModel listing the module's tags; here j is
					// both the row index and the position in contentList.
					String[] tagNames = DicomDict.getModuleTags(moduleNames[i]);
					for (int j = 0; j < tagNames.length; j++) {
						String tag = tagNames[j];
						String type = DicomDict.getModuleTagType(tag, moduleNames[i]);
						String rule = DicomDict.getModuleTagRule(tag, moduleNames[i]);
						String tagItemText = formatTagEntry(dataFile, tag, type, rule);
						contentList.addElement(tagItemText);
						DicomTreeNode node2 = new DicomTreeNode(owner, tagItemText, contentList, j);
						if (!"SQ".equals(DicomDict.getDicomType(tag))) {
							node2.setAllowsChildren(false);
						}
						moduleNode.add(node2);
					}
					node.add(moduleNode);
				}
			}
			return node;
		}

		/**
		 * A fixed preferred size means pack gives 650 by 400 whatever the width of the tree.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(650, 400);
		}

		/**
		 * Returns the bare tag when the dictionary has no entry of at least three parts. Otherwise
		 * it returns a row whose status is "1" for a violation, "2" for an inconsistent rule, "3"
		 * for a warning, or empty. Widths 20, 45, 6, 5, 5, 30 and 5 match the ContentModel ranges,
		 * with the comments from 116.
		 */
		private String formatTagEntry(DataFile dataFile, String tag, String type, String rule) {
			String value = null;
			String[] tagInfo = DicomDict.getInfo(tag);
			if ((tagInfo == null) || (tagInfo.length < 3)) return tag;
			String status = "";
			String details = "";
			value = dataFile.getString(tag);
			if (value == null) {
				String[] aliases = DicomDict.getAllAliases(tag);
				// Aliases are tried from index 1, so the first alias is skipped. The first alias
				// that has a value is recorded in the details, and date or time values are
				// normalized.
				for (int j = 1; j < aliases.length; j++) {
					value = dataFile.getString(aliases[j]);
					if (value != null) {
						details = "KVP[" + aliases[j] + ":=" + value + "]";
						if ("DA".equals(tagInfo[0])) {
							value = NCaseUI.getNormalizedDate(value, null);
						} else if ("TM".equals(tagInfo[0])) {
							value = NCaseUI.getNormalizedTime(value);
						}
						break;
					}
				}
			}
			// A missing type 1 or 2 tag is a warning when a rule exists and a violation otherwise.
			// A missing 1C or 2C tag follows nullAllowed: 0 means not required, 1 a violation, and
			// anything else a warning. Other types get no status.
			if (value == null) {
				value = "";
				if ("1".equals(type) || "2".equals(type)) {
					if (rule != null) {
						details = "Required " + rule;
						status = "3"; //warning
					} else {
						status = "1"; //violation
						if ("2".equals(type)) details = "Protocol violation - Tag must be present";
						else details = "Protocol violation - Tag & Value must be specified";
					}
				} else if ("1C".equals(type) || "2C".equals(type)) {
					if (rule != null) {
						int test = nullAllowed(dataFile, rule);
						if (test == 0) {
							details = "Not required";
						} else if (test == 1) {
							details = "Protocol Violation: Required " + rule;
							status = "1"; //violation
						} else {
							details = "Required " + rule;
							status = "3"; //warning
						}
					} else {
						status = "2"; //inconsistent
						details = "Protocol violation - conditional must be specified";
					}
				}
			} else if (value.trim().length() == 0 && ("1".equals(type) || "1C".equals(type))) {
				status = "1"; //type 1 violation
				details = "Protocol violation - empty value not allowed";
			}
			return ListFields.padField(tag, 20) +
				ListFields.padField(NCaseUI.getTranslation(tagInfo[2]), 45) +
				ListFields.padField(type, 6) +
				ListFields.padField(tagInfo[0], 5) +
				ListFields.padField(tagInfo[1], 5) +
				ListFields.padField(value, 30) +
				ListFields.padField(status, 5) +
				NCaseUI.getTranslation(details);
		}

		/**
		 * The rule is "if " followed by a 16-character tag at characters 3-18, with an operator at
		 * 19. The result is 1 when the condition holds, 0 when it does not, and 3 when the form is
		 * not recognized. For example, "=A,B" after the tag with the value "B" returns 1.
		 */
		private int nullAllowed(DataFile dataFile, String rule) {
			if (rule.startsWith("if [0x")) {
				String tag = rule.substring(3, 19);
				String value = dataFile.getString(tag);
				// "not present" is tested first because "present" is also its suffix.
				if (rule.endsWith("not present")) {
					if (value == null) return 1;
					else return 0;
				} else if (rule.endsWith("present")) {
					if (value != null) return 1;
					else return 0;
				} else if (rule.indexOf("=") == 19) {
					if (value == null) return 0;
					String allowed = rule.substring(20);
					StringTokenizer tokens = new StringTokenizer(allowed, ",");
					for (; tokens.hasMoreTokens(); ) {
						String allow = tokens.nextToken();
						if (value.equals(allow)) return 1;
					}
					return 0;
				} else if (rule.indexOf(">") == 19) {
					if (value == null) return 0;
					try {
						int test = 0;
						if (value.startsWith("0x")) {
							test = Integer.parseInt(value.substring(2), 16);
						} else {
							test = Integer.parseInt(value);
						}
						int threshold = Integer.parseInt(rule.substring(20));
						// Returns 1 when the value exceeds the threshold. For example, rule
						// "...>5" with value "7" gives 1. A value with a 0x prefix is parsed as
						// hex.
						if (test > threshold) return 1;
						return 0;
					} catch (Exception e) {
						System.out.println("FileAnalyzerDialog: failed to apply  rule => Required "
								 + rule + "[" + value + ">" + rule.substring(20));
						return 1; // assume violation
					}
				}
			}
			// A rule without the "if [0x" prefix, or with an unrecognized operator, returns 3,
			// which formatTagEntry reports as a warning.
			return 3; // warning
		}

	}

	/**
	 * Header row placed first under each branch node, tied to the list model whose columns it
	 * heads.
	 */
	private static class DicomTitleNode extends PatientListTitleNode {
		private final FileAnalyzerDialog owner;
		public DicomTitleNode(FileAnalyzerDialog owner, QueryListModel listModel) {
			super(listModel);
			this.owner = owner;
		}
	}


	/**
	 * Each name is paired with a "start,end" character range of the padded row text; "kvps" is the
	 * query name IconServer uses to pick the icon.
	 */
	private static class AllKVPsModel extends BasicListModel {

		private final FileAnalyzerDialog owner;

		String[] fieldNames = {"Tag","Value"};
		String[] fieldPtrs = {"0,63","64,255"};

		private AllKVPsModel(FileAnalyzerDialog owner) {
			this.owner = owner;
		}

		public void initFields() {
			initFields(fieldPtrs, fieldNames);
			fields.setPreferredFieldWidth(0, 200);
		}

		public String getQueryProcess() {
			return "kvps";
		}

		public int getLevel() { return 1; }

	}


	/**
	 * Rows carry a module name and its M, C or U level; the query name "modules" gives every row
	 * the module icon.
	 */
	private static class ModuleModel extends BasicListModel {

		private final FileAnalyzerDialog owner;

		String[] fieldNames = {"Description","Type","Comments"};
		String[] fieldPtrs = {"0,29","30,40","41,100"};

		private ModuleModel(FileAnalyzerDialog owner) {
			this.owner = owner;
		}

		public void initFields() {
			initFields(fieldPtrs, fieldNames);
		}

		public String getQueryProcess() {
			return "modules";
		}

		public int getLevel() { return 2; }

	}


	/**
	 * The query name "content" makes IconServer read the tag from the first 16 characters of the
	 * row and use its VR icon.
	 */
	private static class ContentModel extends BasicListModel {

		private final FileAnalyzerDialog owner;

		String[] fieldNames = {"Tag","Description","Type","VR","VM","Value","Status","Comments"};
		String[] fieldPtrs = {"0,19","20,64","65,70","71,75","76,80","81,110","111,115","116,185"};

		private ContentModel(FileAnalyzerDialog owner) {
			this.owner = owner;
		}

		public void initFields() {
			initFields(fieldPtrs, fieldNames);
			fields.setPreferredFieldWidth(1, 256);
			fields.setPreferredFieldWidth(5, 256);
		}

		public String getQueryProcess() {
			return "content";
		}

		public int getLevel() { return 1; }

	}


	/**
	 * Ranges match the padding used in addKeys; the query name "tags" also selects the per-VR
	 * icon.
	 */
	private static class FoundModel extends BasicListModel {

		private final FileAnalyzerDialog owner;

		String[] fieldNames = {"Tag","VR","Description","Value","Required","Comments"};
		String[] fieldPtrs = {"0,19","20,24","25,69","70,139","140,144","145,214"};

		private FoundModel(FileAnalyzerDialog owner) {
			this.owner = owner;
		}

		public void initFields() {
			initFields(fieldPtrs, fieldNames);
			fields.setPreferredFieldWidth(0, 116);
			fields.setPreferredFieldWidth(1, 50);
			fields.setPreferredFieldWidth(2, 150);
			fields.setPreferredFieldWidth(3, 250);
			fields.setPreferredFieldWidth(4, 90);
		}

		public String getQueryProcess() {
			return "tags";
		}

		public int getLevel() { return 1; }

	}


	/**
	 * Tree row holding its display text, the list model it belongs to (null for branch headers)
	 * and its index in that model.
	 */
	private static class DicomTreeNode extends PatientTreeNode {

		private final FileAnalyzerDialog owner;

		public DicomTreeNode(FileAnalyzerDialog owner, String userObject,
																										QueryListModel listModel, int rowIndex) {
			super(userObject, listModel, rowIndex);
			this.owner = owner;
		}

	}


	/**
	 * Picks a row icon from the model's query name. Rows from any model other than modules or kvps
	 * are expected to begin with a tag padded to 20 characters, so the first 16 characters are
	 * looked up for a VR and shown as "dicom/<VR>.gif".
	 */
	private static class IconServer extends DefaultThumbnailServer {
		private final FileAnalyzerDialog owner;
		private IconServer(FileAnalyzerDialog owner) {
			this.owner = owner;
		}
		public Thumbnail getThumbnail(String query, String text, ListFields fields) {
			if ("modules".equals(query)) {
				return new Thumbnail(NCaseUI.getIcon("module.gif"));
			} else if ("kvps".equals(query)) {
				return new Thumbnail(NCaseUI.getIcon("dicom/LO.gif"));
			} else {
				String tag = text.substring(0, 16);
				String vr = DicomDict.getDicomType(tag);
				return new Thumbnail(NCaseUI.getIcon("dicom/" + vr + ".gif"));
			}
		}
	}


}
