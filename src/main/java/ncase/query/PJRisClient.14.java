package ncase.query;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Field;
import ncase.hl7.Hl7Message;
import ncase.tree.RisListModel;
import ncase.util.EventRecorder;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;

/**
 * Provides a RisList implementation and an EventRecorder.
 *
 * This class connects to the specified data source in order to access 
 * RIS data such as IDs and procedures, using the PJ Ris schema.
 *
 */


public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder
{
	protected static ProcedureCode[] codeCache = null;

	// cached entity details, keyed by entity ID
	static protected Hashtable entities = null;

	// external API and service activation -------------

	private boolean getTakeAction (String what, String hl7Orc, String hl7Obr, String hl7Msh)
	{
		// executed actions
		if ("orderaddp".equals (what)) return true;
		if ("reportaddp".equals (what)) return true;
		if ("orderadde".equals (what)) return true;

		// programmables:

		if ("orderupdatee".equals (what))
		{
			// A key looks like "hl7addtodb[procedure definitions][<orc>].<msh>"; when it is
			// absent, Ris.order.autoUpdateExam decides, and that defaults to false.
			return NCaseUI.getBoolean ("hl7addtodb[procedure definitions]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.order.autoUpdateExam",false));
		}
		if ("orderammendp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,true);
		}
		if ("orderchangep".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,true);
		}
		if ("updateaddp".equals (what))
		{
			return true;
		}
		if ("reportammendp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.report.autoUpdatePatient",true));
		}
		if ("reportammendo".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[order details]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.report.autoUpdateOrder",false));
		}
		if ("updategp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[referrer details]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.order.autoUpdateReferrer",false));
		}
		if ("updatehasoldexam".equals (what))
		{
			return false;
		}
		if ("updateexisting".equals (what))
		{
			return true;
		}
		if ("updatemerge".equals (what))
		{
			return true;
		}
		if ("unknownmerge".equals (what))
		{
			return true;
		}

		return false;
	}


	/**
	 * Returns whether the insert ran. The cache is updated even when the insert fails or throws,
	 * so later lookups can see a code the database lacks. An early return on a null connection
	 * skips the cache.
	 */
	public boolean addExamCode (String code, String description, String modality, String region, String scheme, String version, int duration)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("INSERT into ExamTable Values('"+getEscString (code)+"','"+getEscString (description)+"',"+
																"'"+getEscString (modality)+"','"+getEscString (region)+
																"','"+getEscString (scheme)+"','"+getEscString (version)+"',"+
																duration+")");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addExamCode failed:"+e,2);
		}

		// conn may be null when openConnection threw; the NullPointerException is swallowed here.
		try { conn.close (); }
		catch (Exception ex){ }

		// Duration is passed to the cache, but scheme and version are not.
		cacheProcedureCode (new ProcedureCode (code,description,modality,region,duration)); 

		return ok;
	}

	/**
	 * The UPDATE matching no ProcCode still reports true, and the cache still gains the code.
	 */
	private boolean updateExamCode (String code, String description, String modality, String region, String scheme, String version, int duration)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("UPDATE ExamTable SET Description='"+getEscString (description)+"',"+
													"Modality='"+getEscString (modality)+"',"+
													"BodyPart='"+getEscString (region)+"',"+
													"CodeScheme='"+getEscString (scheme)+"',"+
													"CodeRevision='"+getEscString (version)+"',"+
													"ExpectedDuration="+duration+" "+
											    "WHERE ProcCode='"+getEscString (code)+"'");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateExamCode failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		cacheProcedureCode (new ProcedureCode (code,description,modality,region,duration)); 

		return ok;
	}


	/**
	 * Replaces the cached entry with the same code, or else appends one. Running past the end of
	 * the array or a null cache ends the search by exception. Each append copies the whole array,
	 * and codes are compared by their code field only.
	 */
	protected void cacheProcedureCode (ProcedureCode code)
	{
		try
		{
			int i = 0;

			while (true)
			{
				if (codeCache[i].code.equals (code.code))
				{
					codeCache[i] = code;

					return;
				}

				i++;
			}
		}
		catch (Exception ex)
		{
			// not found
		}

		// When codeCache is still null, a one-element array is created.
		if (codeCache != null)
		{
			ProcedureCode [] tmp = new ProcedureCode [codeCache.length+1];

			System.arraycopy (codeCache,0,tmp,0,codeCache.length);

			tmp [codeCache.length] = code;

			codeCache = tmp;
		}
		else
		{
			codeCache = new ProcedureCode [1];
			codeCache [0] = code;
		}
	}


	public boolean addEntity (String type, String id, String description, String location, String organisation, String aets, String modalities)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("INSERT into EntityTable Values('"+getEscString (type)+"','"+getEscString (id)+"','"+getEscString (description)+"',"+
																"'"+getEscString (location)+"','"+getEscString (organisation)+
																"','"+getEscString (aets)+"','"+getEscString (modalities)+"')");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addEntity failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		return ok;
	}

	/**
	 * Keyed on EntityID; type is updated along with the other columns, so an entity can change its
	 * type.
	 */
	public boolean updateEntity (String type, String id, String description, String location, String organisation, String aets, String modalities)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("UPDATE EntityTable SET EntityType='"+getEscString (type)+"',Description='"+getEscString (description)+"',"+
															"Location='"+getEscString (location)+"',"+
															"Organization='"+getEscString (organisation)+"',"+
															"AETs='"+getEscString (aets)+"',"+
															"Modalities='"+getEscString (modalities)+"' "+
											    "WHERE EntityID='"+getEscString (id)+"'");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateEntity failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		return ok;
	}

	private void addReferrer (String code, String name, String groupName, String org) throws Hl7Exception
	{
		// stub the call into the generic update, all must use the same arrangement
		addReferrer ("REFERRER",code,name,"","","","","","","","ADDED","","",groupName,org);
	}



	/**
	 * org and groupName are cut to 16 characters before writing; the other fields are sent as
	 * given. A null org or groupName throws before any connection is opened. Database failures
	 * come back as Hl7Exception; a null connection returns silently.
	 */
	private void addReferrer (String type, String code, String firstName, String addr1, String addr2, 
										  String addr3, String addr4, String addr5, String pCode,
										  String phones, String status, String entGroup, String entName,
										  String groupName, String org) throws Hl7Exception
	{
		if (org.length ()>16)
		{
			NCaseUI.trace ("PJRisClient","addReferrer for "+org+" (Group) will be truncated",3);
			org = org.substring (0,16);
		}

		if (groupName.length ()>16)
		{
			NCaseUI.trace ("PJRisClient","addReferrer for "+groupName+" (Owner) will be truncated",3);
			groupName = groupName.substring (0,16);
		}

		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			Date rightNow = new Date (System.currentTimeMillis ());

			String dateNow = NCaseUI.getNormalizedDate (rightNow);
			String timeNow = NCaseUI.getNormalizedTime (rightNow);

			// write the referrer to the database for future reference
			stmt.executeUpdate ("INSERT into ReferTable Values('"+getEscString (code)+"','"+getEscString (firstName)+"','"+getEscString (type)+"',"+
																 "'"+getEscString (addr1)+"','"+getEscString (addr2)+"','"+getEscString (addr3)+"',"+
																 "'"+getEscString (addr4)+"','"+getEscString (addr5)+"','"+getEscString (pCode)+"',"+
																 "'"+getEscString (phones)+"','"+getEscString (status)+"',"+
																 "'"+getEscString (entGroup)+"','"+getEscString (entName)+"',"+
																 dateNow+","+timeNow+","+
																 "'"+getEscString (groupName)+"','"+getEscString (org)+"')");

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addReferrer failed:"+e,2);
			throw new Hl7Exception ("addReferrer failed:"+e);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	private void updateReferrer (String code, String firstName, String groupName, String org) throws Hl7Exception
	{
		// stub the call into the generic update, all must use the same arrangement
		updateReferrer ("REFERRER",code,firstName,"","","","","","","","AMMENDED","","",groupName,org);
	}



	/**
	 * Unlike addReferrer, the fields are not truncated and the date and time columns, group name
	 * and org are not updated.
	 */
	private void updateReferrer (String type, String code, String firstName, String addr1, String addr2, 
										  String addr3, String addr4, String addr5, String pCode,
										  String phones, String status,String entGroup, String entName,
										  String groupName, String org) throws Hl7Exception
	{
		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			Date rightNow = new Date (System.currentTimeMillis ());

			NCaseUI.getNormalizedDate (rightNow);
			NCaseUI.getNormalizedTime (rightNow);

			// write Referrer to the database for future reference
			stmt.executeUpdate ("UPDATE ReferTable SET Name='"+getEscString (firstName)+"',Type='"+getEscString (type)+"',Addr_01='"+getEscString (addr1)+"',Addr_02='"+getEscString (addr2)+"',"+
																	 "Addr_03='"+getEscString (addr3)+"',Addr_04='"+getEscString (addr4)+"',Addr_05='"+getEscString (addr5)+"',"+
																	 "Postcode='"+getEscString (pCode)+"',Phones='"+getEscString (phones)+"',Status='"+getEscString (status)+"',"+
																	 "GroupParent='"+getEscString (entGroup)+"',OrgParent='"+getEscString (entName)+"' WHERE Code='"+getEscString (code)+"'");

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateReferrer failed:"+e,2);
			throw new Hl7Exception ("updateReferrer failed:"+e);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	/**
	 * Details for an entity are cached in the shared static table only when the lookup returns
	 * fields. A miss is therefore queried again on every call. A blank description yields the
	 * group ID itself.
	 */
	public String getStationDescription (String groupID)
	{
		if (entities==null)
		{
			entities = new Hashtable ();
		}
		else
		{
			Object old = entities.get (groupID);

			if (old!=null)
			{
				String desc = ((Hdr)old).getString ("[0x0008][0x1010]",groupID);

				if (desc.trim ().length ()<1)
				{
					return groupID;
				}

				return desc;
			}
		}

		// not seen yet

		Hdr tmp = new Hdr ();

		try
		{
 			tmp = getEntityDetails (groupID);

			if (tmp.size ()>0)
			{
				entities.put (groupID,tmp);
			}
		}
		catch (Exception ex)
		{
			NCaseUI.trace ("PJRisClient","getStationDescription failed:"+ex,2);
		}

		String desc = tmp.getString ("[0x0008][0x1010]",groupID);

		if (desc.trim ().length ()<1)
		{
			return groupID;
		}

		return desc;
	}

		
	/**
	 * Known two-letter modality codes pass straight through. A cached entity with blank modalities
	 * gives "OT", while a fresh lookup with blank modalities gives the group ID back. The two
	 * paths disagree.
	 */
	public String getStationModalities (String groupID)
	{
		if ((groupID.length ()==2)&&(("CR".equals (groupID))||
													("MR".equals (groupID))||
													("NM".equals (groupID))||
													("CT".equals (groupID))||
													("US".equals (groupID))||
													("DX".equals (groupID))||
													("PT".equals (groupID))||
													("XA".equals (groupID))))
		{
			// already a modality code, just return it
			return groupID;
		}


		if (entities==null)
		{
			entities = new Hashtable ();
		}
		else
		{
			Object old = entities.get (groupID);

			if (old!=null)
			{
				String modalities = ((Hdr)old).getString ("[0x0008][0x0060]",groupID);

				if (modalities.trim ().length ()<1)
				{
					return "OT";
				}

				return modalities;
			}
		}

		// not seen yet

		Hdr tmp = new Hdr ();

		try
		{
 			tmp = getEntityDetails (groupID);

			if (tmp.size ()>0)
			{
				entities.put (groupID,tmp);
			}
		}
		catch (Exception ex)
		{
			NCaseUI.trace ("PJRisClient","getStationModalities failed:"+ex,2);
		}

		String modalities = tmp.getString ("[0x0008][0x0060]",groupID);

		if (modalities.trim ().length ()<1)
		{
			return groupID;
		}

		return modalities;
	}

	public String getReferrersName (String code)
	{
		GPInfo details = getGPInfo (code);

		// Falls back to the code when the name is empty; this needs getGPInfo to return a non-null
		// name.
		if (details.name.length ()<1)
		{
			return code;
		}

		return details.name;
	}

	// high level service help --------------------------

	public boolean cancelFillerOrders (String callingFac, String callingApp, String type, String version, Hdr responseHash, Hdr oruHash)
	{
		// create a list of orders, then cancel them all.
		Connection conn				= null;
		boolean ok 						= false;
		Vector cancelOrders 		= new Vector ();

		try
		{
			// get the orders
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Date rightNow 		= new Date (System.currentTimeMillis ());
			NCaseUI.getNormalizedDate (rightNow);
			NCaseUI.getNormalizedTime (rightNow);

			Statement stmt = conn.createStatement ();

			String query = null;
			
			// getPrefixAccessionWithSetID is always false here, so only the plain LIKE branch runs
			// unless a subclass overrides it. Without wildcards in callingFac that LIKE acts as an
			// exact match.
			if (getPrefixAccessionWithSetID (version))
			{
				// match accession numbers carrying a set ID prefix
				query = "SELECT AccNum FROM OrderTable WHERE AccNum LIKE 'X%-"+getEscString (callingFac)+"'";
			}
			else
			{
				query = "SELECT AccNum FROM OrderTable WHERE AccNum LIKE '"+getEscString (callingFac)+"'";
			}

			ok = stmt.execute (query);

			if (ok)
			{
				// got something
				ResultSet rs = null;
				int count = 0;
				rs = stmt.getResultSet ();

				while ((rs!=null)&&(rs.next ()))
				{
					cancelOrders.addElement (rs.getString (1));
				}

				try { rs.close (); }
				catch (Exception ex) { }
			}

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			try { conn.close (); }
			catch (Exception ex) { }

			NCaseUI.trace ("PJRisClient","cancelFillerOrders<"+callingFac+"> Query failed:"+e,2);

			return false;
		}

		// close the connection before updating the .Status
		try { conn.close (); }
		catch (Exception ex){ }

		boolean allOk = true;

		// cancel the list of orders
		for (int i=0; i<cancelOrders.size (); i++)
		{
			String tmpAcc = (String)cancelOrders.elementAt (i);

			// The arguments are shifted against cancelOrder's parameters: callingApp lands in
			// callingFac, type in callingApp, and so on. A failure on one order does not stop the
			// rest.
			ok = cancelOrder (tmpAcc,callingApp,type,version,responseHash,oruHash);

			if (!ok)
			{
				// failure cancelling an order
				NCaseUI.trace ("PJRisClient","cancelFillerOrders<"+tmpAcc+"> Cancel exam failed",2);

				allOk = false;
			}
		}

		return allOk;
	}


	public boolean cancelOrder (String accNum, String callingFac, String callingApp, String type, Hdr headerData, Hdr oruHash)
	{
		boolean ok = true;

		// the order is CANCELLED

		String comment = oruHash.getString ("[0x0038][0x0008]");
	
		// The comment falls back from [0x0038][0x0008] to [0x0032][0x4000]. Both may be null, and
		// then the status is set without a comment.
		if ((comment==null)||(comment.trim ().length ()<1))
		{
			// fall back to the requesting comments as the reason
			comment = oruHash.getString ("[0x0032][0x4000]");
		}

		try
		{
			// The callingApp and type values take the fromFac and fromApp slots; these are not
			// used in the SQL.
			setOrderStatus (accNum,callingApp,type,"CANCELLED",comment);
		}
		catch (Exception e)
		{
			NCaseUI.trace ("PJRisClient","Cancel Order setStatus CANCELLED:"+e,2);
			ok = false;
		}

		return ok;
	}



	public void setOrderStatus (String accNum, String fromFac, String fromApp, String status) throws Hl7Exception
	{
		setOrderStatus (accNum,fromFac,fromApp,status,null);
	}


	public void setOrderStatus (String accNum, String fromFac, String fromApp, String status, String comment) throws Hl7Exception
	{
		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			String query = null;

			// A blank comment leaves the existing Comments column untouched instead of clearing
			// it.
			if ((comment!=null)&&(comment.trim ().length ()>0))
			{
				query = "UPDATE OrderTable SET Status='"+getEscString (status)+"',Comments='"+getEscString (comment)+"'"+
							" WHERE AccNum='"+getEscString (accNum)+"'";
			}
			else
			{
				query = "UPDATE OrderTable SET Status='"+getEscString (status)+"'"+
							" WHERE AccNum='"+getEscString (accNum)+"'";
			}

			try
			{
				stmt.executeUpdate (query);
			}
			catch (Exception e)
			{
				NCaseUI.trace ("PJRisClient","setOrderStatus:"+e,2);

				throw e;
			}
		}
		catch (Exception e)
		{ 
			try { conn.close (); }
			catch (Exception ex) { }

			// Any failure, including a rethrown SQL error, reaches the caller as Hl7Exception. An
			// update that matches no AccNum is not an error.
			throw new Hl7Exception ("PJRisClient setOrderStatus<"+e+"> for order="+accNum);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	// utility, type/revision based implementation --------------------

	protected boolean getFillerFromORC (String callingApp)
	{
		// The match is a substring match, case-sensitive.
		if (callingApp.indexOf ("MediSystems")>=0)
		{
			return true;
		}

		return false;
	}

	protected boolean getPrefixAccessionWithSetID (String revision)
	{
		return false;
	}

	protected String getFillerNumber (Hdr headerData, Hl7Message tmp, int fieldPos)
	{
		return getFillerNumber (headerData,tmp,fieldPos,tmp.getMessageClass ());
	}

	protected String getFillerNumber (Hdr headerData, Hl7Message tmp, int fieldPos, String version)
	{
		String ideal = "";

		// --  ORC-4 Placer Group Number
		// --  ORC-2 Placer Order Number  
		// --  ORC-3 Filler Order Number
		// --  OBR-2 Placer Order Number 
		// --  OBR-3 Filler Order Number

		
		String placerGroupNumber = tmp.getComponent (fieldPos,"ORC",4,0,0);

		// All three parts must hold: a non-empty ORC-4 that matches ORC-2 while ORC-3 is still
		// blank. A group order that already has a filler number falls through to the normal
		// lookup.
		if ((placerGroupNumber.length ()>0)&&(placerGroupNumber.equals (tmp.getComponent (fieldPos,"ORC",2,0,0)))&&
			 (tmp.getComponent (fieldPos,"ORC",3,0,0).length ()==0))
		{
			// group order without a filler number
			return "*";
		}

		Hl7Field mappedPos = getHl7ToDicomMapping (tmp.getCallingFacApp (),"[0x0008][0x0050]",version);

		if (mappedPos!=null)
		{
			// check whether the mapping names a component
			String tmpID = "";

			// With no component named, component index 0 is read, the same index used for plain
			// fields elsewhere in this method.
			if (mappedPos.getComponentCount ()>0)
			{
				tmpID = tmp.getComponent (fieldPos,mappedPos.getSeg (),mappedPos.getField (),mappedPos.getRepeatIndex (),mappedPos.getComponent (0));
			}
			else
			{
				// not a component but the field
				tmpID = tmp.getComponent (fieldPos,mappedPos.getSeg (),mappedPos.getField (),mappedPos.getRepeatIndex (),0);
			}

			if (tmpID.length ()>0)
			{
				ideal = tmpID;

				return ideal;
			}
		}

		// The check uses the calling AE and not the facility; for these callers ORC is tried
		// before OBR, filler before placer.
		if (getFillerFromORC (tmp.getCallingAE ()))
		{
			// ORC-3 Filler Order Number
			ideal = tmp.getComponent (fieldPos,"ORC",3,0,0);

			if (ideal.length ()==0)
			{
				// still not set, so use OBR
				// OBR-3 Filler Order Number
				ideal = tmp.getComponent (fieldPos,"OBR",3,0,0);

				if (ideal.length ()==0)
				{
					// still not set, so use ORC
					// ORC-2 Placer Order Number
					ideal = tmp.getComponent (fieldPos,"ORC",2,0,0);

					if (ideal.length ()==0)
					{
						// still not set, so use OBR
						// OBR-2 Placer Order Number
						ideal = tmp.getComponent (fieldPos,"OBR",2,0,0);
					}
				}
			}
		}
		else
		{
			// OBR-3 Filler Order Number
			ideal = tmp.getComponent (fieldPos,"OBR",3,0,0);

			if (ideal.length ()==0)
			{
				// Acting as filler, which is the default when the flag is unset: an existing
				// placer number is mapped to a re-used filler number, and a fresh accession is
				// only generated when both OBR-2 and ORC-2 are empty.
				if (NCaseUI.getBoolean ("ris.isFiller",true))
				{
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					if (placerID.length ()<1)
					{
						placerID = tmp.getComponent (fieldPos,"ORC",2,0,0);
					}

					if (placerID.length ()>0)
					{
						// The key for re-use is either the calling AE or the called AE, so
						// switching this flag changes which stored filler number a placer ID maps
						// to.
						if (NCaseUI.getBoolean ("Ris.placer.isUniqueCaller"))
						{
							// re-use number per calling device
							ideal = getFillerForPlacer (placerID,tmp.getCallingAE (),tmp.getInstancePath ());
						}
						else
						{	
							// re-use per dicom node.

							ideal = getFillerForPlacer (placerID,tmp.getCalledAE (),tmp.getInstancePath ());
						}
					
						// mark the number as derived from the placer
						headerData.put ("from.placer","true");
					}
					else
					{
						// no placer order ID, generate one
						ideal = getNextAccession ();
					}
				}
				else if (NCaseUI.getBoolean ("ris.isProxy",false))
				{
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					if (placerID.length ()<1)
					{
						placerID = tmp.getComponent (fieldPos,"ORC",2,0,0);
					}

					if (placerID.length ()>0)
					{
						// In proxy mode no accession is generated; with no placer ID the result
						// stays empty.
						ideal = getProxyFillerForPlacer (placerID,tmp.getCallingAE (),tmp.getInstancePath ());
						headerData.put ("from.placer","true");
					}
				}
				else
				{
					// <none>, use a placer number.
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					// This fallback reads ORC-3, the filler field, not ORC-2 as the other branches
					// do.
					if (placerID.length ()==0)
					{
						// fall back to ORC-3
						placerID = tmp.getComponent (fieldPos,"ORC",3,0,0);
					}

					ideal = placerID;
				}
			}
		}

		return ideal;
	}

	protected String getServiceModalities (String from)
	{
		// Only EC is translated, case-insensitively; every other value is returned unchanged.
		if (("EC".equalsIgnoreCase (from)))
		{
			// EC is reported as US
			
			return "US";
		}

		return from;
	}
	
}
