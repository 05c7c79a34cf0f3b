/*
 * Table model for a two-column group list, "Group" and "Add", backed by a Hdr of properties keyed
 * "dicomgroup[name].setting". getGroupParams scans the Hdr for group names, then initTableData
 * builds parallel arrays in which row 0 is a fixed "Default" row and row r shows the group at
 * vctGroups index r-1. editRows, deleteRow and deleteRows change props and vctGroups, rescan and
 * rebuild the arrays, and then fireModelUpdated writes each long name back into props and notifies
 * listeners; addNewRow instead grows the arrays in place.
 */
package ncase.swing.settings.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ncase.util.Hdr;

public class GroupsTableModel implements TableModel {


	private static final long serialVersionUID = 1L;
	private Vector listeners;
	private String[] columns = {"Group", "Add"};
	private Vector vctGroups;
	private Hashtable hshGroupParams;
	private Hashtable hshDefinedGrps;
	private Hashtable hshPresetGrps;
	private Hdr props;
	/**
	 * Paired with the next array by index; definePresets and initTableData both rely on entry k of
	 * one matching entry k of the other.
	 */
	private String[] strPresetGroups = {"admin", "superuser"};
	private String[] strPresetLongNames = {"System Administrator", "System Super User"};
	private String[] strLongGroupName;
	private String[] strShortGroupName;
	/**
	 * Backs the "Add" column; initTableData creates it afresh with every entry false, so
	 * selections last only until the next rebuild.
	 */
	private boolean[] booSelected;
	private int numGroups;
	/**
	 * Static, so numbering of new placeholder groups continues across every model instance in the
	 * JVM.
	 */
	private static int nextLongGroupNum = 1;
	private static int nextShortGroupNum = 1;
	
	protected GroupsTableModel(Hdr aHeader) {
		this.listeners = new Vector();
		props = aHeader;
		// Must run before numGroups is read and before initTableData, since it creates vctGroups
		// and hshGroupParams.
		getGroupParams(props);
		numGroups = vctGroups.size();
		definePresets();		
		initTableData();				
		ServerGroupProps.getGroupProps("user");
	}
	
	private void definePresets() {
		hshPresetGrps = new Hashtable();
		for (int i=0; i<strPresetGroups.length; i++) {
			hshPresetGrps.put(strPresetGroups[i], strPresetLongNames[i]);
		}
	}
	
