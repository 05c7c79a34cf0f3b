package ncase.query;
import com.lt.Letter;
import com.ralvovio.LTM;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

import ncase.dicom.DicomCacheService;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.EmptyStringTokenizer;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.QueryException;
import ncase.util.StringUtil;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.LetterFile;

public class PJRisClient extends SQLListModel implements RisListModel , EventRecorder {
	private Connection encapsulationConnection = null;
	
	/**
	 * Any result that is not one row of one column is still reported as 1, so callers cannot tell
	 * a failed update from one that changed a single row.
	 */
	public int doEncapsulatedUpdate(String query, boolean mustReturnData) throws QueryException {
		Vector result;
		
		result = doEncapsulatedQuery( query, mustReturnData );
		if (result.size() == 1 ) {
			//expect 1 column only.
			try {
				String[] row = (String[]) result.elementAt(0);
				if (row.length != 1) {
					NCaseUI.trace("PJRisClient", "doEncapsulatedUpdate returned unexpected column count="+row.length+" from <"+query+">", 3);
					// return just 1 to say it worked
				}
				else {
					String msg = row[0];
					// just get count from start of row
					return Integer.parseInt( msg.substring( 0, msg.indexOf(" ")) );
				}
			}
			catch (Exception e) {
				// just 1 will do it
				e.printStackTrace();
			}
		}
		else {
			NCaseUI.trace("PJRisClient", "doEncapsulatedUpdate returned unexpected result size="+result.size()+" from <"+query+">", 3);
		}
		// return just 1 to say done, whatever
		return 1;
	}
	
	
	
	public void closeEncapsulationChannel() {
		try {
			encapsulationConnection.close();
		}
		catch (Exception e) {
			
		}
		// The field is cleared even when close fails or the connection was already null.
		encapsulationConnection = null;
	}
	
