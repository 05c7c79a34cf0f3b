package ncase.query;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import ncase.hl7.Hl7Exception;
import ncase.tree.RisListModel;
import ncase.util.Address;
import ncase.util.EventRecorder;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

public class PJRisClient extends SQLListModel implements RisListModel,EventRecorder
{
/**
 * GP cache keyed on code, loaded once.
 */
protected static Hashtable gps=null;

/**
 * Returns the GP cache, keyed on code.
 * It is loaded once from localgpcache.hd in the user root.
 * If the file can't be read an empty cache is returned.
 */
public Hashtable loadLocalGPCache()
{
    // The cache is static, so the first successful load is shared by every instance. Later edits
    // to localgpcache.hd are not seen until the class is reloaded.
    if (gps!=null)
    { return gps;
    }

    String fn=NCaseUI.getUserRoot()+NCaseUI.getFileSeparator()+"localgpcache.hd";
    try
    { Hdr gpdb=new Hdr(fn);
      // The table is assigned before parsing. If Hdr construction succeeds, a file whose entries
      // are all malformed still leaves an empty, non-null cache that is never reloaded.
      gps=new Hashtable();
      for (Enumeration e=gpdb.elements();e.hasMoreElements();)
      { String gp=(String)(e.nextElement());
        // Each entry needs at least six ";"-separated fields: code;name;unused;group;org;type. A
        // shorter entry runs out of tokens and is skipped by the catch below.
        StringTokenizer st=new StringTokenizer(gp,";");
        try
        { String code=st.nextToken();
          String name=st.nextToken();
          // third field unused
          st.nextToken();
          String grpCode=st.nextToken();
          String orgCode=st.nextToken();
          String type=st.nextToken();
          GPInfo gpi=new GPInfo(code,type,name,grpCode,orgCode);
          // A later entry with a duplicate code replaces the earlier one.
          gps.put(code,gpi); // keyed on the code.
        }
        catch(Exception ex)
        { continue; // probably a bad entry
        }
      }
      return gps;
    }
    catch(Exception ex)
    { return makeLocalGPCache();
    }
}

/**
 * Returns an empty GP cache.
 */
private Hashtable makeLocalGPCache()
{ Hashtable h=new Hashtable();
  return h;
}

/**
 * Lists the differences in name, sex and birth date between the stored patient and the given details.
 */
private String getConflictDetails(Hdr notSQLDetails) throws Hl7Exception
{
	String details="";
	Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0010][0x0020]","NOPATID");
		c=openConnection();
		if (c==null)
		{ return "SQL connection = null";
		}
		String query="SELECT PatNam,PatBirDat,PatSex FROM PatientLevel WHERE PatID=?";
		PreparedStatement s=c.prepareStatement(query);
		s.setString(1,uhno);
		if (s.execute())
		{
			ResultSet r=s.getResultSet();
			if (r!=null)
			{
			   	if (r.next())
				{
					// name,birdate,sex
				    String sName=r.getString(1);
				    String sBirDate=r.getString(2);
					String sSex=r.getString(3);
					boolean match=isNameMatch(sName,notSQLDetails.getString("[0x0010][0x0010]"));
					if (!match)
					{
					 details+=sName+" <> "+notSQLDetails.getString("[0x0010][0x0010]")+"\n";
					}
					// Sex and birth date are read without a null check. A NULL column throws
					// NullPointerException, which the outer catch reports as an Hl7Exception.
					if(!sSex.equalsIgnoreCase(notSQLDetails.getString("[0x0010][0x0040]","")))
					{
					 details+=sSex+" <> "+notSQLDetails.getString("[0x0010][0x0040]","")+"\n";
					}
					if(!sBirDate.equals(notSQLDetails.getString("[0x0010][0x0030]")))
					{
					 // The last difference has no trailing newline, so the result has no final
					 // line break.
					 details+=sBirDate+" <> "+notSQLDetails.getString("[0x0010][0x0030]");
					}
				}
				try
				{ r.close();
				}
				catch(Exception ex)
				{}
			}
		}
		try
		{
			s.close();
		}
		catch (Exception e)
		{}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		// Any SQL or null-value failure becomes an Hl7Exception, after the connection is closed.
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check consistency<").append(ex).append("> for patid=").append(notSQLDetails.getString("[0x0010][0x0020]")).toString());
	}
	try
	{
		c.close();
	}
	catch (Exception e)
	{}
	return details;
}

