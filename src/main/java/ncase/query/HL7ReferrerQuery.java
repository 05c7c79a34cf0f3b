/*
 * Searches a referrer table by code, name or address and turns each matching row into one
 * fixed-width text record; it also writes edited address and phone values back to a single
 * referrer. doQuery reads three tag-keyed parameters, builds a WHERE clause from those that are
 * non-empty, runs an encapsulated SELECT and pads each column to the widths laid out in
 * defaultFields. updateReferrer splits one address string into components and updates the row
 * whose code matches. Failures in either path surface as QueryException.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.Address;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 *  HL7 referrer query interface
 *
 */
public class HL7ReferrerQuery extends HL7ListModel
{
	/** Code, Referrer Name, Referrer Address, Phones, Type, GroupName,	GroupParent, OrgParent */
    public static	String[]	defaultFieldNames = { "Code", "Referrer Name", "Referrer Address", "Phones", "Type", "GroupName",	"GroupParent", "OrgParent" };
    /**
     * Each "start,end" pair is an inclusive character range that must match the pad widths used in
     * doQuery, e.g. "16,47" is 32 characters for the name and "48,147" is 100 for the address. The
     * order must match defaultFieldNames.
     */
    public static	String[]	defaultFields = { "0,15", "16,47", "48,147", "148,187",	"188,203", "204,235", "236,251", "252,267" };

// constructor
	public HL7ReferrerQuery(String access)
	{
		super(access, null);
	}
	public HL7ReferrerQuery(String access, Hashtable selDefs)
	{
		super(access, selDefs);
	}

	/** what to name the process */
	public String getQueryProcess() { return "hl7-referrers"; }

// returns the level of the tree at which the search starts
	public int getLevel() { return 2; }

	/** test if valid display mode */
	public boolean isStudyList() { return false; }

	/** test if field is clickable */
	public boolean isExpandable(String name) { return false; }

	/** test if field is displayable */
	public boolean isDisplayable(String name) { return false; }

/** initialise scrollfield metadata */
	public void initFields()
	{
		// If a pad width in doQuery changes, the matching range in defaultFields must change with
		// it.
		initFields(defaultFields, defaultFieldNames);
	}

	/**
	 * Nothing to expand, since isExpandable always returns false.
	 */
	public void expand(DefaultMutableTreeNode node, int level) { }

