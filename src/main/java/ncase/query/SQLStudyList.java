/*
 * Lists the studies of one patient from an SQL database as fixed-width text rows and expands a
 * study into an SQLSeriesList. doQuery selects StudyLevel rows by the patient id parameter and
 * pads each column into the ranges of defaultFields. Whether a proc column is read is decided
 * once, by usesProcedure. Expansion reads a row's Study UID and passes it to the series list, with
 * a copy of the other parameters and this list's connection settings.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

public class SQLStudyList extends SQLListModel {
  public static String defaultFieldNames[] = {"Study ID","Study Date","Procedure","Study UID"};
  /**
   * Inclusive character ranges: ID 0..19, date 20..29, Procedure 30..49, UID 50..149.
   */
  public static String defaultFields[] = new String[]{"0,19","20,29","30,49","50,149"};
  /**
   * Set after the first doQuery so usesProcedure is asked only once per list.
   */
  protected boolean determinedFields=false;
  protected boolean useProcedure;
  public SQLStudyList(String aQuery){
    super(aQuery, null);
  }
  public SQLStudyList(String aQuery, Hashtable params){
    super(aQuery, params, false);
  }
  public SQLStudyList(String aQuery, Hashtable params, boolean async) {
    super(aQuery,params,async);
  }
  public String getQueryProcess(){return "sql-study";}
  public int getLevel(){return 2;}
  public boolean isStudyList(){return true;}
  public boolean isExpandable(){return true;}
  public void initFields(){
    initFields(defaultFields,defaultFieldNames);
    fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Query.procedure",true));
  }
  public void expand(DefaultMutableTreeNode node,int flags)
  {
    if (!(node instanceof PatientTreeNode)) return;
    PatientTreeNode pnode = (PatientTreeNode)node;
    SQLSeriesList exp = (SQLSeriesList)getExpansionInstance(pnode.toString());
    expanding(exp, pnode, flags);
  }
  /**
   * The Study UID is trimmed and stored under [0x0020][0x000d], the key that SQLSeriesList.doQuery
   * requires.
   */
  public QueryListModel getExpansionInstance(String value)
  {
    Hashtable newParams = getParamsCopy();
    newParams.put("[0x0020][0x000d]",getFields().getFieldValue(value, "Study UID").trim());//uid
    SQLSeriesList exp = new SQLSeriesList(getLastQuery(),newParams);
    exp.setProxy(getProxy());
    exp.setLogin(login);
    exp.setServices(services);
    exp.setName(getName()); // help name the tree object
    return exp;
  }
  public void nodeCreated(DefaultMutableTreeNode node) {
    if (!(node instanceof PatientTreeNode)) return;
  }
  /**
   * Three keys, the same whatever modifyOnly is; [0x0010][0x0020] is the one doQuery reads as the
   * patient id.
   */
  public String[] getParameterNames( boolean modifyOnly ) {
    String names[] = new String[3];
    names[0] = "[0x0008][0x2111]";
    names[1] = "[0x0010][0x0020]";
    names[2] = "[0x0010][0x0010]";
    return names;
  }
  public void doQuery(String query) throws QueryException {
    removeAllElements();
    if (!determinedFields) {
      useProcedure = usesProcedure();
      determinedFields=true;
    }
    setQuery(query);
    String pid = getParameter("[0x0010][0x0020]");
    if (pid == null || pid.equals("null") || pid.trim().length()==0) pid="";
    String name = getParameter("[0x0010][0x0010]");
    if (name == null || name.equals("null") || name.trim().length()==0) name="";
    Connection con = null;
    try {
      // A missing patient id throws, and the catch below traces it and rewraps it.
      if (pid.length()<=0) {
        throw (new QueryException("SQLStudyList: no pid"));
      }
      // doubles single quotes so the id cannot end the SQL string literal
      String safePid = pid.replace("'", "''");
      String sql;
      if (useProcedure)
        sql= "Select stuid,studat,studes,stuinsuid,proc FROM StudyLevel WHERE PatParent='"+safePid+"'";
      else
        sql= "Select stuid,studat,studes,stuinsuid FROM StudyLevel WHERE PatParent='"+safePid+"'";
      con = openConnection();
      // With no connection the list is left empty and no error is raised.
      if (con==null) return;
      Statement st = con.createStatement();
      if (st.execute(sql)) {
        ResultSet rs = st.getResultSet();
        if (useProcedure) {
          while (rs.next()) {
            // studes fills the Procedure range and stuinsuid the UID range; when read, proc is
            // appended after them at offset 150.
            String str=ListFields.padField(rs.getString(1),20)
              + ListFields.padField(rs.getString(2),10)
              + ListFields.padField(rs.getString(3),20)
              + ListFields.padField(rs.getString(4),100)
              + ListFields.padField(rs.getString(5),20);
            addFixedElement(str);
          }
        } else {
          while (rs.next()) {
            String str=ListFields.padField(rs.getString(1),20)
              + ListFields.padField(rs.getString(2),10)
              + ListFields.padField(rs.getString(3),20)
              + ListFields.padField(rs.getString(4),100);
            addFixedElement(str);
          }
        }
      }
    } catch (Exception e) {
      NCaseUI.trace("SQLStudyList","sql query exception "+e,2);
      try { con.close();} catch (Exception eee) {}
      throw (new QueryException("sql statement failed",e));
    }
    try {
        con.close();
    } catch (Exception eee) {}
  }
}