/**
 * Check Patient Consistency.
 * @return -1 = not found, 0 = consistent, 1 = inconsistent, 2 = consistent but address or phone differ.
 */
private int checkPatientConflict(Hdr notSQLDetails) throws Hl7Exception
{
	// -1 is also returned when no connection could be opened, so it cannot be told apart from
	// "patient not found".
	int consistence = -1;
	Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0010][0x0020]","NOPATID");
		c=openConnection();
		if (c==null)
		{ return consistence;
		}
		String query="SELECT PatNam,PatBirDat,PatSex,PatAddr,Phones FROM PatientLevel WHERE PatID=?";
		PreparedStatement s=c.prepareStatement(query);
		s.setString(1,uhno);
		if (s.execute())
		{
			ResultSet r=s.getResultSet();
			if (r!=null)
			{
			   	if (r.next())
				{
					// name,birdate,sex
				    String sName=r.getString(1);
				    String sBirDate=r.getString(2);
					String sSex=r.getString(3);
					String sAddr=r.getString(4);
					String sPhone=r.getString(5);
					// Address, phone and sex default to "" so a NULL column does not throw, but a
					// NULL name or birth date still does.
					if(sAddr==null)
					{ sAddr="";
					}
					if(sPhone==null)
					{ sPhone="";
					}
					if(sSex==null)
					{ sSex="";
					}
					boolean match=isNameMatch(sName,notSQLDetails.getString("[0x0010][0x0010]"));
					// Name, sex and birth date decide between 1 and the matching cases. Address
					// and phone only choose between 0 and 2.
					if(match && sSex.equalsIgnoreCase(notSQLDetails.getString("[0x0010][0x0040]","")) && sBirDate.equals(notSQLDetails.getString("[0x0010][0x0030]")))
					{
					   if(sAddr.equals(notSQLDetails.getString("[0x0010][0x1040]")) && sPhone.equals(notSQLDetails.getString("[0x0010][0x2154]")))
					   {
					     consistence=0;
					   }
					   else
					   { consistence=2;
					   }
					}
					else
					{ consistence=1;
					}
				}
				try
				{ r.close();
				}
				catch(Exception ex)
				{}
			}
		}
		try
		{
			s.close();
		}
		catch (Exception e)
		{}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check consistency<").append(ex).append("> for patid=").append(notSQLDetails.getString("[0x0010][0x0020]")).toString());
	}
	try
	{
		c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Moves a proxy order from its old accession number ("[0x0020][0x0010]" of one) to the new one
 * ("[0x0008][0x0050]" of one) for the patient of loadedOne, and records the change in the event table.
 */
private void updateProxyOrder(Hdr one,Hdr loadedOne) throws Hl7Exception
{
	// First get Event details before they are changed.
    final java.util.Date now=new java.util.Date(System.currentTimeMillis());
	String today=NCaseUI.getNormalizedDate(now);
    String time=NCaseUI.getNormalizedTime(now);
	// Passing the time through Double.parseDouble turns it into a numeric literal, because it is
	// spliced into the INSERT unquoted. For example "093005" becomes "93005.0".
	time=new StringBuffer().append("").append(Double.parseDouble(time)).toString();

	String oldAcc = one.getString("[0x0020][0x0010]","");
	String newAcc = one.getString("[0x0008][0x0050]");
	String uhno = loadedOne.getString("[0x0010][0x0020]");
	String owner ="";
	String oldEventData ="";
	Connection c=null;
	Connection c2=null;

    try
    {
		// Each phase opens its own connection. The read, the two updates and the event insert do
		// not share a transaction.
		c=openConnection();
        String sql="SELECT Owner, EventData from EventTable where AccNum=? AND PatID=?";
        PreparedStatement s=c.prepareStatement(sql);
        s.setString(1,oldAcc);
        s.setString(2,uhno);
        if (s.execute())
        {
            ResultSet r=s.getResultSet();
            // If the old accession has no event for this patient, the method returns before
            // OrderTable is touched. In that case the order keeps its old accession number.
            if (r==null || !r.next())
            {
				// no event for this order, nothing to move
				try
				{ c.close();
				}
				catch (Exception e)
				{}
				return;
			}
			owner = r.getString(1);
			oldEventData= r.getString(2);
		}
	}
	catch(Exception ex)
    { ex.printStackTrace();
    }
	try
    { c.close();
    }
    catch (Exception e)
    {}

	// Now update the old order with the new accnum
	try
    {
		c2=openConnection();
        // OrderTable links to the patient through PatParent, while EventTable uses PatID. Both
        // updates are limited to this patient so another patient's order with the same number
        // stays unchanged.
        String sql="UPDATE OrderTable SET AccNum=? where AccNum=? AND PatParent=?";
        PreparedStatement s2=c2.prepareStatement(sql);
        s2.setString(1,newAcc);
        s2.setString(2,oldAcc);
        s2.setString(3,uhno);
		s2.executeUpdate();
		sql="UPDATE EventTable SET AccNum=? where AccNum=? AND PatID=?";
		PreparedStatement s2e=c2.prepareStatement(sql);
		s2e.setString(1,newAcc);
		s2e.setString(2,oldAcc);
		s2e.setString(3,uhno);
		s2e.executeUpdate();
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
		try
		{
			c2.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not update proxy order<").append(ex).append("> with Accession=").append(newAcc).toString());
	}

	try
	{ c2.close();
	}
	catch (Exception e)
	{ }

	// Record the re-allocation in the event table
	String eventSql="INSERT into EventTable Values("+today+","+time+",?,'"
		+"RE_ALLOC','"+"RE_ALLOC','"+"RE_ALLOC','"+"RIS_PROXY',"
		+"?,'"+"','',0,'',?"
		+",?,'"+"','','',"+today
		+","+time+",'RIS_PROXY','"+"RIS_PROXY',"
		+"?)";
	Connection c3=null;
	try
	{   c3=openConnection();
		PreparedStatement s3=c3.prepareStatement(eventSql);
		s3.setString(1,owner+"/"+oldAcc);
		s3.setString(2,owner);
		s3.setString(3,newAcc);
		s3.setString(4,oldAcc);
		s3.setString(5,oldEventData);
		s3.executeUpdate();

	}
	catch (Exception ex)
    { // not serious, so no exception thrown.
        // A failed event insert is only traced, because the accession move above has already been
        // written.
        NCaseUI.trace("PJRisClient",new StringBuffer().append("getFillerForPlacer.addEvent[ALLOC]<").append(eventSql).append(">:").append(ex).toString(),2);
	}
	try
	{ c3.close();
	}
    catch (Exception e2)
    {}
}

/**
 * Check order consistency.
 * @return -1 = not found, 0 = consistent, 1 = procedure or date differ, 2 = other details differ.
 */
private int checkOrderConflict(Hdr notSQLDetails) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0008][0x0050]","");
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT ProcCode,StuDat,StuTim,Referrer,Status,SiteCode FROM OrderTable WHERE AccNum=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,uhno);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String sProcCode=r.getString(1);
		            String sStuDat=r.getString(2);
					String sStuTim=r.getString(3);
					// The stored time is normalized before it is compared with [0x0008][0x0030]. A
					// raw column value could differ in format from an equal time.
					sStuTim = NCaseUI.getNormalizedTime(sStuTim);
					String sReferrer=r.getString(4);
					String sStatus=r.getString(5);
					String sSiteCode=r.getString(6);
				    // Procedure code and study date are checked first. Any mismatch there gives 1,
				    // even if the other fields also differ.
				    if(sProcCode.equals(notSQLDetails.getString("[0x0040][0x1001]")) && sStuDat.equals(notSQLDetails.getString("[0x0008][0x0020]")))
					{
					   if(sReferrer.equals(notSQLDetails.getString("[0x0008][0x0090]")) && sStatus.equals(notSQLDetails.getString("[0x0032][0x000a]")) && sSiteCode.equals(notSQLDetails.getString("[0x0032][0x1020]")) && sStuTim.equals(notSQLDetails.getString("[0x0008][0x0030]")))
					   {
					     consistence=0;
					   }
					   else
					   { consistence=2;
					   }
					}
					else
					{ consistence=1;
					}
			   }
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check order<").append(ex).append("> with Accession=").append(notSQLDetails.getString("[0x0008][0x0050]")).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check procedure consistency.
 * @return -1 = not found, 0 = consistent, 1 = description differs, 2 = expected duration differs.
 */
