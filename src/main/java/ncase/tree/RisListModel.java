package ncase.tree;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.util.EntityInfo;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.HistogramAnalysis;
import ncase.util.MessageException;
import ncase.util.QueryException;
import ncase.util.SiteInfo;
import ncase.util.StatsListener;
import ncase.util.StatusInfo;

/** Interface to RIS data for a specific query.
* Classes implementing <tt>RisListModel</tt> provide the working model behind the tree.
* They must be able to raise a query, provide tree objects corresponding to the results of the query,
* package the results so that they are compatible with the appropriate data flavour, pass back images
* to a specified image window, provide a root node, a data flavour, etc.
* This interface extends the QueryListModel interface to include RIS functionality.
*/

public interface RisListModel extends QueryListModel {

  /**
   * Register the patient described by the header fields. The returned string comes from the
   * implementation, and failures are reported as a MessageException rather than a null return.
   */
  public String registerPatient( Hdr hdr ) throws MessageException;

  /**
   * Create an order from the header fields and return a string for it. This overload takes a Hdr
   * and throws MessageException; the overload that takes an Hl7Message throws Hl7Exception
   * instead, so callers must catch the exception matching the overload they use.
   */
  public String processOrder( Hdr hdr ) throws MessageException;

  /**
   * Apply changed header fields to an existing order. Unlike processOrder, nothing is returned, so
   * a caller learns of failure only through the MessageException.
   */
  public void updateOrder( Hdr hdr ) throws MessageException;

  /**
   * Handle an HL7 message that adds a patient. The results argument is untyped here, so its
   * expected class depends on the implementation. The returned Hl7Message is separate from the
   * input message in the signature, and a caller should use the returned one.
   */
  public Hl7Message addPatient(Object results,Hl7Message msg) throws Hl7Exception;

  /**
   * HL7 counterpart of updatePatient(Hdr). The two overloads differ in input and exception type,
   * so switching a caller between them changes which exception it must catch.
   */
  public Hl7Message updatePatient(Object results,Hl7Message msg) throws Hl7Exception;

  /**
   * Handle an HL7 message that merges patient records. It follows the same results and message
   * contract as addPatient.
   */
  public Hl7Message mergePatient(Object results,Hl7Message msg) throws Hl7Exception;

  /**
   * HL7 overload of processOrder. It returns a message instead of a string and signals failure
   * with Hl7Exception.
   */
  public Hl7Message processOrder(Object results,Hl7Message msg) throws Hl7Exception;

  /**
   * Handle an HL7 message carrying a report. It follows the same results and message contract as
   * addPatient.
   */
  public Hl7Message addReport(Object results,Hl7Message msg) throws Hl7Exception;

  /**
   * Update a patient from header fields. This is the Hdr counterpart of the HL7 updatePatient
   * above.
   */
  public void updatePatient( Hdr hdr ) throws MessageException;

  /**
   * Return the known procedures as rows of strings. The loadEntries flag chooses whether the
   * entries are loaded for this call, and getTotalKnownProcedures gives their count. Its failure
   * is reported as Hl7Exception even though no HL7 message is involved.
   */
  public String[][] listKnownProcedures( boolean loadEntries ) throws Hl7Exception;

/**
* Get the total count of known radiological procedures.
*/

  public int getTotalKnownProcedures();

/**
* List the convenience entites of the particular type
*/

  public EntityInfo[] listEntities( String prefix ) throws Exception;

/**
* Get the Next RIS Number.
*/

  public int getNextRisNumber();

/**
* Add a new convenience entry of the particular type.
*/

  public boolean addEntity( String code, String prefix, String name, String address, String city, String st, String zip );

/**
* Update a convenience entry of the particular type.
*/

  public boolean updateEntity( String code, String prefix, String name, String address, String city, String st, String zip );

/**
* Delete a convenience entry of the particular type.
*/

  public void deleteEntity( String code ) throws Exception;

/**
* Add an event.
*/

  public void addEvent( String event,String patient,String order,String proc,
                        String ty,String date,String status,String user,
                        String site,String dept,String loc,String room,
                        String modality,String refrer,String rept,String rdr,
                        String priority,String cancel,String info ) throws Exception;

/**
* Update the status of a particular order group.
@param ogroup the order group to change the status of
@param status the status to update to
@param comment a comment for the status change
@param procedures the procedures concerned
*/

  public void changeOrderGroupStatus( String ogroup, String status, String comment, String procedures ) throws Exception;

/**
* Delete the specified status assignment of the order group.
* @param status the status of the order group.
@param ogroup the order group to change the status of.
*/

  public void deleteOrderGroupStatus( String status, String ogroup ) throws Exception;

  /**
   * Cancel an order group. The argument order (status, then ogroup) matches
   * deleteOrderGroupStatus, not changeOrderGroupStatus, which takes the group first. Swapping the
   * two string arguments still compiles, so take care with the order at call sites. The patient
   * header and info text are passed along with the cancellation.
   */
  public void cancelOrderGroup( String status, String ogroup, Hdr patient, String info ) throws Exception;

/**
* Query diary events.
*/