	public boolean deleteProcedure(String id) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			sql = "DELETE from ExamTable WHERE ProcCode='"+StringUtil.getEscString(id)+"'";
			int nr = stmt.executeUpdate(sql);
			// True only when at least one row was affected. Any exception is traced and gives
			// false.
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "deleteProcedure failed:"+e, 2);
		}
		// The close is in its own try because sqlConnection stays null when openConnection fails.
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}
	public boolean updateProcedure(String key, 	
							String description, String bodypart, 
							String modality, int duration) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			sql = "UPDATE ExamTable SET Modality='"+StringUtil.getEscString(modality)+
						"',Description='"+StringUtil.getEscString(description)+"',ExpectedDuration="+duration+
						",BodyPart='"+StringUtil.getEscString(bodypart)+"' WHERE ProcCode='"+StringUtil.getEscString(key)+"'";
			int nr = stmt.executeUpdate(sql);
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "updateProcedure failed:"+e, 2);
		}
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}

	protected static ProcedureCode[] codeCache = null;
	protected static LTM ltmCreator = null; 
	
	public boolean isProcedureDefined(String key) {
		
		// The procedure list is read once and shared by all instances. A failed listing is cached
		// as empty, so it is not retried and every key reports undefined until codeCache is reset.
		if (codeCache == null) {
			
			codeCache = listProcedures();
			if (codeCache == null) {
				codeCache = new ProcedureCode[0]; //empty
				return false;
			}
		}

		for (int i=0; i < codeCache.length; i++) {
			if (codeCache[i].code.equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean addProcedure(String key, 	
							String description, String bodypart, 
							String modality, int duration) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			// The columns are written in this order: key, description, modality, bodypart, two
			// empty strings, then duration.
			sql = "INSERT INTO ExamTable VALUES( '"+StringUtil.getEscString(key)+
						"','"+StringUtil.getEscString(description)+"','"+StringUtil.getEscString(modality)+"','"+StringUtil.getEscString(bodypart)+
						"','','',"+duration+")";
			int nr = stmt.executeUpdate(sql);
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "addProcedure failed:"+e, 2);
		}
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}

	private static class EventOutputQ extends Thread 
												implements EventRecorder {
		private final PJRisClient owner;
		private Connection sqlConnection;
		private boolean accepting;
		private boolean isFlushing;
		
		private Vector queue;
		private int recorded;
		
		public EventOutputQ(PJRisClient owner, Connection connection) {
			super();
			this.owner = owner;
			recorded = 0;
			
			sqlConnection = connection;
			queue = new Vector();
			accepting = true;
		}
		
		public void run() {
			
			try {
				// The loop polls about once a second while the queue is empty and every half
				// second while events are arriving. It stops when the connection reports closed or
				// when shutdown clears accepting.
				while (accepting) {
					
					if (sqlConnection.isClosed()) {
						accepting = false;
						NCaseUI.trace("PJRisClient", "event q exit["+recorded+"]: Connection closed by server", 3);
						return;
					}
					
					int nr = flush();
					if (nr < 1) {
						try { sleep(1000L); } catch (Exception e) {}
					}
					else
						try { sleep(500L); } catch (Exception e) {}
				}
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "event q exit["+recorded+"]:"+e, 2);
			}
		}
		public int flush() throws Exception {
			
			// Only one thread may drain the queue at a time. A second caller, such as shutdown
			// running while the background loop is flushing, returns 0 at once instead of writing
			// the same head event twice.
			synchronized (queue) {
				if (isFlushing) {
					return 0;
				}
				isFlushing = true;
			}
			int nr = 0;
			while (queue.size() > 0) {
				// The head event is removed only after it has been written, so an exception leaves
				// every later event still queued in order.
				String[] field = (String[]) queue.elementAt(0);
				try {
					addEventImmediately(field[0] //date
							,field[1] //time
							,field[2] 
							,field[3] 
							,field[4] 
							,field[5] 
							,field[6] 
							,field[7] 
							,field[8] 
							,field[9] 
							,field[10] 
							,field[11] 
							,field[12] 
							,field[13] 
							,field[14] 
							,field[15] 
							,field[16] 
							,field[17] 
							,field[18]); //extra
				}
				catch (Exception e) {
					String msg = "EVENT[";
					for (int i=0; i < field.length; i++) {
						if (i > 0)
							msg += ",";
						msg += field[i];
					}
					NCaseUI.trace("PJRisClient", "addEventImmediately failed for "+msg+"]:"+e, 2);
					isFlushing = false;
					
					// on a link failure the event stays queued for a later retry
					if (e.toString().indexOf("link failure") < 0) {
						queue.removeElementAt(0);
					}
					throw e;
				}
				nr++;
				recorded++;
				queue.removeElementAt(0);
			}
			isFlushing = false;
			return nr;
		}
		public void addEvent(	String date
							,String time
							,String level 
							,String type 
							,String agent 
							,String serSource 
							,String object 
							,String status 
							,String target 
							,String count 
							,String text 
							,String recipient 
							,String userID 
							,String optional 
							,String agentType 
							,String priority 
							,String eventOwner 
							,String eventGroup 
							,String extra) throws Exception {
			
			if (!accepting)
				throw new IllegalStateException("OutputEventQ closed");
			String[] field = new String[19];
			field[0] = date;
			field[1] = time;
			field[2] = level;
			field[3] = type;
			field[4] = agent;
			field[5] = serSource;
			field[6] = object;
			field[7] = status;
			field[8] = target;
			field[9] = count;
			field[10] = text;
			field[11] = recipient;
			field[12] = userID;
			field[13] = optional;
			field[14] = agentType;
			field[15] = priority;
			field[16] = eventOwner;
			field[17] = eventGroup;
			field[18] = extra;
			queue.addElement(field);
		}
		public void addEventImmediately(	String date
							,String time
							,String level 
							,String type 
							,String agent 
							,String serSource 
							,String object 
							,String status 
							,String target 
							,String count 
							,String text 
							,String recipient 
							,String userID 
							,String optional 
							,String agentType 
							,String priority 
							,String eventOwner 
							,String eventGroup 
							,String extra) throws Exception {
			
			
			String sql;
			String outTime;
			
			// owner and group are cut to 16 characters
			if (eventOwner.length() > 16) {
				NCaseUI.trace("PJRisClient", "addEvent for "+eventOwner+" (owner) will be truncated", 3);
				eventOwner = eventOwner.substring(0,16);
			}
			if (eventGroup.length() > 16) {
				NCaseUI.trace("PJRisClient", "addEvent for "+eventGroup+" (group) will be truncated", 3);
				eventGroup = eventGroup.substring(0,16);
			}
			Date now = new Date( System.currentTimeMillis() );
			String todayNorm = NCaseUI.getNormalizedDate( now );
			String nowNorm = NCaseUI.getNormalizedTime( now );
			
			// The record time is also written with a ".0" ending, matching the outTime format.
			String nowInt = "" + (new Double(nowNorm)).doubleValue();
			Statement stmt = null;
				
			stmt = sqlConnection.createStatement();
			
			// A count that is not an integer is written as 0. A date that is not an integer
			// becomes today's normalized date.
			try {	Integer.parseInt(count);	}
			catch (Exception e) { count = "0";	}
			
			try {	Integer.parseInt(date); }
			catch( Exception eNoDate) { date = todayNorm; }
			
			// The time is rewritten through Double, so "93015" is written as "93015.0". A time
			// that does not parse becomes the current time.
			try {	outTime = "" + (new Double(time)).doubleValue(); }
			catch( Exception eNoTime) { outTime = nowInt; }
			
			String uid = DicomDict.uniqueInstanceID( target+"+"+recipient );
			
			sql = "INSERT into EventTable Values("
					+date+","
					+outTime+","
					+"'"+uid+"',"
					+"'"+owner.getEscString(level)+"',"
					+"'"+owner.getEscString(type)+"',"
					+"'"+owner.getEscString(agent)+"',"
					+"'"+owner.getEscString(serSource)+"',"
					+"'"+owner.getEscString(object)+"',"	
					+"'"+owner.getEscString(status)+"',"	
					+"'"+owner.getEscString(target)+"',"
					+count+","
					+"'"+owner.getEscString(text)+"',"	
					+"'"+owner.getEscString(recipient)+"',"
					+"'"+owner.getEscString(userID)+"',"
					+"'"+owner.getEscString(optional)+"'," 
					+"'"+owner.getEscString(agentType)+"'," 
					+"'"+owner.getEscString(priority)+"'," 
					+todayNorm+","
					+nowInt+","
					+"'"+owner.getEscString(eventOwner)+"',"
					+"'"+owner.getEscString(eventGroup)+"',"
					+"'"+StringUtil.escapeBackslashes(owner.getEscString(extra))+"'"
					+")";
			try {
				stmt.executeUpdate(sql);
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "addEvent<"+sql+">:"+e, 2);
				throw e;
			}
		}
		
		/**
		 * Returns the live queue rather than a copy, so it can be handed to importQ of a new
		 * queue.
		 */
		public Vector getUnsentQ() {
			return queue;
		}
		public void importQ(Vector oldQ) {
			if (oldQ == null)
				return;
			for (int i=0; i < oldQ.size(); i++) {
				queue.addElement( oldQ.elementAt(i) );
			}
		}
		public void shutdown() {
			shutdown(true); //flush first
		}
		public void shutdown(boolean flush) {
			// Accepting is cleared before the final flush, so addEvent rejects new events while
			// the last ones are written and the connection is closed.
			accepting = false;
			if (flush) {
				try {
					flush();
				}
				catch (Exception e) {	}
			}
			try {
				sqlConnection.close();
			}
			catch (Exception e) {}
			sqlConnection = null;
		}
	}
	private static class BackgroundLetterCreator extends Thread {
		
		private final PJRisClient owner;
		private LetterCreator toDo;
		private String callingAE;
		private String calledAE;
		private boolean doSave;
		/**
		 * Stays true until the run ends by any path, so callers poll it to learn when the letter
		 * is finished.
		 */
		private boolean isPrinting; //also used to note completion.
		private boolean isGraphicsThread;
		
		public BackgroundLetterCreator(	PJRisClient owner,
										LetterCreator toDo, 
										String callingAE,
										String calledAE,
										boolean save) {
			this.owner = owner;
			this.toDo = toDo;
			this.callingAE = callingAE;
			this.calledAE = calledAE;
			doSave = save;
			isPrinting = true;
			isGraphicsThread = false;
		}
		
		public boolean isPrinting() {
			
			return isPrinting;
		}
		
		public void run() {
			
			// the letter pages are created on the Swing event thread,
			// so this runs itself again from there
			if (!isGraphicsThread) {
				isGraphicsThread = true;
				try {
					SwingUtilities.invokeAndWait(this);
				}
				catch (Exception e) {e.printStackTrace(); isPrinting = false; }
				return;
			}

			Hdr demographics = toDo.getDemographics();
			
			try {
				if (ltmCreator == null) {
					ltmCreator = LTM.newInstance();
				}
				// A template named for the modality is tried first; otherwise letter.appointment
				// is used, and then generic.appointment.
				String template = NCaseUI.getString( 
						"letter.appointment["+demographics.getString( "[0x0008][0x0060]","*")+"]",
						NCaseUI.getString( "letter.appointment", "generic.appointment"));
				
				BufferedImage[] pages;
				
				Object rereadTemplate = null;
				FileInputStream reader = null;
				byte[] templateData;
				try {
					File templateFile = new File(	NCaseUI.getServer()
										+NCaseUI.getFileSeparator()
										+"templates"
										+NCaseUI.getFileSeparator()
										+template
										+".ltx");
					
					reader = new FileInputStream( templateFile );
					templateData = new byte[reader.available()];
					reader.read(templateData);
					reader.close();
					rereadTemplate = new String( templateData);
					
					Letter letter = Letter.newInstance();
					if (letter.importLetter((String) rereadTemplate)) {
						pages = letter.createPages( demographics, toDo.getLetterID(), toDo.getRefNumber() );
						
						// Without saving, the pages are built but nothing is stored or marked.
						if (!doSave) {
							isPrinting = false;
							return;
						}
					
						LetterFile letterFile = new LetterFile(pages);
						letterFile.copy(demographics);
						letterFile.put("[0x0008][0x103e]","Appointment Letter"); 
						letterFile.put("[0x0008][0x0021]", DateUtil.today()); 
						letterFile.put("[0x0008][0x0031]", DateUtil.currentTime()); 
						String myUID = DicomDict.uniqueInstanceID( letterFile );
						letterFile.put("[0x0020][0x000e]",myUID); 
						
						letterFile.put("[0x0032][0x1060]",demographics.getString("[0x0010][0x1040]","") );
						letterFile.put("[0x0018][0x0015]", "LETTER"); 
						letterFile.put("[0x0008][0x0060]", "OT"); 
						letterFile.put("[0x0018][0x5101]",demographics.getString("[0x0020][0x0010]",""));
						letterFile.put("[0x0009][0x5060]", demographics.getString("[0x0010][0x1040]",""));
								
						DicomCacheService letterSaver = new DicomCacheService();
						
						if (NCaseUI.getBoolean( "ris.letters.gzip", true ) ) {
							
							letterFile.put("[0x0008][0x0016]","1.2.826.0.1.3680043.2.526.0.1.1.1");
						}
						int sentStatus = letterSaver.dicomStore( 
												letterFile.toDicomMessage(), callingAE,
												"RIS.LETTERS", false);
						// A non-zero store status means the letter was not saved, so the series
						// update below is skipped.
						if (sentStatus != 0) {
							isPrinting = false;
							NCaseUI.trace("PJRisClient", "save letter returned 0x"+Integer.toHexString(sentStatus)+" Comment:"+letterSaver.getErrorComment(), 2);
							isPrinting = false;
							return;
						}
						
						// mark the stored letter series as scheduled
						Connection sqlConnection = null;
						try {
							sqlConnection = owner.openConnection();
							Statement stmt = sqlConnection.createStatement();
							
							int result;
							// Marks the stored series with Priv 's', matched by the series UID
							// generated just above.
							String sql = "UPDATE SeriesLevel SET Priv='s' WHERE SerInsUID='"+myUID+"'";
							
							result = stmt.executeUpdate(sql);
							if (result != 1) {
								NCaseUI.trace("PJRisClient", "Set scheduled Letter status, unexpected result:"+result+" for "+myUID, 2);
							}
							stmt.close();
						} catch (Exception e) {
							NCaseUI.trace("PJRisClient", "Set scheduled Letter status:"+e, 2); 
						}
						try {
							sqlConnection.close();
						}
						catch (Exception e) {}
					}
					else {
						NCaseUI.trace("PJRisClient", "loadTemplate "+template+" : Import Failed", 2);
					}
				}
				catch (Exception fnfe) {
					NCaseUI.trace("PJRisClient", "loadTemplate "+template+" :Failed:"+fnfe, 2);
					isPrinting = false;
					return;
				}
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "loadTemplate Failed:"+e, 2);
			}
			isPrinting = false;
		}
	}
	
	private String convertHL7NameToDicom(String pjName, String unused) {
		
		String result = "";
		// Empty components are kept as tokens, so positions stay fixed; for example
		// "Smith&x^John^Q^Jr^Dr" becomes "Smith^John^Q^Dr^Jr".
		EmptyStringTokenizer emt = new EmptyStringTokenizer( pjName, "^" );
		
		if (emt.hasMoreTokens() ) {
			String lname = emt.nextToken();
			// Only text after a non-leading "&" is cut off; a name starting with "&" is kept
			// whole.
			if (lname.indexOf("&") > 0) {
				lname = lname.substring(0, lname.indexOf("&"));
			}
			result = lname; 
			if (emt.hasMoreTokens() ) {
				String fname = emt.nextToken();
				result += "^"+fname;
				if (emt.hasMoreTokens() ) {
					String mname = emt.nextToken();
					result += "^"+mname;
					String prefix = "";
					String suffix = "";
					
					// The fourth HL7 component is read as the suffix and the fifth as the prefix,
					// and they are written back in prefix-then-suffix order. Prefix stays empty
					// when only four components exist.
					if (emt.hasMoreTokens() ) {
						
						suffix = emt.nextToken();
					
						if (emt.hasMoreTokens() ) {
							
							prefix = emt.nextToken();
						}
						result += "^"+prefix+"^"+suffix;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the keyN-th match, counting from 1; for example "a^b^c" with keyN 2 and
	 * "^" gives 3. KeyN 0 or fewer, or too few matches, give -1.
	 */
	private int getPointerToNthOccurence(String full, int keyN, String match ) {
		int ptr = -1;
		int ix = keyN;
		while (ix > 0) {
			ix--;
			ptr = full.indexOf( match, ptr+1 );
			if (ptr < 0) return -1;
		}
		return ptr;
	}
	
	private boolean isSQLQuery(String sql) {
		boolean result = false;
		
		if (sql == null) return false;
		
		String test = sql.trim();
		// Only the first word counts, compared without regard to case, so "select * from x" and
		// "SHOW tables" both count as queries.
		int space = test.indexOf(" "); // only the first word counts
		
		if (space > 0) test = test.substring(0,space);
		test = test.toUpperCase( NCaseUI.getSystemLocale() );
		
		if ( "SELECT".equals(test) )	result = true;
		else if ( "DESCRIBE".equals(test) )	result = true;
		else if ( "SHOW".equals(test) )	result = true;
						
		return result;
	}
	
	public void dispose() {
		super.dispose();
	}
}
