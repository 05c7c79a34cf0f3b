/*
 * Presents user accounts from a Hdr property set as a four-column Swing table (full name, login,
 * password, groups), where each account lives under the keys "dicomuser[login].name", ".pw" and
 * ".groups". getUsersParams gathers those entries and the distinct logins, and initTableData
 * spreads them into four parallel arrays indexed by row. editRows and deleteRows change props
 * first and then rebuild the logins and arrays from props, while addNewRow grows the arrays
 * directly. fireModelUpdated copies the arrays back into props and then notifies every registered
 * listener.
 */
package ncase.swing.settings.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ncase.util.Hdr;

public class UsersTableModel implements TableModel 
{
    private static final long serialVersionUID = 1L;

	/** The model's properties. **/
    private Hdr props;
    
    private Vector listeners = new Vector();
	
	private Hashtable hshUserParams;
	private Vector vctLogins;
	private int numUsers;
	private String[] columns = 
		{"Full Name", 
		 "Login Name",
		 "Password",
		 "Groups" };
	private String[] strFullName;
	private String[] strUserName;
	private String[] strPassword;
	private String[] strGroups;
	/**
	 * These counters are static, so all instances share them; the first addNewRow call in the
	 * program yields "Full Name 1", "login1" and "password1", and the next call yields the 2
	 * variants.
	 */
	private static int nextUserNum = 1;
	private static int nextLoginNum = 1;
	private static int nextPasswordNum = 1;
	
	/**
	 * Call order matters here: getUsersParams must fill vctLogins before numUsers is read from it,
	 * and initTableData sizes its arrays from numUsers.
	 */
	protected UsersTableModel(Hdr p){
		props = p;
		getUsersParams(props);
		numUsers = vctLogins.size();
		initTableData();
	}
    
	// data model methods
    public void addTableModelListener(TableModelListener l) {
        // A listener that is already registered is not added a second time, so it receives each
        // event once.
        if (!listeners.contains (l))
            listeners.addElement (l);
    }

    /**
     *  Forget about a listener.
     */
    public void removeTableModelListener(TableModelListener l) {
        listeners.removeElement (l);
    }
    
    public Class getColumnClass(int column) {
	    try {
	        return Class.forName ("java.lang.String");
	    } catch (Exception e) {
	        return null;
	    }
    }
    
    public int getColumnCount(){
    	return columns.length;
    }
    
    /**
     * An index outside 0..3 gives a generic label, for example "Column 5", instead of throwing.
     */
    public String getColumnName(int column) {
	    try {
	        return columns[column];
	    } catch (Exception e) {
	        return "Column " + column;
	    }
    }
    
    public int getRowCount(){
    	return numUsers;
    }
    
    /**
     * Row i takes its login from vctLogins[i] and looks up the three keys built from that login;
     * any key that is missing leaves a null cell.
     */
    private void initTableData(){
    	strFullName = new String[numUsers];
    	strUserName = new String[numUsers];
    	strPassword = new String[numUsers];
    	strGroups = new String[numUsers];
    	for(int i=0; i<numUsers; i++){
    		strFullName[i]=(String)hshUserParams.get("dicomuser["+(String)vctLogins.elementAt(i)+"].name");
    		strPassword[i]=(String)hshUserParams.get("dicomuser["+(String)vctLogins.elementAt(i)+"].pw");
    		strGroups[i]=(String)hshUserParams.get("dicomuser["+(String)vctLogins.elementAt(i)+"].groups");
    		strUserName[i] = (String)vctLogins.elementAt(i);
    	}
    }
    
    public String[] getLogins(){ return strUserName; }
    
