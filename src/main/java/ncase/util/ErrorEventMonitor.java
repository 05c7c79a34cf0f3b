/*
 * Watches a table of error events and turns each new event into a subject and message text for
 * registered listeners. The constructor loads a persisted date/time marker into
 * startDate/startTime, and each run cycle turns that cursor into a query window
 * (dateRange/timeRange). It then queries eeq, formats every returned row through formatResult and
 * hands the result to each listener. The marker only moves forward after a successful query and
 * notification, so a failed query retries the same window. formatResult can also query the patient
 * list pl and read the original message file from disk when the inherited flags ask for it.
 */
package ncase.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import ncase.query.ErrorEventQuery;
import ncase.query.QueryFactory;
import ncase.tree.RisListModel;

/**
 * Runs as a polling loop; startDate/startTime act as a cursor shared by the marker, range and run
 * methods, so they must be changed only in the order run uses.
 */
public class ErrorEventMonitor extends Monitor {
    
    /**
     * Key under which the progress cursor is loaded at construction and written back by
     * setDateTimeMarker through the inherited marker methods.
     */
    private static String MARKER_NAME = "ErrorEventMonitor.marker";
    /**
     * Query window sent to eeq, either a single yyyyMMdd date or "start-end", with time bounds in
     * the same single-or-range form.
     */
    private String dateRange = null;
    private String timeRange = null;
    /**
     * Cursor for the next window; endDate and endTime are only written by the four-argument
     * setDateTimeRange and are not read elsewhere in this class.
     */
    private String startDate = null;
    private String endDate = null;
    private String startTime = null;
    private String endTime = null;
    
    /**
     * Error event query whose rows are the raw result strings that processQuery passes to
     * formatResult.
     */
    private ErrorEventQuery eeq;
    /**
     * Patient list connection, used only by the ERROR_DEM branch of formatResult to fetch the
     * registered demographics.
     */
    private RisListModel pl;
    
    /**
     * Stays null until the first addMonitorListener call, which is why processQuery checks for
     * null before notifying.
     */
    private Vector monitorListeners = null;
    
    /**
     * Returns true only when the query completes; the rows are then left in eeq for processQuery
     * to read.
     */
    private boolean doQuery() {
      try {
          eeq.clear();        
          // These are the DICOM Instance Creation Date (0008,0012) and Time (0008,0013) tags, so
          // the window filters events by when they were recorded.
          eeq.setParameter("[0x0008][0x0012]", dateRange);
          eeq.setParameter("[0x0008][0x0013]", timeRange);
          // A failed query is logged and reported as false, so run keeps the marker and queries
          // the same window again on the next cycle.
          eeq.doQuery(eeq.getLastQuery());
      } catch (QueryException e) {
          e.printStackTrace();
          return false;
      }
      return true;
    }
    
    /**
     * Looks up the registered patient by DICOM Patient ID (0010,0020). Query errors are only
     * logged, and then pl stays empty.
     */
    private void doPatientQuery(String patid) {
        try {
            pl.setParameter("[0x0010][0x0020]", patid);
            pl.doQuery(pl.getLastQuery());
        } catch (QueryException e) {
            e.printStackTrace();
        }
      }
    
      /**
       * Walks the rows held in eeq after doQuery and builds one notification per row. formatResult
       * runs even when no listener is registered, so its patient lookup and file read still
       * happen. Each listener receives its own MonitorEvent built from the same subject (index 0)
       * and message (index 1).
       */
      private void processQuery() {
        for (int i=0; i<eeq.size(); i++) {
            String [] notification = 
                formatResult((String)eeq.elementAt(i));
            if (monitorListeners!=null) {
              for (int n=0; n<monitorListeners.size(); n++) {
                ((MonitorListener) monitorListeners.elementAt(n)).registerNotification( 
                    new MonitorEvent(
                            notification[0], notification[1], this));
              }
            }
        }
      }
      