private int checkExamConflict(String procCode,String descr,int expectedDuration) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Description,ExpectedDuration FROM ExamTable WHERE ProcCode=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,procCode);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldDescription = r.getString(1);
					if (! oldDescription.equals(descr))
					{
						consistence=1;
					}
					else
					{
						consistence=0;
						// A duration of zero or less means "not given", so only the description is
						// compared.
						if (expectedDuration > 0)
					    {
							if(r.getInt(2) != expectedDuration)
							{
						        consistence=2;
							}
					   }
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Procedure<").append(ex).append("> with ProcCode=").append(procCode).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check entity consistency.
 * @return -1 = not found, 0 = consistent, 1 = description differs, 2 = other details differ.
 */
private int checkEntityConflict(String entityID,String descr,String loc,String org,String aets,String modalities) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Description,Location,Organization,AETs,Modalities FROM EntityTable WHERE EntityID=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,entityID);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldDescr = r.getString(1);
					String oldLoc = r.getString(2);
					String oldOrg = r.getString(3);
					String oldAETs = r.getString(4);
					String oldModality = r.getString(5);
					// The description is compared first. A differing description gives 1 even when
					// other fields also differ.
					if (!oldDescr.equals(descr))
					{
						consistence=1;
					}
					else if(oldLoc.equals(loc) && oldOrg.equals(org) && oldAETs.equals(aets) && oldModality.equals(modalities))
					{
						consistence=0;
					}
					else
					{
						consistence=2;
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Entity<").append(ex).append("> with EntityID=").append(entityID).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check Referrer conflict based on code and name.
 * @return -1 - not found, 0 - no conflict, 1 - the name differs
 */
private int checkReferrerConflict(String code,String name) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
	    c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Name from ReferTable WHERE Code=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,code);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldName = r.getString(1);
					if (!oldName.equals(name))
					{
						consistence=1;
					}
					else
					{
						consistence=0;
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Referrer<").append(ex).append("> with Code=").append(code).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}


/**
 * Reads an entity's description, location, organization, AE titles and modalities into a Hdr keyed
 * by the matching tags.
 */
private Hdr getEntityDetails(String entityID) throws Hl7Exception
{
  // If the connection cannot be opened or the entity is not found, an empty Hdr is returned rather
  // than null.
  Hdr details = new Hdr();
  Connection c=null;
  try
  {
	  c=openConnection();
	  if (c==null)
	  { return details;
	  }
	  String query="SELECT Description,Location,Organization,AETs,Modalities FROM EntityTable WHERE EntityID=?";
      PreparedStatement s=c.prepareStatement(query);
      s.setString(1,entityID);
	  if (s.execute())
	  {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
		   	if (r.next())
			{
		      details.put("[0x0008][0x1010]",r.getString(1));
			  details.put("[0x0032][0x1020]",r.getString(2));
		      details.put("[0x0008][0x0080]",r.getString(3));
			  details.put("[0x0032][0x1021]",r.getString(4));
			  details.put("[0x0008][0x0060]",r.getString(5));
			}
			try
			{ r.close();
			}
    	    catch(Exception ex)
        	{}
	    }
	}
	try
	{
	   s.close();
	}
	catch (Exception e)
	{}
  }
  catch(Exception ex)
  {
	  try
	  {
		c.close();
	  }
	  catch (Exception e)
	  {}
	  throw new Hl7Exception(new StringBuffer().append("PJRisClient getEntityDetails<").append(ex).append("> with EntityID=").append(entityID).toString());
  }
  try
  {
	 c.close();
	}
	catch (Exception e)
	{}
  return details;
}