  public Vector queryDiaryEvents( String patient, String date, String destection, String destname );

/**
* Update a diary event.
*/

  public void updateDiaryEvent( String patient, String date, String time, String modality,
                                String info, String category, String user, String dest,
                                String st, String proc, String newinfo, int id ) throws MessageException;

/**
* Add a diary event.
*/

  public void addDiaryEvent( String patient, String date, String time, String modality,
                             String info, String category, String user, String dest,
                             String st, String proc, String room, String dayid, String urgency, String comment, int id ) throws MessageException;

/**
* Delete the diary event.
*/

  public boolean deleteDiaryEvent( String id );

/**
* Return a connection to the database associated with this RisListModel.
*/

  public Connection openConnection() throws SQLException;

  /**
   * Return the string the database uses to escape an apostrophe inside literals. Statements built
   * as text for doEncapsulatedQuery and doEncapsulatedUpdate must use it so that quoted values
   * stay inside their literal.
   */
  public String getApostropheEscapeChar();

/**
* Perform the specified encapsulated query and return the results.
*/

  public Vector doEncapsulatedQuery( String stmt ) throws QueryException;

/**
* Perform the specified encapsulated query and return the results.
*/

  public Vector doEncapsulatedQuery( String stmt, boolean singleResult ) throws QueryException;

/**
* Perform the specified encapsulated update and return the results.
*/

  public int doEncapsulatedUpdate( String stmt ) throws QueryException;

/**
* Perform the specified encapsulated update and return the results.
*/

  public int doEncapsulatedUpdate( String stmt, boolean singleResult ) throws QueryException;

/**
* Close the query channel used for accessing encapsulated methods.
*/

  public void closeEncapsulationChannel();

/**
* Return a vector of site code of all sites connected to this RisListModel.
*/

  public Vector getSites();

  /**
   * Return the status codes known to this model as StatusInfo entries.
   */
  public StatusInfo[] listStatusCodes();

/**
* Return a hashtable of name/values representing GP names indexed by GP codes.
@return the lookup table as a hashtable
*/

  public Hashtable listGPs();

/**
* Get the total count of known GPs.
*/

  public int getNumGPs();

  /**
   * Replace the GP lookup table. It takes the same code-to-name shape that listGPs returns.
   */
  public void setGPLookup( Hashtable h );

/**
* Set a flag to indicate that the current dates to compute stats from is to be based on requests versus procedures.
*/

  public void setUseRequestDate(boolean boo );

/**
* Get the name of the procedure from the procedure code.
*/

  public String getNameOfProcedure(String pcode);

/**
* Get a GPInfo instance to represent the specified identifier.
*/

  public GPInfo getGPInfo(String id );

/**
* Get a SiteInfo instance to represent the specified identifier.
*/

  public SiteInfo getSiteInfo(String id );

/**
* Returns the modality of a procedure.
*/

  public String getModalityOfProcedure(String pcode);

/**
* Return all managed procedure codes.
*/

  public String[] listAllPCTS();

/**
* Remove the specified procedure from the list of managed procedures.
*/

  public boolean deleteProcedure(String pcode);

/**
* Returns <tt>true</tt> if the given procedure code has been defined in the list of supported procedures.
*/

  public boolean isProcedureDefined(String procedure);

/**
* Updated the information for the given procedure code.
*/

  public boolean updateProcedure(String procedure, String code, String name, String desc, int flags);

/**
* Add a procedure in the list of supported procedures.
*/

  public boolean addProcedure(String procedure, String code, String name, String desc, int flags);

/**
* Return a <tt>QueryListModel</tt> which offers access to order data.
*/

  public QueryListModel getOrderQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to schedule data.
*/

  public QueryListModel getWorklistQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to pending study data.
*/

  public QueryListModel getWorklistedStudyQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to letter text data.
*/

  public QueryListModel getLetterQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to report text data.
*/

  public QueryListModel getReportQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to referrer data.
*/

  public QueryListModel getReferrerQuery();

/**
* Return a <tt>QueryListModel</tt> which offers access to events.
*/

  public QueryListModel getEventQuery();

/**
* Return procedure stats for the specified period.
@param from the date from which to compute statistics
@param countPeriod the counting period
@param workers a listener to be notified of the statistics progress
@param histoAnalysis the histogram analysis to use
*/

  public Vector getProcedureStats( Date from, int countPeriod, String ind, String ins, String ste, StatsListener workers, HistogramAnalysis histoAnalysis );

/**
* Return order request stats.
*/

  public Vector getRequestStats( Date startDate, int countPeriod, String ind, String ins, String attr, StatsListener workers );

/**
* Create the main order worklist table.
* @param connection typically the value of the result of the <tt>openConnection()</tt> method.
* @param name the name of the table, can reference tables from other databases as well...
*/

  public void createTable(Object connection, String name, boolean md5sums) throws Exception;

}
