package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;

/** Overlapping Study Queries in SQL.
 */

public class SQLOverlappingStudyQuery extends SQLStudyRootList
{

/** Temporarily store details. */
private SQLStudyRootList monthsList = null;

/** Populated as the months list is created. */
private int doingMonth = 0;

/** Populated when the months list is created. */
private int totalMonths = 0;

/** True when the calculation is being performed. */
private boolean calculating = false;

/** Additionally check the Series of all US studies of each month. */
private boolean checkSeriesTime = true;

/** Report to Console how we figured these studies are overlapping. */
private boolean report = true;

/** Constructor */
public SQLOverlappingStudyQuery( String services )
{
	super( services, null );
}

/** Constructor */
public SQLOverlappingStudyQuery( String services, Hashtable services_params )
{
	this( services, services_params, false );
}

/** Constructor */
public SQLOverlappingStudyQuery(String services, Hashtable services_params, boolean verbose_on )
{
	super( services, services_params, verbose_on );
}

public String getQueryProcess()
{
	return "sql-overlap-query";
}

/**
 * @param query_url		the query URL
 * @throws QueryException
 */
public void doQuery(String query_url) throws QueryException
{
	// Only one calculation can run at a time; a second call while one is running throws
	// QueryBusyException.
	if( calculating ) throw new QueryBusyException();
	calculating = true;
	try {

	// The date range is fixed as yyyymmdd integers, e.g. 20050101 gives y=2005 and m=1.
	int startDate = 20050101;
	int endDate = 20060820;
	int y = startDate/10000;
	int m = (startDate - y*10000)/100;
	int d=0, hr=0;

	Hashtable p = getParamsCopy();
	setParameters(p);
	// Restricts the study query to US modality; p is also written with the month date range on
	// each pass.
	p.put("[0x0008][0x0061]", "US");

	// Set up a temporary list
	monthsList = new SQLStudyRootList( query_url );
	// monthsList mirrors this list's connection settings, because overridden addFixedElement sends
	// each study row into it.
	monthsList.setProxy( getProxy() );
	monthsList.setLogin(login);
	monthsList.setServices(services);
	monthsList.setName(getName());
	monthsList.initFields();

	// Clear this list
	super.removeAllElements();

	totalMonths = 20;
	doingMonth = 0;
	while(true) {
		// Request a month at a time.
		int mYear1 = y*10000 + m*100 + 1;  // 1st day of month
		// Day 31 is used for every month as an inclusive upper bound, e.g. 20050231 for February,
		// and it is clamped to endDate in the last month.
		int mYear2 = y*10000 + m*100 + 31; // 31st day of month
		if(mYear2 > endDate) mYear2 = endDate;

		String startDateStr = mYear1 + "-" + mYear2;
		p.put("[0x0008][0x0020]", ""+startDateStr);

		monthsList.removeAllElements();
		// Rows from this query land in monthsList through the overridden addFixedElement, not in
		// this list.
		super.doQuery(query_url);
		filterOverlaps(mYear1, mYear2);

		m++;
		if(m>12) {
			m = 1;
			y++;
		}
		doingMonth++;

		// All done?
		if(endDate == mYear2) break;
	}
	} finally {
	calculating = false;
	}
	sort("Patient Name", false);
}

public void removeAllElements()
{
	if(calculating) return;
	super.removeAllElements();
}	

public void addFixedElement(String name)
{
	// All study rows go to monthsList; reported overlaps are added to this list through
	// super.addFixedElement.
	monthsList.addFixedElement( name );
}

/**
 * Locate neighbouring Studies of the same Patient and Accession Number.
 * Locate all US Series in the given dates to the Study level.
 * Report US studies whose series are more than 75 minutes apart.
 */
private void filterOverlaps(int thisMonthStartDate, int thisMonthEndDate)
{
	int s = monthsList.size();
	ListFields fields = monthsList.getFields();
	Connection con = null;
	String nodeStr = "";
	// -------------------------------
	// For each study element i in the month
	//   1. Compare with the following study j
	//      1.1 If Patient name, and Accession No, are equal
	//          1.1.1 Query the Series of both Studies
	//          1.1.2 Retrieve Date and Time of the first Series.
	//          1.1.3 If dates are not equal, then these are Overlaps.
	//          1.1.4 If dates are equal, then check times are > 75 min apart.
	// -------------------------------
	for(int i=0; i<s-1; i++) {
		String thisUID = (String)monthsList.elementAt(i);
		String thisPatName = fields.getFieldValue(thisUID, "Patient Name");
		// Studies with UNKNOWN patient names or an empty accession number are never paired.
		if(thisPatName.indexOf("UNKNOWN")>=0) continue;
		String thisAcc = fields.getFieldValue(thisUID, "Accession Number");
		if("".equals(thisAcc)) continue;
		thisPatName = thisPatName + "," + thisAcc;
		// Each study is compared only with the next one in the list, so a match is found only when
		// the two are adjacent.
		for(int k=i+1; k<i+2; k++) {
			String thatUID = (String)monthsList.elementAt(k);
			String thatPatName = fields.getFieldValue(thatUID, "Patient Name");
			thatPatName=thatPatName+","+fields.getFieldValue(thatUID,"Accession Number");
			if(!thisPatName.equals(thatPatName)) continue;  // Only check for patients being the same
			try{
				// 1.1.1
				SQLSeriesList series_list1 = (SQLSeriesList)monthsList.getExpansionInstance( thisUID );
				series_list1.doQuery( series_list1.getLastQuery() );
				if( series_list1.size()>0 ) {
					// 1.1.2 => at position 0
					String thisDate = series_list1.getFields().getFieldValue((String)series_list1.getElementAt(0), "Series Date");  // SerDat
					String thisTimStr = series_list1.getFields().getFieldValue((String)series_list1.getElementAt(0), "Series Time");  // SerTim
					//
					SQLSeriesList series_list2 = (SQLSeriesList)monthsList.getExpansionInstance( thatUID );
					series_list2.doQuery( series_list2.getLastQuery() );
					if( series_list2.size()>0 ) {
						String thatDate = series_list2.getFields().getFieldValue((String)series_list2.getElementAt(0), "Series Date");  // SerDat
						String thatTimStr = series_list2.getFields().getFieldValue((String)series_list2.getElementAt(0), "Series Time");  // SerTim
						// 1.1.3
						if(!thisDate.equals(thatDate)) {
							nodeStr = "OVERLAP<"+thisDate+" != "+thatDate+" Days>";
						} else {
							// 1.1.4
							double a = new Double(thisTimStr);
							double hrs = a / 10000.0;
							int hr = (int)hrs;
							double mins = (a - hr * 10000)/100.0;
							// Convert to minutes
							a = hr*60.0 + mins;
							//
							double b = new Double(thatTimStr);
							hrs = b / 10000.0;
							hr = (int)hrs;
							mins = (b - hr * 10000)/100.0;
							// Convert to minutes; Take absolute difference
							b = Math.abs((hr*60.0 + mins) - a);

							// if difference in minutes > 75
							if(b > 75.0) { 
								nodeStr = "Overlap<"+b+" Mins>";
							} else {
								continue;
							}
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			} catch(Exception e) {
				// After an error, the pair is still added with the previous nodeStr.
				System.out.println("SQLOverlap failed: "+e);
			}
			if(!contains( thisUID )) {
				if(report) System.out.println(nodeStr+thisUID);
				super.addFixedElement(thisUID);
			}
			if(!contains( thatUID )) {
				if(report) System.out.println("With "+thatUID);
				super.addFixedElement(thatUID);
			}
			// Skips the partner study so that it is not paired again with its own follower.
			i++;
			break;
		}
	}
	// 2. Check all US Series of the month, grouped by Study.
	if( checkSeriesTime ) 
	{
		try {
			con = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
			Statement st4 = con.createStatement();
			// Dates are joined into the SQL as yyyymmdd integers; rows are ordered by study so
			// that each study's series come together.
			if(st4.execute(
				"SELECT StuParent,SerDat,SerTim,SerInsUID FROM SeriesLevel"+
				" WHERE Modality='US' AND SerDat >="+thisMonthStartDate+
				" AND SerDat <="+thisMonthEndDate+
				" ORDER BY StuParent;"
			)) {
				ResultSet rss = st4.getResultSet();
				String lastPatUID = "";
				double lastTime = 0.0;
				int lastDate = 0;
				while(rss.next()) {
					String patUID = rss.getString("StuParent");
					if(!patUID.equals(lastPatUID)) {
						lastPatUID = patUID;
						lastTime = rss.getDouble("SerTim");
						lastDate = rss.getInt("SerDat");
					} else {
						int checkDate = rss.getInt("SerDat");
						double checkTime = rss.getDouble("SerTim");
						if(checkDate != lastDate) {
							nodeStr = "OVERLAP<"+checkDate
								+" != "+lastDate+" Days>";
							addEntryWithUID(nodeStr, patUID);
						} else {
							// 1.1.4
							int minsDiff = (int)Math.abs(toMinutes(checkTime) - toMinutes(lastTime));
							if(minsDiff > 75) {
								nodeStr = "Overlap<"+minsDiff+" mins>";
								addEntryWithUID(nodeStr, patUID);
							}
						}
						// Each series is compared with the one just before it, but lastDate stays
						// at the first series of the study.
						lastTime = checkTime;
					}
				}
				try{rss.close();}catch(Exception ee){}
				try{st4.close();}catch(Exception ee){}
			}
		} catch(Exception e) {
			try{con.close();}catch(Exception ee){}
			NCaseUI.trace("SQLOverlappingStudyQuery", 
				"filterOverlaps["+lastQuery+"] statement failed:"+e, 2);
		}
		try{con.close();}catch(Exception ee){}
	}
}

/** Convert an hhmmss time value into minutes. */
private static double toMinutes(double hhmmss)
{
	int hh = (int)(hhmmss/10000);
	int mm = ((int)(hhmmss/100)) % 100;
	return hh*60.0 + mm + (hhmmss - hh*10000 - mm*100)/60.0;
}

/** Add the Study with the given Study UID into the list of overlaps.
 */

private void addEntryWithUID(String nodeStr, String uid)
{
	int s = monthsList.size();
	ListFields fields = monthsList.getFields();
	int k = -1;
	// Only the first row whose Study UID matches is taken; UNKNOWN patients are skipped.
	while(++k<s) {
		String thatUID = (String)monthsList.elementAt(k);
		if(!uid.equals(fields.getFieldValue(thatUID, "Study UID"))) continue;

		String patName = fields.getFieldValue(thatUID, "Patient Name");
		if(patName.indexOf("UNKNOWN")<0) {
			if(report) System.out.println(nodeStr+thatUID);
			super.addFixedElement(thatUID);
		}
		break;
	}
}

/*******************************************************************
Percentages
*******************************************************************/

public int getPercentThru()
{
	int progress = 0;
	if(totalMonths>0) {
		double pcComp = 100.0/totalMonths;
		// Each finished month counts for 100/totalMonths percent, and the current month's share is
		// scaled by the inner progress; totalMonths=20 gives 5% per month.
		int boxThru = (doingMonth*100)/totalMonths;
		progress = boxThru+(int)(pcComp*super.getPercentThru()/100.0);
	} else {
		progress = super.getPercentThru();
	}
	return progress;
}

public boolean getUpdating()
{
	return calculating;
}

}