/**
 * Looks up a referrer by code, with its organisation name and address.
 * Falls back to the referrer table alone if that finds nothing.
 */
private GPInfo getReferrerDetails(String code) throws Hl7Exception
{
  // Returns null when the connection cannot be opened or the code is in neither query.
  Connection c=null;
  GPInfo gpi=null;
  try
  {
	  c=openConnection();
	  if (c==null)
	  { return gpi;
	  }
      String query="SELECT ReferTable.Type,ReferTable.Name,ReferTable.GroupParent,ReferTable.OrgParent,OrgTable.Name,ReferTable.Addr_01,ReferTable.Addr_02,ReferTable.Addr_03,ReferTable.Addr_04,ReferTable.Addr_05,ReferTable.Postcode,ReferTable.Phones FROM ReferTable,OrgTable WHERE ReferTable.Code=? AND ReferTable.OrgParent=OrgTable.Code";
	  PreparedStatement s=c.prepareStatement(query);
	  s.setString(1,code);
	  if (s.execute())
	  {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
		   		if (r.next())
				{
					Address addr = new Address(r.getString(6),
					 				 	 	   r.getString(7),
											   r.getString(8),
											   r.getString(9),
											   r.getString(10),
											   "",
											   r.getString(11));
					// The address is built from five lines with an empty sixth slot and the
					// postcode.
					gpi=new GPInfo(code,r.getString(1),r.getString(2),r.getString(3),r.getString(4),r.getString(5),null,"0", addr.getAddress(),r.getString(12));
		        }
		  }
		try
		{ r.close();
		}
		catch(Exception ex)
		{}
	  }
	try
	{
	   s.close();
	}
	catch (Exception e)
	{}
  }
  catch(Exception ex)
  {
	try
	{
	  c.close();
	}
	catch (Exception e)
	{}
	throw new Hl7Exception(new StringBuffer().append("PJRisClient getReferrerDetails<").append(ex).append("> with code=").append(code).toString());
  }

	// if nothing was found (a proxy has no organisation), get type, name and codes from the referrer table alone
	if (gpi!=null)
	{
		try
		{
		 	c.close();
		}
		catch (Exception e)
		{}
		return gpi;
	}
	// try again just looking for code in table
	try
	{
	   String query="SELECT ReferTable.Type,ReferTable.Name,ReferTable.GroupParent,ReferTable.OrgParent FROM ReferTable WHERE ReferTable.Code=?";
	   PreparedStatement s=c.prepareStatement(query);
	   s.setString(1,code);
	   if (s.execute())
	   {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
			 	// The fallback query runs on the same connection as the join; it is still open
			 	// here because the join path closes it only on failure or when a match was found.
			 	if (r.next())
			   {
						// This fallback GPInfo has an empty organisation name and no address or
						// phones.
						gpi=new GPInfo(code,r.getString(1),r.getString(2),r.getString(3),r.getString(4),"");
					}
					 try
					 { r.close();
					 }
					 catch(Exception ex)
					 {}
		  }
	  }
	  
	  try
	  {
		 s.close();
	  }
	  catch (Exception e)
	  {}
   }
   catch(Exception ex)
	 {
	   try
		 {
			  c.close();
		 }
		 catch (Exception e)
		 {}
		 throw new Hl7Exception(new StringBuffer().append("PJRisClient getReferrerDetails<").append(ex).append("> without group, code=").append(code).toString());
	 }

	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
  return gpi;
}
}