	public void	addTableModelListener(TableModelListener l) {
		if(!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}
	 
	/**
	 * Every column, including "Add", reports String; the check box column is carried as the text
	 * "true" or "false".
	 */
	public Class	getColumnClass(int columnIndex) {
		try {
			return Class.forName("java.lang.String");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public int	getColumnCount() {
		return columns.length;
	}
	
	public String	getColumnName(int columnIndex) {
		return columns[columnIndex];
	}
	
	public int	getRowCount() {
		return (numGroups + 1); // Plus 1 for the default row
	}
	
	// Preset groups keep their preset long names and are not added to the defined groups.
	public void initTableData() {
		// Arrays are one larger than the group count to hold the Default row at index 0, which has
		// a null short name.
		strLongGroupName = new String[numGroups + 1];
		strShortGroupName = new String[numGroups + 1];
		hshDefinedGrps = new Hashtable();
		booSelected = new boolean[numGroups + 1];
		boolean[] booPreSelected = new boolean[vctGroups.size()];
		
		for(int i=0;i<(numGroups + 1);i++) {
			if(i == 0) {
				strShortGroupName[i] = null;
				strLongGroupName[i] = "Default";
			}
			else {
				booPreSelected[i - 1] = false;
				strShortGroupName[i] = (String)vctGroups.elementAt(i-1);
				
				for(int k=0; k<strPresetGroups.length; k++) {
					if(vctGroups.elementAt(i-1).equals(strPresetGroups[k])) {
						strLongGroupName[i] = strPresetLongNames[k];	
						booPreSelected[i - 1] = true;
					}
				}
				
				// For a group not in the presets that has a dicomgroup[name].longname entry, that
				// value becomes the label and the group is recorded in hshDefinedGrps; a
				// non-preset group without one keeps a null label.
				String defaultGrp = (String) hshGroupParams.get("dicomgroup[" + (String)vctGroups.elementAt(i-1) +"].longname");
				if (defaultGrp != null) {
					if (booPreSelected[i - 1] == false) {
						strLongGroupName[i] = (String) hshGroupParams.get("dicomgroup[" + (String)vctGroups.elementAt(i-1) +"].longname");
					}
				} 
					
				if (defaultGrp != null) {
					if (booPreSelected[i - 1] == false) {
						hshDefinedGrps.put((String)vctGroups.elementAt(i-1), strLongGroupName[i]);
					}
				}
			}
		}
	}
	
	public Object	getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex) {
			case 0:try{return strLongGroupName[rowIndex];}catch(Exception e) {
						System.out.println("No such row error (get)");
						e.printStackTrace();
						return "null";}
				
			case 1:try{return "" + booSelected[rowIndex];}catch(Exception e) {
						System.out.println("No such row error (get)");
						e.printStackTrace();
						return "null";}
		}
		return "null";
	}
	
	public boolean	isCellEditable(int rowIndex, int columnIndex) {
		if(columnIndex == 1) {
			return true;
		}
		return false;
	}
	
	public void	removeTableModelListener(TableModelListener l) {
		listeners.removeElement(l);
	}
	
	public void	setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch(columnIndex) {
			case 0:try{strLongGroupName[rowIndex] = aValue.toString();}catch(Exception e) {
						System.out.println("No such row error");
						e.printStackTrace();
						return;}
				break;
			// Boolean parses the text case-insensitively, so only "true" in any letter case gives
			// true.
			case 1:try{booSelected[rowIndex] = new Boolean(aValue.toString());}catch(Exception e) {
						System.out.println("No such row error");
						e.printStackTrace();
						return;}
		}
	}
	
	public synchronized void editRows(int row, String aLong, String aShort) {
		String newLong = aLong;
		String newShort = aShort;
		
		// row is a table row, so row 1 edits vctGroups index 0 and row must be at least 1. Only
		// the old longname key is removed; any other keys of the renamed group stay in props.
		props.remove("dicomgroup[" + (String)vctGroups.elementAt(row - 1) + "].longname");
		vctGroups.removeElementAt(row - 1);
		// The renamed group is appended here, but getGroupParams below rebuilds vctGroups from
		// props anyway.
		vctGroups.addElement(newShort);
		
		props.put("dicomgroup[" + newShort + "].longname", newLong);
		
		getGroupParams(props);
		numGroups = vctGroups.size();
		initTableData();
		fireModelUpdated();
	}
		
	public synchronized void deleteRow(int row) {
		props.remove("dicomgroup[" + (String)vctGroups.elementAt(row - 1) +"].longname");
		vctGroups.removeElementAt(row - 1);
		
		getGroupParams(props);
		numGroups = vctGroups.size();
		initTableData();
		fireModelUpdated();
	}
	
	// Removes every property of each selected group from props
	public synchronized void deleteRows(int[] rows) {
		// i runs from the last group index down, so removals do not shift indexes still to be visited.
		for(int i = (vctGroups.size() - 1); i >= 0;i--) {			
			// Scans rows for i+1; with rows {1, 3} the groups at indexes 2 and then 0 are removed.
			int n = 0;	
			while(n<rows.length) 	{ 
				// A group at vctGroups index i is removed only when row i+1 is listed, which is
				// its table row.
				if(rows[n]==i+1)
				{						
					Enumeration keys = props.keys();
					Enumeration details = props.elements();
					while(details.hasMoreElements()) {
						String key = ((String)keys.nextElement());
						String det = ((String)details.nextElement());											
						if(key.startsWith("dicomgroup[" + (String)vctGroups.elementAt(i) +"].")) {
							props.remove(key);
						} 
					}
					vctGroups.removeElementAt(i);	
					break; 
				}
			n++;
			}				
		}
		
			//init all the hashtables, etc with the new table model!		
			getGroupParams(props);
			numGroups = vctGroups.size();
			initTableData();
		fireModelUpdated();
	}
	
