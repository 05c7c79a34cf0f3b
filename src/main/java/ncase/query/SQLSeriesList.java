/*
 * Lists the series of one study from an SQL database as fixed-width text rows, one per series, and
 * drills from a series down to its images. doQuery builds a SELECT on SeriesLevel keyed by the
 * study UID parameter, adds optional description and modality filters, and pads each result column
 * into the character ranges held in defaultFields. A row's Series UID slot then feeds
 * getExpansionInstance and getDataURLs, which both build an SQLImageList for that series.
 * getDataFiles fetches the image paths from that list as files. The ignore list set by
 * setIgnoreSops shapes the series query and is handed on to image lists built for tree expansion.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

public class SQLSeriesList extends SQLListModel {
	/**
	 * Display names, matched by position to the ranges in defaultFields.
	 */
	public static String defaultFieldNames[] = {"Series Description", "Modality", "Procedure", "Body Part Examined", "Series UID", "Series Date","Series Time", "Images in Series"};
	/**
	 * Inclusive start,end character ranges of each field in a row, which doQuery pads columns to
	 * fit; for example Series UID spans 80..179, 100 characters, and the image count sits at
	 * 200..204.
	 */
	public static String defaultFields[] = new String[]{"0,29","30,39","40,59","60,79","80,179","180,189","190,199","200,204"};
	/**
	 * SOP class UIDs whose images are left out; null or empty means doQuery makes no image-level
	 * join.
	 */
	private Vector ignoreSOPs = null;
    public SQLSeriesList(String aQuery){
        super(aQuery, null);
    }
    public SQLSeriesList(String aQuery, Hashtable params){
        super(aQuery, params, false);
    }
    public SQLSeriesList(String aQuery, Hashtable params, boolean async) {
        super(aQuery,params,async);
    }
    public String getQueryProcess(){return "sql-series";}
    /**
     * Tree depth of this list; SQLStudyList reports 2, one level above.
     */
    public int getLevel(){return 3;}
    public boolean isStudyList(){return false;}
    public boolean isSeriesList(){return true;}
    public boolean isDataList(){return true;}
    public boolean isExpandable(){return true;}
	public void setIgnoreSops( Vector list ) {
		ignoreSOPs = list;
	}
    /**
     * Applies per-service visibility options with their defaults, so Body Part Examined shows
     * unless Show.bodypart is false, then snapshots the result into originalFields.
     */
    public void initFields(){
        initFields(defaultFields,defaultFieldNames);
        fields.setFieldVisible(fields.getFieldIndex("Series UID"),getServiceOptionBoolean("Show.seriesuid",false));
        fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Show.procedure",false));
        fields.setFieldVisible(fields.getFieldIndex("Body Part Examined"),getServiceOptionBoolean("Show.bodypart",true));
        fields.setFieldVisible(fields.getFieldIndex("Series Date"),getServiceOptionBoolean("Query.serdat",false));
        fields.setFieldVisible(fields.getFieldIndex("Series Time"),getServiceOptionBoolean("Query.sertim",false));
        originalFields = (ListFields)fields.clone();
    }
    /**
     * Only PatientTreeNode nodes expand; the node's text is taken as this list's row record, from
     * which the series UID is read.
     */
    public void expand(DefaultMutableTreeNode node,int flags)
    {
        if (!(node instanceof PatientTreeNode)) return;
        PatientTreeNode pnode = (PatientTreeNode)node;
        SQLImageList exp = (SQLImageList)getExpansionInstance(pnode.toString());
        expanding(exp, pnode, flags);
    }
    /**
     * Builds the image list for one row from a copy of this list's parameters plus the row's
     * Series UID under [0x0020][0x000e]. It also carries over the same last query, proxy, login,
     * services, name and SOP ignore list.
     */
    public QueryListModel getExpansionInstance(String value)
    {
        Hashtable newParams = getParamsCopy();
        newParams.put("[0x0020][0x000e]",getFields().getFieldValue(value, "Series UID"));//uid
        SQLImageList exp = new SQLImageList(getLastQuery(),newParams);
        exp.setProxy(getProxy());
        exp.setLogin(login);
        exp.setServices(services);
        exp.setName(getName());    // help name the tree object
		exp.setIgnoreSops( ignoreSOPs );
        return exp;
    }
    public void nodeCreated(DefaultMutableTreeNode node) {
        if (!(node instanceof PatientTreeNode)) return;
    }     

	/**
	 * Returns the same two keys whatever modifyOnly is.
	 */
	public String[] getParameterNames( boolean modifyOnly ) {
		return new String[] {"[0x0008][0x2111]","[0x0020][0x000d]"};	// description, uid
	}
  // doubles single quotes so a value cannot end the SQL string literal
  private static String escapeSql(String value) {
    return value.replace("'", "''");
  }
  /**
   * Fills the list from the database. The study UID is required, while description and modality
   * may each be empty, which drops their filter. A parameter that is null, the text null or blank
   * counts as empty.
   */
  public void doQuery(String query) throws QueryException {
    removeAllElements();
    setQuery(query);
    String proUid = getParameter("[0x0020][0x000d]");
    if (proUid == null || proUid.equals("null") || proUid.trim().length()==0) proUid="";
    String descript = getParameter("[0x0008][0x0054]");
    if (descript == null || descript.equals("null") || descript.trim().length()==0) descript="";
    String modality = getParameter("[0x0008][0x0060]");
    if (modality == null || modality.equals("null") || modality.trim().length()==0) modality="";
    Connection con = null;
    boolean useSeriesDate = usesSeriesDate();
    String sql = "";
    try {
      boolean hadresults=false;
      // A missing study UID throws here, while the connection is still null, and the outer catch
      // rewraps it as a failed statement.
      if (proUid.length()<=0) {
        throw (new QueryException("SQLSeriesList: no study uid"));
      }
      con = openConnection();
      Statement st = con.createStatement();
      int cnt = 0;
      try {
        String fieldList = "SeriesLevel.SerDes,SeriesLevel.Modality,SeriesLevel.ProNam,SeriesLevel.BodParExa,SeriesLevel.NumSerRelIma,SeriesLevel.SerInsUID";
        if (useSeriesDate) {
          fieldList+=",SeriesLevel.SerDat,SeriesLevel.SerTim";
        }
		// With an ignore list the series is joined to its images and kept, once through DISTINCT,
		// when at least one of its images has a SOP class outside the list.
		if( ignoreSOPs != null && ignoreSOPs.size() > 0 ) {
 			sql = "SELECT DISTINCT "+fieldList+" FROM SeriesLevel,ImageLevel WHERE SeriesLevel.StuParent='"+escapeSql(proUid)+"' AND SeriesLevel.SerInsUID=ImageLevel.SerParent";
			for( int i=0;i< ignoreSOPs.size(); i++ ) {
				sql = sql+" AND ImageLevel.SOPClaUID<>'"+escapeSql((String)ignoreSOPs.elementAt(i))+"'";
			}
		}
		else sql = "SELECT "+fieldList+" FROM SeriesLevel WHERE StuParent='"+escapeSql(proUid)+"'";
        // Description filter, applied to GroupName. Values split on | become OR-ed alternatives in
        // parentheses, a leading ! negates, and * becomes the SQL % wildcard with LIKE. For
        // example A*|!B gives AND (SeriesLevel.GroupName LIKE 'A%' OR SeriesLevel.GroupName<>'B').
        if (descript.length()>0) {
          // The test is indexOf > 0, so a value starting with | is not split and is compared as a
          // whole.
          if (descript.indexOf("|")>0) {
            StringTokenizer st2 = new StringTokenizer(descript,"|");
            sql+=" AND (";
            while (st2.hasMoreTokens()) {
              String key = st2.nextToken();
              if (key.startsWith("!")) {
                key = key.substring(1);
                if (key.indexOf("*")>=0) {
                  sql+="SeriesLevel.GroupName NOT LIKE '"+escapeSql(key.replace('*','%'))+"'";
                } else {
                  sql+="SeriesLevel.GroupName<>'"+escapeSql(key)+"'";
                }
              } else {
                if (key.indexOf("*")>=0) {
                  sql+="SeriesLevel.GroupName LIKE '"+escapeSql(key.replace('*','%'))+"'";
                } else {
                  sql+="SeriesLevel.GroupName='"+escapeSql(key)+"'";
                }
              }
              if (st2.hasMoreTokens()) sql+=" OR ";
            }
            sql+=")";
          } else {
            if (descript.startsWith("!")) {
              descript=descript.substring(1);
              if (descript.indexOf("*")>=0) {
                sql+=" AND SeriesLevel.GroupName NOT LIKE '"+escapeSql(descript.replace('*','%'))+"'";
              } else {
                sql+=" AND SeriesLevel.GroupName<>'"+escapeSql(descript)+"'";
              }
            } else {
              if (descript.indexOf("*")>=0) {
                sql+=" AND SeriesLevel.GroupName LIKE '"+escapeSql(descript.replace('*','%'))+"'";
              } else {
                sql+=" AND SeriesLevel.GroupName='"+escapeSql(descript)+"'";
              }
            }
          }
        }
        // Same syntax as the description filter, on Modality; CT|MR gives AND
        // (SeriesLevel.Modality='CT' OR SeriesLevel.Modality='MR').
        if (modality.length()>0) {
          if (modality.indexOf("|")>0) {
            StringTokenizer st2 = new StringTokenizer(modality,"|");
            sql+=" AND (";
            while (st2.hasMoreTokens()) {
              String key = st2.nextToken();
              if (key.startsWith("!")) {
                key = key.substring(1);
                if (key.indexOf("*")>=0) {
                  sql+="SeriesLevel.Modality NOT LIKE '"+escapeSql(key.replace('*','%'))+"'";
                } else {
                  sql+="SeriesLevel.Modality<>'"+escapeSql(key)+"'";
                }
              } else {
                if (key.indexOf("*")>=0) {
                  sql+="SeriesLevel.Modality LIKE '"+escapeSql(key.replace('*','%'))+"'";
                } else {
                  sql+="SeriesLevel.Modality='"+escapeSql(key)+"'";
                }
              }
              if (st2.hasMoreTokens()) sql+=" OR ";
            }
            sql+=")";
          } else {
            if (modality.startsWith("!")) {
              modality=modality.substring(1);
              if (modality.indexOf("*")>=0) {
                sql+=" AND SeriesLevel.Modality NOT LIKE '"+escapeSql(modality.replace('*','%'))+"'";
              } else {
                sql+=" AND SeriesLevel.Modality<>'"+escapeSql(modality)+"'";
              }
            } else {
              if (modality.indexOf("*")>=0) {
                sql+=" AND SeriesLevel.Modality LIKE '"+escapeSql(modality.replace('*','%'))+"'";
              } else {
                sql+=" AND SeriesLevel.Modality='"+escapeSql(modality)+"'";
              }
            }
          }
        }
        if (useSeriesDate) {
          sql+=" ORDER BY SeriesLevel.SerDat,SeriesLevel.SerTim";
        }
        hadresults=st.execute(sql);
      } catch (Exception ex) {
        // retry w/o date field
        useSeriesDate=false;
        // The fallback drops the date columns, the ignore list and both filters, so it returns
        // every series of the study. Clearing useSeriesDate above gives its rows blank date and
        // time slots.
        sql = "Select SerDes,Modality,ProNam,BodParExa,NumSerRelIma,SerInsUID";
        sql+=" FROM SeriesLevel WHERE StuParent='"+escapeSql(proUid)+"'";
        hadresults=st.execute(sql);
      }
      // Columns come in SELECT order: 1 description, 2 modality, 3 procedure, 4 body part, 5 image
      // count, 6 series UID, then 7 date and 8 time when used. The UID is placed before the count
      // so each lands in its field range.
      if (hadresults) {
        ResultSet rs = st.getResultSet();
        int cols = rs.getMetaData().getColumnCount();
        while (rs.next()) {
          String str=ListFields.padField(NCaseUI.fromUnicode(rs.getString(1)),30)
            + ListFields.padField(rs.getString(2),10)
            + ListFields.padField(NCaseUI.fromUnicode(rs.getString(3)),20)
            + ListFields.padField(NCaseUI.fromUnicode(rs.getString(4)),20)
            + ListFields.padField(rs.getString(6),100);
          // Date and time columns follow the six fixed ones.
          int field=7;
          if (useSeriesDate) {
            str+=ListFields.padField(rs.getString(field++),10);
            double f=0.0;
            // Time is read as seconds since midnight. A value that does not parse as a number
            // stays 0.0 and is still formatted, while an empty or null value leaves a blank slot.
            Object obj = rs.getObject(field++);
            if (obj!=null) {
              String stval = obj.toString();
              if ((stval.length()>0)&&(!"null".equals(stval))) {
                try {
                  f = (new Double(stval)).doubleValue();
                } catch (Exception ogh) {
                }
                str+=ListFields.padField(NCaseUI.secondsSinceMidnightToTOD(f),10);
              } else {
                str+=ListFields.padField(null,10);
              }
            } else {
              str+=ListFields.padField(null,10);
            }
          } else {
            // Twenty blanks stand in for both date and time, so the image count stays at offset
            // 200.
            str+=ListFields.padField(null,20);
          }
          str+=ListFields.padField(rs.getString(5),5);
          addFixedElement(str);
        }
        try { rs.close();} catch (Exception eee) {}
        try { st.close();} catch (Exception eee) {}
      }
    } catch (Exception e) {
      // Closes the connection, if one was opened, before rethrowing with the SQL text attached.
      try { con.close();} catch (Exception eee) {}
      throw (new QueryException("sql statement failed["+sql+"]",e));
    }
    try {
        con.close();
    } catch (Exception eee) {}
  }
  /**
   * First file of the series, or null when nothing was fetched.
   */
  public DataFile getDataFile(int index,ProgressInfo pi) {
      DataFile[] files=getDataFiles(index,pi);
      if (files!=null&&files.length>=1) return files[0];
      else return null;
  }
  /**
   * Runs a synchronous image query for the series in row parent and returns each image's Path
   * field in list order. Any failure is traced and gives null.
   */
  public String[] getDataURLs(int parent) {
    String[] results=null;
    try {
      Hashtable newParams = getParamsCopy();
      newParams.put("[0x0020][0x000e]",getFields().getFieldValue((String)getElementAt(parent),"Series UID").trim());
      SQLImageList list = new SQLImageList(getLastQuery(),newParams);
      list.initFields();
      list.setLogin(login);
      list.setServices(services);
      list.setProxy(getProxy());
      list.doQuery();
      results = new String[list.size()];
      ListFields ifields = list.getFields();
      for (int i=0;i<results.length;i++) {
        String rec = (String)list.getElementAt(i);
        results[i]=ifields.getFieldValue(rec,"Path");
      }
      return results;
    } catch (Exception ex) {
        NCaseUI.trace("SQLSeriesList","getDataURLs list failed:"+ex,2);
    }
    return null;
  }
  /**
   * Fetches the series' image paths through ftpGetSOPs; the result is null when there are no paths
   * or the fetch throws.
   */
  public DataFile[] getDataFiles(int index, ProgressInfo pi) {
    String[] paths=getDataURLs(index);
    if (paths!=null&&paths.length>=1) {
      try {
        return ftpGetSOPs(paths,pi);
      } catch (Exception ex) {
          NCaseUI.trace("SQLSeriesList","getDataFiles ftp failed:"+ex,2);
      }
    }
    return null;
  }
}