    /**
     * Both an out-of-range row and an unknown column end at the fallback below, which returns the
     * literal string "null".
     */
    public Object getValueAt(int row, int column) {
	    switch (column) {
	    case 0: // full name
	        try {
	            return strFullName[row];
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	        
	    case 1: // user name
	        try {
	            return strUserName[row];
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	        
	    // The stored password never reaches the view through this method; getPW returns the real
	    // value for a row.
	    case 2: // password, always masked
	        try {
	        	return "********";
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	        
	    case 3: // groups
	        try {
	            return strGroups[row];
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	    }
	    return ("null");
    }
    
    public String getPW(int row){ return strPassword[row];}
    
    public boolean isCellEditable(int row, int column) 
    {
    	//Only the model can change the rows
    	return false;
    } 
    
    /**
     * Only the in-memory arrays change here and no event fires; props picks up the new values on
     * the next fireModelUpdated call. A null value throws inside the try, and the exception is
     * caught and printed.
     */
    public void setValueAt(Object value, int row, int column) {
	    switch (column) {
	    case 0: // full name
	        try {
	            strFullName[row] = value.toString();
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	    case 1: // user name
	        try {
	            strUserName[row] = value.toString();
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	    case 2: // password
	        try {
	            strPassword[row] = value.toString();
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	    case 3: // groups
	        try {
	        	strGroups[row] = value.toString();
	        } catch (Exception e) { e.printStackTrace();}
	        break;
	    }
    }
    
    /**
     * The old login's three keys are removed before the new ones are written, so a rename from
     * "bob" to "rob" leaves only dicomuser[rob].* entries. Passing a null groups writes no groups
     * key, so that account ends up with no groups entry.
     */
    public synchronized void editRows(int row, String fullName, String loginName, String password, String groups){
    	
    	String newLogin = loginName;

        props.remove ("dicomuser["+(String)vctLogins.elementAt(row)+"].name");
        props.remove ("dicomuser["+(String)vctLogins.elementAt(row)+"].pw");
        props.remove ("dicomuser["+(String)vctLogins.elementAt(row)+"].groups");
		vctLogins.removeElementAt(row);
    	vctLogins.addElement(newLogin);

        props.put ("dicomuser[" + newLogin + "].name", fullName);
        props.put ("dicomuser[" + newLogin + "].pw", password);
        if (groups != null) 
            props.put("dicomuser[" + newLogin + "].groups", groups);
        // getUsersParams rebuilds vctLogins from props and replaces the order set above; numUsers
        // is recomputed from the rebuilt vctLogins.
        getUsersParams(props);
        numUsers = vctLogins.size();
        initTableData();
		fireModelUpdated();
	}
    
    public synchronized void deleteRows(int[] rows){
    	
    	int i, k;
    	
    	// Walking indices from the end keeps earlier indices valid after removeElementAt; for rows
    	// {1,3}, index 3 is removed before index 1 shifts anything.
    	for(i=vctLogins.size()-1; i>=0; i--){
    		for(k=0; k<rows.length; k++){
    			if( rows[k] == i ){
    		        props.remove ("dicomuser["+(String)vctLogins.elementAt(i)+"].name");
    		        props.remove ("dicomuser["+(String)vctLogins.elementAt(i)+"].pw");
    		        props.remove ("dicomuser["+(String)vctLogins.elementAt(i)+"].groups");
    		        vctLogins.removeElementAt(i);
    		        break;
    			}
    		}
    	}
    	
    	getUsersParams(props);
    	numUsers = vctLogins.size();
    	initTableData();
		fireModelUpdated();
    }

	/**
	 * Only the arrays and vctLogins gain the row here; hshUserParams is not updated, and props
	 * gets the new name and password only through fireModelUpdated.
	 */
	public synchronized void addNewRow(){

		String fullName = "Full Name "+(nextUserNum++);
		String login = "login"+(nextLoginNum++);
		String password = "password"+(nextPasswordNum++);
		
		String[] tmp = new String[strFullName.length + 1];
		System.arraycopy(strFullName, 0, tmp, 0, strFullName.length);
		tmp[strFullName.length] = fullName;
		strFullName = tmp;
		tmp = new String[strUserName.length + 1];
		System.arraycopy(strUserName, 0, tmp, 0, strUserName.length);
		tmp[strUserName.length] = login;
		strUserName = tmp;
		tmp = new String[strPassword.length + 1];
		System.arraycopy(strPassword, 0, tmp, 0, strPassword.length);
		tmp[strPassword.length] = password;
		strPassword = tmp;
		tmp = new String[strGroups.length + 1];
		System.arraycopy(strGroups, 0, tmp, 0, strGroups.length);
		// The new groups slot stays null, so fireModelUpdated writes no groups key for this user.
		strGroups = tmp;
		
		vctLogins.addElement(login);
		numUsers = vctLogins.size();
		fireModelUpdated();
    }
	
	/**
	 * The code assumes vctLogins and the four arrays have the same length and the same row order.
	 * Null names and groups are skipped, but the password is always written.
	 */
	private void fireModelUpdated()
    {
    	String login;
    	for(int i=0; i<vctLogins.size(); i++){
    		login = (String)vctLogins.elementAt(i);
    		if(strFullName[i]!=null)
    			props.put ("dicomuser[" + login + "].name", strFullName[i]);
    		props.put ("dicomuser[" + login + "].pw", strPassword[i]);
    		if(strGroups[i]!=null)
    			props.put ("dicomuser[" + login + "].groups", strGroups[i]);
    	}
    	
        // now spit out the resulting event
        TableModelEvent ev = new TableModelEvent (this);
        // Each listener gets the same whole-table event, which signals that any row may have
        // changed.
        for (int i = 0; i < listeners.size(); i++) {
            TableModelListener l =
                (TableModelListener) listeners.elementAt (i);
            l.tableChanged (ev);
        }
    }

	
	/**
	 * Helper method to set table model params
	 * @param hdr the properties holding the "dicomuser[...]" entries
	 */
	private void getUsersParams(Hdr hdr)
	{
		// Keys and values are paired by advancing both enumerations together, which relies on them
		// visiting the entries in the same order.
		String login;
		vctLogins = new Vector();
		hshUserParams = new Hashtable();
		String key = null;
		String value = null;
		Hashtable h = new Hashtable();
	    Enumeration e1 = hdr.keys();
	    Enumeration e2 = hdr.elements();
	    while(e2.hasMoreElements()){
	    	key = (String)e1.nextElement();
	    	value = (String)e2.nextElement();
	    	
			if(key.startsWith("dicomuser[")){
				hshUserParams.put(key,value);
				// The login is the text between the first '[' and the first ']', so
				// "dicomuser[alice].pw" gives "alice".
				login = key.substring(key.indexOf("[") + 1,
						key.indexOf("]"));
				// Each login appears under up to three keys; keying h by login removes the
				// duplicates.
				h.put(login,login);
			}
	    }
	    // Row order follows the order in which h's enumeration returns logins, not the order in
	    // which the entries appeared in props.
	    Enumeration e3 = h.elements();
    	while( e3.hasMoreElements() ){
    		login = (String)e3.nextElement();
    		vctLogins.addElement(login);
    	}
	}	

}