	public synchronized void addNewRow() {
		String[] newLongNames;
		String[] newShortNames;
		boolean[] newSelected;
		// Names come from the static counters; the first call in the JVM yields "Long Group Name
		// 1" and "shortname1".
		String newLongName = "Long Group Name " + nextLongGroupNum++;
		String newShortName = "shortname" + nextShortGroupNum++;
		
		// props is not rescanned here; fireModelUpdated then stores the placeholder longname in
		// props, so the next rebuild finds the new group.
		newLongNames = new String[strLongGroupName.length + 1];
		System.arraycopy(strLongGroupName, 0, newLongNames, 0, strLongGroupName.length);
		newLongNames[strLongGroupName.length] = newLongName;
		strLongGroupName = newLongNames;
		
		newShortNames = new String[strShortGroupName.length + 1];
		System.arraycopy(strShortGroupName, 0, newShortNames, 0, strShortGroupName.length);
		newShortNames[strShortGroupName.length] = newShortName;
		strShortGroupName = newShortNames;
		
		newSelected = new boolean[booSelected.length + 1];
		System.arraycopy(booSelected, 0, newSelected, 0, booSelected.length);
		newSelected[booSelected.length] = false;
		booSelected = newSelected;
		
		vctGroups.addElement(newShortName);
		numGroups = vctGroups.size();
		
		fireModelUpdated();
	}
	
	private void fireModelUpdated() {
		// Put all the stuff back into the Hdr for consistency.
		for (int i=0; i<strLongGroupName.length; i++) {
			if (this.strLongGroupName[i] != null && this.strShortGroupName[i] != null) {
				props.put("dicomgroup[" + this.strShortGroupName[i] + "].longname", this.strLongGroupName[i]);
			}
		}
			
		TableModelEvent e = new TableModelEvent(this);
		for(int i=0;i<listeners.size();i++) {
			TableModelListener aListener = (TableModelListener)listeners.elementAt(i);
			aListener.tableChanged(e);
		}
	}
	
	public String getShortGroupName(int row) {
		if(row != 0) {
			return (String)vctGroups.elementAt(row - 1);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Maps short name to long name for non-preset groups with a longname, as of the last
	 * initTableData.
	 */
	public Hashtable getDefinedGroups() {
		return hshDefinedGrps;
	}
	
	public Hashtable getPresetGroups() {
		return hshPresetGrps;
	}
	
	// Collects the group names and all parameters from props
	private void getGroupParams(Hdr hdrProps) {
		vctGroups = new Vector();
		hshGroupParams = new Hashtable();
		Hashtable h = new Hashtable();
		// Reads the props field rather than hdrProps; every call in this class passes props, so
		// the two are the same object.
		Enumeration keys = props.keys();
		Enumeration details = props.elements();
		while(details.hasMoreElements()) {
			String key = ((String)keys.nextElement());
			String det = ((String)details.nextElement());
			hshGroupParams.put(key, det);
			
			// Preset group names are always listed
			for(int i=0; i<strPresetGroups.length; i++)	{
				// The presets are added inside the scan, so an empty props gives an empty group
				// list, presets included.
				h.put(strPresetGroups[i], strPresetGroups[i]);
			}
			if(key.startsWith("dicomgroup[")) {
				// For key "dicomgroup[admin].longname" this yields "admin"; using h as a set keeps
				// each name once.
				String tmpStr = key.substring(key.indexOf("[") + 1, key.indexOf("]"));
				h.put(tmpStr, tmpStr);
			}
		}
		// Group order follows Hashtable enumeration, which is unspecified, so row numbers may
		// change after a rebuild.
		Enumeration hKeys = h.elements();
		while(hKeys.hasMoreElements()) {
			String newGrpname = (String)hKeys.nextElement();
			vctGroups.addElement(newGrpname);
		}
	}
}