	public void doQuery(String where) throws QueryException
	{
		// clear old list
		removeAllElements();
		setQuery(where);

		// get query parms (ensure not null -- convert to string)
		String	codeStr = getParameter("[0x0008][0x0100]");
		// A missing value, the literal text "null" and a blank value are all treated as absent, so
		// "  " becomes "".
		if (codeStr == null || codeStr.equals("null") || codeStr.trim().length() == 0)
			codeStr = "";
		String	nameStr = getParameter("[0x0008][0x0090]");
		if (nameStr == null || nameStr.equals("null") || nameStr.trim().length() == 0)
			nameStr = "";
		String	addressStr = getParameter("[0x0008][0x0092]");
		if (addressStr == null || addressStr.equals("null") || addressStr.trim().length() == 0)
			addressStr = "";

		// setup query param string
		String sqlLimits = "";
		// Each condition starts with " AND " so that the first five characters can be cut off
		// later. If no condition is added, the query is refused as an open query.
		if (codeStr.length() > 0)
		{
			// An asterisk turns the match into LIKE, with * mapped to %, e.g. "AB*" gives Code
			// LIKE 'AB%'. Otherwise the code must match exactly. Escaping runs before the replace.
			if (codeStr.indexOf("*") >= 0)
				sqlLimits = sqlLimits + " AND Code LIKE '" + StringUtil.getEscString(codeStr, getApostropheEscapeChar()).replace('*', '%') + "'";
			else
				sqlLimits = sqlLimits + " AND Code='" + StringUtil.getEscString(codeStr, getApostropheEscapeChar()) + "'";
		}
		// The name is always matched with LIKE on upper-cased values, so without an asterisk it
		// acts as an exact match that ignores case.
		if (nameStr.length() > 0)
			sqlLimits = sqlLimits + " AND UPPER( Name ) LIKE '" + StringUtil.getEscString(nameStr, getApostropheEscapeChar()).replace('*', '%').toUpperCase() + "'";
		if (addressStr.length() > 0)
		{
			// A bracketed value such as "[SW1*]" searches only the postcode, with the brackets
			// stripped. Any other value is tried against all five address lines and the postcode.
			if (addressStr.startsWith("[") && addressStr.endsWith("]"))
				sqlLimits = sqlLimits + " AND UPPER(Postcode) LIKE '" + StringUtil.getEscString(addressStr.substring(1, addressStr.length() - 1), getApostropheEscapeChar()).replace('*', '%').toUpperCase(NCaseUI.getSystemLocale()) + "'";
			else
			{
				addressStr = StringUtil.getEscString(addressStr, getApostropheEscapeChar()).replace('*', '%').toUpperCase(NCaseUI.getSystemLocale());
				sqlLimits = sqlLimits +	" AND (UPPER(Addr_01) LIKE '" + addressStr + "'" +
									" OR UPPER(Addr_02) LIKE '" + addressStr + "'" +
									" OR UPPER(Addr_03) LIKE '" + addressStr + "'" +
									" OR UPPER(Addr_04) LIKE '" + addressStr + "'" +
									" OR UPPER(Addr_05) LIKE '" + addressStr + "'" +
									" OR UPPER(Postcode) LIKE '" + addressStr + "')";
			}
		}

		// drop AND
		if (sqlLimits.length() == 0)
			throw new QueryException("HL7ReferrerQuery: Open Query not allowed");
		else sqlLimits = sqlLimits.substring(5);

		// get the data (encapsulated and TAGs)
		try
		{
			// get the data
			Vector rs = doEncapsulatedQuery("SELECT Code,Name,Addr_01,Addr_02,Addr_03,Addr_04,Addr_05,Postcode,Phones,Type,GroupName,GroupParent,OrgParent FROM ReferTable" + " WHERE " + sqlLimits );
	
			// load into data storage
			for (int s=0; s < rs.size(); s++) 
			{
				// Each row is a String array in SELECT column order: 0 code, 1 name, 2-6 address
				// lines, 7 postcode, 8 phones, 9 type, 10-12 group and parent columns.
				String	[] theFields = (String []) rs.elementAt(s);
				String 	str = 		ListFields.padField(theFields[0], 16);	// code
						str += 		ListFields.padField(theFields[1], 32);	// name
				// The empty sixth component sits between the address lines and the postcode,
				// matching updateReferrer, which reads the postcode from component 6.
				Address	dAddr =		new Address(theFields[2], theFields[3], theFields[4], theFields[5], theFields[6], "", theFields[7]);		// full address (incl postcode)
						str += 		ListFields.padField(dAddr.getAddress(), 100);			// address
						str += 		ListFields.padField(theFields[8], 40);	// phones
						str += 		ListFields.padField(theFields[9], 16);	// type
						str += 		ListFields.padField(theFields[10], 32);	// GroupName
						str += 		ListFields.padField(theFields[11], 16);	// GroupParent
						str += 		ListFields.padField(theFields[12], 16);	// OrgParent
				// The padded widths add up to 268 characters, ending at position 267 as in
				// defaultFields.
				addFixedElement(str);
			}
		}
		catch (Exception e)
		{
			// Errors from the row loop, such as an array shorter than expected, are wrapped here
			// too.
			throw new QueryException("HL7ReferrerQuery: failed", e);
		}
	}

// update referrer details (update address and phone numbers)	
	public void updateReferrer(Hdr editData) throws QueryException
	{
		// The address is required, while phones default to an empty string when missing.
		String 		addressStr = editData.getString("[0x0008][0x0092]");	// address
		if (addressStr == null)
			throw new QueryException("HL7ReferrerQuery: update without address");
		String		phoneStr = editData.getString("Phones", "");
		// Components 0-4 go to the address lines and 6 to the postcode; component 5 is not
		// written.
		Address		addr = new Address(addressStr);
	
		// update
		try
		{
			int nbRows = doEncapsulatedUpdate("UPDATE ReferTable SET Addr_01='"+sqlEsc(addr.getAddressComponent(0))+"'"+
																  ",Addr_02='"+sqlEsc(addr.getAddressComponent(1))+"'"+
																  ",Addr_03='"+sqlEsc(addr.getAddressComponent(2))+"'"+
																  ",Addr_04='"+sqlEsc(addr.getAddressComponent(3))+"'"+
																  ",Addr_05='"+sqlEsc(addr.getAddressComponent(4))+"'"+
																  ",Postcode='"+sqlEsc(addr.getAddressComponent(6))+"'"+
																  ",Phones='"+sqlEsc(phoneStr)+"'"+
																 " WHERE Code='" + 
																 	sqlEsc(editData.getString("code", "")) +
																 "'");
			// A row count other than one is only traced at level 3, so an unknown code updates
			// nothing without raising an error.
			if (nbRows != 1)
				NCaseUI.trace("HL7ReferrerQuery", "updateReferrer count unexpected result=" + nbRows, 3);
		}
		catch (Exception e)
		{
			throw new QueryException("HL7ReferrerQuery: failed", e);
		}
	}

	// escape a value for use inside a quoted SQL literal (null kept as "null")
	private String sqlEsc(String value)
	{
		return StringUtil.getEscString(String.valueOf(value), getApostropheEscapeChar());
	}
}