      /**
       * Builds the notification text for one result row. A fixed header with the institution name,
       * error code, description, event time and message path comes first. Then the branch matching
       * eventType appends its advice, and optionally the original message is attached. An event
       * type matching no branch leaves the subject as only the prefix, and the message ends at the
       * Details rule.
       */
      private String [] formatResult(String result) {
          String subject = "[PJ Notifier] "; 
          String message = "";
          // Field values are looked up by their display labels, so renaming a column label in the
          // query's field definition breaks these lookups.
          Hashtable fields = eeq.getFields().getAllFieldValues(result);
          String eventType = (String)fields.get("Event Type");
          String sdate = (String)fields.get("Event Date");
          String stime = (String)fields.get("Event Time");
          // The DICOM date and time strings are converted to epoch milliseconds and rendered with
          // Date.toString, so the text follows the JVM's default time zone and locale.
          String eventDate = new Date(DateUtil.convertDicomDateToSystemTime(sdate, stime)).toString();
          String description = (String)fields.get("Description");
          String filename = (String)fields.get("Comments");
          String patientID = (String)fields.get("Patient ID");
          String patientName = (String)fields.get("Patient Name");
          String patientDOB = (String)fields.get("Patient DoB");
          
          String header = 
              message + "Pukka-J Notification for " + NCaseUI.getLocalInstitutionName() + "\n";
          String line = 
              header + "_______________________________________________________________\n\n";
          message = line + "Error Code : " + eventType + "\n" + description;
          message += "\nEventDate : " + eventDate;          
          message += "\n" + filename + "\n\n";          
          header = message + "Details\n";
          message = header + "_______________________________________________________________\n";
          // The event types are compared with equals against exact strings, so only the first
          // matching branch runs and case or spacing differences fall through to the generic
          // header-only message.
          if ("ERROR_PID".equals(eventType)) {
              subject +=  NCaseUI.getTranslation("Missing Patient ID in Order Message");
              message += 
                "\n"+NCaseUI.getTranslation("A patient ID is required to process and Order.")+"\n";
              message += 
                NCaseUI.getTranslation("Please check the message, correct it and resend.")+"\n";              
          } else if ("ERROR_PAT".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Patient Not Registered for ID = "+patientID);
              message += 
                  "\n" + NCaseUI.getTranslation("The Patient ID : ") 
                  + patientID + NCaseUI.getTranslation(" is not registered.") + "\n";
              message += 
                  NCaseUI.getTranslation("The service may be configured not to accept messages for unregistered patients.");
              message += 
                  NCaseUI.getTranslation("If so, please send a registratration message for this patient and then resend the message.");
              message += "\n";
          } else if ("ERROR_DEM".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Patient Details Conflict for = "+patientID);
              message += 
                  "\n" 
                  + NCaseUI.getTranslation("The patient demographics in the message for ID : ") 
                  + patientID
                  + NCaseUI.getTranslation(" do not match the registered patient details.") 
                  + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the demographics in the message for this patient against those on the PACS/RIS and then correct and resend the message.");
              message+="\n";
              // includePatientDetails is an inherited flag; when it is off, the ERROR_DEM
              // notification reports the conflict without the database lookup.
              if (includePatientDetails) {
                  message += 
                      "\n"
                      + NCaseUI.getTranslation("Name in message") + "\t:\t" + patientName + "\n";
                  message += 
                      NCaseUI.getTranslation("DoB in message") + "\t:\t" + patientDOB + "\n";
                  // The incoming message's sex is not among the event fields, so a fixed
                  // translated note is printed in its place.
                  message += 
                      NCaseUI.getTranslation("Sex in message") + "\t:\t" + NCaseUI.getTranslation("Not recorded, please check message.") + "\n";
                  Hashtable patfields = null;                
                  // This is the only place formatResult triggers a second query, so formatting an
                  // ERROR_DEM row can block on the patient list connection.
                  doPatientQuery(patientID);
                  ListFields flds = pl.getFields();
                  String pName = NCaseUI.getTranslation("Unknown, please check manually.");
                  String pDOB = NCaseUI.getTranslation("Unknown, please check manually.");
                  String pSex = NCaseUI.getTranslation("Unknown, please check manually.");                   
                  // Only the first patient row is used; with no rows, or after a logged query
                  // error, the three values keep the translated "Unknown" text.
                  if (pl.size()>0) {
                      patfields = flds.getAllFieldValues((String)pl.elementAt(0));
                      pName = (String)patfields.get("Patient Name");
                      pDOB = (String)patfields.get("DOB");
                      pSex = (String)patfields.get("Sex");
                  }
                  message+="\n";
                  message += 
                      NCaseUI.getTranslation("Name in database") + "\t:\t" + pName + "\n";
                  message += 
                      NCaseUI.getTranslation("DoB in database") + "\t:\t" + pDOB + "\n";
                  message += 
                      NCaseUI.getTranslation("Sex in database") + "\t:\t" + pSex + "\n";
              }                        
          } else if ("ERROR_NOCHK".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Patient Details Check Failed for ID = "+patientID);
              message += 
                  "\n" 
                  + NCaseUI.getTranslation("The patient demographics in the message for ID : ") 
                  + patientID
                  + NCaseUI.getTranslation(" were unable to be checked against the database.");
              message += "\n";
              message += 
                  NCaseUI.getTranslation("This may be a database issue.  Please check the database status and resend the message.");
              message += "\n";
          } else if ("ERROR_NO_ORC".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("No ORC segment in message.");
              message += 
                  "\n" + NCaseUI.getTranslation("An ORC segment is required for a message to be a valid order.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message, correct it and resend.") + "\n";
          } else if ("ERROR_NEWS".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Unable to add New Service ID");
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to add a new Modality to the list of service identities.") + "\n";
              message +=
                  NCaseUI.getTranslation("Please check the status of the database (Check : EntityTable) and the logs (searching for \"addEntity failed\").") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the contents of the message (Check : modality).") + "\n";
          } else if ("ERROR_MODS".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Unable to modify Service ID");
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to modify a Modality in the list of service identities.") + "\n";
              message +=
                  NCaseUI.getTranslation("Please check the status of the database (Check : EntityTable) and the logs (searching for \"updateEntity failed\").") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the contents of the message (Check : modality).") + "\n";  
          } else if ("ERROR_REPS".equals(eventType)) {
              subject += 
                  NCaseUI.getTranslation("Unable to replace Service ID");
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to replace a Modality in the list of service identities.") + "\n";
              message +=
                  NCaseUI.getTranslation("Please check the status of the database (Check : EntityTable) and the logs (searching for \"updateEntity failed\").") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the contents of the message (Check : modality).") + "\n";  
          } else if ("ERROR_NEW".equals(eventType)) {
              // Each order-related branch reads the accession number itself, because the field is
              // only needed by these event types.
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error adding new Order, Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to add a new order for Accession Number : ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"addOrder:\") for more information on the error.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the contents of the message checking for any unusual characters.  Remove any suspicious characters and try resending the message.") + "\n";
          } else if ("ERROR_NEWR".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error updating Order, Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to update an order for Accession Number : ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"updateOrder:\") for more information on the error.") + "\n";
              message += 
                  NCaseUI.getTranslation("Issues may include malformed dates or times for the referal or study.  If the id is required to be an NHS number, the number used may be invalid.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message, correct accordingly and resend") + "\n";
          } else if ("ERROR_MOR".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Cancel Order Failed - Order not found for Acc Num : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("No order was found matching for the cancel request for Accession Number : ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Patient ID = ") + patientID + "\n";
          } else if ("ERROR_CORG".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Cancel Order Failed - Order not found for Acc Num : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to cancel the order group for Accession Number ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable).");
          } else if ("ERROR_ONHOLD".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error updating Order status to on hold, Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to update an order to on hold status for Accession Number : ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"updateOrder:\") for more information on the error.") + "\n";
              message += 
                  NCaseUI.getTranslation("Issues may include malformed dates or times for the referal or study.  If the id is required to be an NHS number, the number used may be invalid.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message, correct accordingly and resend") + "\n";
          } else if ("ERROR_RESNP".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error rescheduling order group [Accession Number : ") + accession + "]";
              message += 
                  "\n" + NCaseUI.getTranslation("There was an error rescheduling the order group for Accession Number : ") 
                  + accession + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message to confirm that it contains a valid placer number.") + "\n";
          } else if ("ERROR_RESCOR".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error rescheduling order group [Accession Number : ") + accession + "]";
              String om = "\n" +
                    NCaseUI.getTranslation("There was an error rescheduling the order group for Accession Number : ") 
                    + accession + "\n";
              // The description is matched by substring in this order and the first hit wins, so
              // reordering these checks changes which advice is shown when several phrases appear.
              if (description.indexOf("No valid generic ( Check not Cancelled! )")>-1) {
                  message +=                       
                      om + "\n" 
                      + NCaseUI.getTranslation("There was no generic found.  Please check that the order wasn't cancelled.") + "\n";
              } else if (description.indexOf("Order already started")>-1) {
                  message +=                       
                      om + "\n" 
                      + NCaseUI.getTranslation("The order was already started when the reschedule message arrived.") + "\n";
              } else if (description.indexOf("Patient has Arrived & its NOT Today!")>-1) {
                  message +=                       
                      om + "\n"
                      + NCaseUI.getTranslation("The patient had already arrived and the scheduled study date was not today.\nPlease check the appointment details and re-schedule.") + "\n";
              } else if (description.indexOf("Order already completed")>-1) {
                  message +=                
                      om + "\n"
                      + NCaseUI.getTranslation("This order has already been completed and can't be re-scheduled, please book a new appointment.") + "\n";
              } else if (description.indexOf("found bad scheduled date")>-1) {
                  message +=                      
                      om + "\n"
                      + NCaseUI.getTranslation("The scheduled date was not of an accepted format.\nPlease check the message and correct the date.") + "\n";
              } else if (description.indexOf("No SQL Connection")>-1) {
                  message +=                       
                      om + "\n"
                      + NCaseUI.getTranslation("No database connection was available to process the order.\nPlease contact your administrator for assistance.") + "\n";
              } else {
                  // This fallback text is not passed through getTranslation, unlike the other
                  // messages.
                  message += om + "\nUnknown Error!\n";              
              }
          } else if ("ERROR_NEW_RESCOR".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Replacement Order Error for Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("A replacement order was received for Accession Number : ") 
                  + accession + NCaseUI.getTranslation(" but there was no record of the original order.") + "\n";
              message +=                
                  NCaseUI.getTranslation("An attempt to add the order was performed but this failed.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"addOrder:\") for more information on the error.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the contents of the message checking for any unusual characters.  Remove any suspicious characters and try resending the message.") + "\n";
          } else if ("ERROR_REPLACE".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Error updating Order, Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to update an order for Accession Number : ") 
                  + accession + "\n";
              message +=                 
                  NCaseUI.getTranslation("The order was known but the details didn't match the existing details.  An attempt to update the order with the new details was made anyway (as the order should have been cancelled.") + "\n";
              message +=                 
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"updateOrder:\") for more information on the error.") + "\n";
              message += 
                  NCaseUI.getTranslation("Issues may include malformed dates or times for the referal or study.  If the id is required to be an NHS number, the number used may be invalid.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message, correct accordingly and resend") + "\n";
          } else if ("ERROR_DELETE".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Discontinue Order Error for Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to discontinue an order for Accession Number : ") 
                  + accession + "\n";              
              message +=          
                  NCaseUI.getTranslation("Please check the status of the database (Check : OrderTable) and the logs (searching for \"updateOrder:\") for more information on the error.") + "\n";
              message +=          
                  NCaseUI.getTranslation("Issues may include malformed dates or times for the referal or study.  If the id is required to be an NHS number, the number used may be invalid.") + "\n";
              message += 
                  NCaseUI.getTranslation("Please check the message, correct accordingly and resend.") + "\n";
          } else if ("ERROR_UNORCON".equals(eventType)) {
              String accession = (String)fields.get("Accession Number");
              subject += 
                  NCaseUI.getTranslation("Unknown Order Control for Accession Number : ") + accession;
              message += 
                  "\n" + NCaseUI.getTranslation("An error occurred when trying to update an order for Accession Number : ") 
                  + accession + "\n";                            
              message +=         
                  NCaseUI.getTranslation("An unknown order control value was used in the message.") + "\n";              
              message += 
                  NCaseUI.getTranslation("Please check the message, correct accordingly and resend.") + "\n";
          }
          // includeMessage is an inherited flag; the path comes from the Comments field read
          // above.
          if (includeMessage) {
              // the Comments field holds the path of the original message file
              String mess = message + "\n ---START OF MESSAGE---------------------------------";              
              try {
                  // Each line of the file is appended wrapped in newlines, so the attached copy is
                  // double-spaced compared with the file.
                  BufferedReader br = new BufferedReader(new FileReader(filename));
                  String text = br.readLine();                      
                  int counter=0;
                  while (text!=null) {
                      mess += "\n" + text + "\n";
                      text = br.readLine();
                      counter++;
                  }
                  br.close();
              } catch (IOException e) {
                  // A read failure does not stop the notification; the exception text is attached
                  // in place of, or after, the lines already read.
                  mess += "\n" + e.toString();
              }
              message = mess + "\n ---END OF MESSAGE-----------------------------------";
          }
          // processQuery relies on subject being at index 0 and message at index 1.
          String [] results = new String[2];
          results[0] = subject;
          results[1] = message;
          return results;
      }
    
    /**
     * Moves the cursor past the window just queried and persists it. The new start date is the end
     * of dateRange (or the only date), and the new start time is the end of timeRange. A window
     * that ran to 235959 instead rolls over to the following day at time 0. The dateRange argument
     * shadows the field, though run passes the field's own value.
     */
    private void setDateTimeMarker(String markerName, String dateRange, String timeRange) {
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes milliseconds and every other field, so the Calendar holds only the
        // date set below.
        cal.clear();
        // For a range "D1-D2" the text after the dash, D2, becomes the new start date; a single
        // date is used as is.
        if (dateRange.indexOf("-")>-1) {
            startDate = dateRange.substring(dateRange.indexOf("-")+1);
        } else {
            startDate = dateRange;
        }                
        // The date is assumed to be yyyyMMdd: characters 0-4 are the year, 4-6 the month and the
        // rest the day; a shorter or non-numeric date throws out of run.
        int year = Integer.parseInt(startDate.substring(0, 4));
        int month = Integer.parseInt(startDate.substring(4,6));
        int day = Integer.parseInt(startDate.substring(6));
        // A window ending at 235959 covered its last day fully, so the cursor moves to the next
        // day at 0. For example, dateRange "D1-D2" with timeRange "0-235959" becomes D2 plus one
        // day, time "0".
        if (timeRange.indexOf("-235959")>-1) {            
            // Calendar months are zero-based, hence month-1; adding one DAY_OF_YEAR then rolls
            // correctly across month and year ends.
            cal.set(year, month-1, day, 0,0,0);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            startDate = NCaseUI.getNormalizedDate(cal.getTime());
            startTime = "0";
        } else if (timeRange.indexOf("-")>-1) {
            startTime = timeRange.substring(timeRange.indexOf("-")+1);
        } else {
            startTime = "0";
        }
        // The stored form is date, a single space, then time, which is exactly the layout
        // loadMarker splits at characters 0-8 and 9 onward.
        updateMarker(markerName, startDate+" "+startTime);
    }
    
    /**
     * Chooses the next query window from the cursor, catching up in stages. If the cursor date is
     * today, it covers today from the cursor time to now. If the cursor sits at the start of an
     * earlier day, it covers whole days through yesterday. Otherwise it first finishes the rest of
     * the cursor's day. After each successful window, setDateTimeMarker moves the cursor so the
     * next cycle takes the next stage.
     */
    private void setDateTimeRange() {
        Date now = getNow();
        String today = getNowDate(now);
        String time = getNowTime(now);
        // Both dates are today, so the four-argument method builds "today-today" with the time
        // span from the cursor to now.
        if (today.equals(startDate)) {
            setDateTimeRange(startDate, startDate, startTime, time);
        } else {
            // go to the end of yesterday
            if ("0".equals(startTime)) {
                // Yesterday is taken from a fresh Calendar rather than from getNow, so the
                // whole-day range always ends before the current date.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, -1);
                String yesterday = NCaseUI.getNormalizedDate(cal.getTime());
                // With cursor date D and time "0", the window is "D-yesterday" over "0-235959",
                // which setDateTimeMarker then rolls forward to today at 0.
                dateRange = startDate+"-"+yesterday;
                timeRange = "0-235959";
                startDate = today;
                startTime = "0";                
            } else {
                // A part-day cursor, such as D at 1415, is finished first with window D over
                // "1415-235959" before any whole days are queried.
                dateRange = startDate;
                timeRange = startTime+"-235959";
                startTime = "0";
            }
        }          
    }
    
    private void setDateTimeRange(String dateRange, String timeRange) {
        this.dateRange = dateRange;
        this.timeRange = timeRange;
    }
    
    /**
     * Validates each bound before building the range fields, falling back to defaults. An empty or
     * missing time defaults to 0 or 235959, and an empty or missing date defaults to today. A
     * value that is not an integer is logged and replaced by the same default. The check is
     * numeric only, so lengths and calendar validity are not verified.
     */
    private void setDateTimeRange(String sDate, String eDate, String sTime, String eTime) {
        Date now = getNow();
        String today = getNowDate(now);
        String defaultStartTime = "0";
        String defaultEndTime = "235959";
        // For example, sTime "abc" fails parseInt, is traced and becomes "0", so the time range
        // starts at 0.
        if (null==sTime || "".equals(sTime)) {
            startTime = defaultStartTime;
        } else {
            try {
                Integer.parseInt(sTime);
                startTime = sTime;
            } catch (NumberFormatException e) {
                NCaseUI.trace(getName(), "Invalid start time.  Defaulting to "+defaultStartTime, 0);
                startTime = defaultStartTime;
            }
        }
        if (null==eTime || "".equals(eTime)) {
            endTime = defaultEndTime;
        } else {
            try {
                Integer.parseInt(eTime);
                endTime = eTime;
            } catch (NumberFormatException e) {
                NCaseUI.trace(getName(), "Invalid end time.  Defaulting to "+defaultEndTime, 0);
                endTime = defaultEndTime;
            }
        }
        
        if (null==sDate || "".equals(sDate)) {
            startDate = today;
        } else {
            try {
                Integer.parseInt(sDate);
                startDate = sDate;
            } catch (NumberFormatException e) {
                NCaseUI.trace(getName(), "Invalid start date.  Defaulting to "+today, 0);
                startDate = today;
            }
        }
        // With no usable end date, dateRange is the single start date rather than a range, while
        // the time span is always written as "start-end".
        if (null==eDate || "".equals(eDate)) {
            endDate = today;
            setDateTimeRange(startDate, startTime+"-"+endTime);
        } else {
            try {
                Integer.parseInt(eDate);
                endDate = eDate;
                setDateTimeRange(startDate+"-"+endDate, startTime+"-"+endTime);
            } catch (NumberFormatException e) {
                NCaseUI.trace(getName(), "Invalid end date.  Defaulting to "+today, 0);
                endDate =today;
                setDateTimeRange(startDate, startTime+"-"+endTime);
            }
        }        
    }
    
    /**
     * Restores the cursor from the inherited marker string loaded by the superclass. A marker of
     * "*", one shorter than 10 characters, or one whose parts are not numeric starts the cursor at
     * the current date and time. In those cases earlier events are not replayed.
     */
    protected void loadMarker(String markerName) {
        super.loadMarker(markerName);
        Date now = getNow();
        String today = getNowDate(now);
        String time = getNowTime(now);
        // Ten characters is the shortest marker setDateTimeMarker writes: eight date digits, a
        // space and time "0".
        if ("*".equals(marker) || marker.length()<10) {
            this.startDate = today;
            startTime = time;
        } else {
            // Character 8 is the separator, so the date is characters 0-7 and the time is
            // everything after the space.
            startDate = marker.substring(0,8);
            startTime = marker.substring(9);
            try {
                Integer.parseInt(startDate);
                Integer.parseInt(startTime);
            } catch (NumberFormatException e) {
                startDate = today;
                startTime = time;
            }
        }        
    }
    
    /**
     * Loads the cursor before creating the queries, so run can compute its first window
     * immediately. The event query uses the schema returned by getDB and a "user:password" login
     * read from settings, with built-in defaults. The patient list connection comes from
     * QueryFactory.
     */
    public ErrorEventMonitor() {
        if (debug) {
            NCaseUI.trace("ErrorEventMonitor", "Initialising ErrorEventMonitor", 3);            
        }
        loadMarker(MARKER_NAME);  
        String ischema = getDB();
        eeq = new ErrorEventQuery(ischema);
        // Both credentials are concatenated with a colon, so a user name containing a colon would
        // split differently on the receiving side.
        eeq.setLogin(NCaseUI.getString("dicomservice.storageuser", "admin")+ ":" + 
                NCaseUI.getString("dicomservice.storagepw", "<password>"));
        pl = QueryFactory.getRisConnection();
    }
    
    /**
     * Polls until finishThread is set, with isRunning marking whether the loop is active. Each
     * cycle saves the cursor, computes a window, queries, and then either restores the cursor or
     * notifies listeners and advances the marker. It then sleeps for refreshRate.
     */
    public void run() {
        isRunning = true;
        while (!finishThread) {
            try {
                // setDateTimeRange can overwrite startDate and startTime, so the previous cursor
                // is saved before it runs.
                String sDate = startDate;
                String sTime = startTime;
                setDateTimeRange(); 
                // Restoring the saved cursor makes the next cycle rebuild the same window instead
                // of skipping ahead.
                if (!doQuery()) {
                    startDate = sDate;
                    startTime = sTime;
                } else {
                    processQuery();
                    // The marker advances only after every row has been passed to listeners, so a
                    // crash mid-notification repeats the window rather than losing events.
                    setDateTimeMarker(MARKER_NAME, dateRange, timeRange);
                }
                // An interrupt during sleep is only printed; the loop continues and ends only
                // through finishThread.
                sleep(refreshRate);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isRunning = false;
    }
    
    /**
     * Creates the listener list on first use. A null listener is ignored, and a listener already
     * present (by equals) is not added twice, so each listener receives one event per row.
     */
    public void addMonitorListener(MonitorListener ml) {
        if (monitorListeners==null) {
            monitorListeners = new Vector();
        }
        if (ml!=null) {
            if (!monitorListeners.contains(ml)) {
              monitorListeners.add(ml);
            }
        }
    }
}
