/*
 * Provides a list model that shows an error instead of query results. It is built either around a
 * query model, whose last query appears in the single column header, or around an error text that
 * becomes its only element. initFields names that one column "ERROR:" followed by the query
 * string, with the password part of a connection URL replaced by "*". All status, icon and format
 * getters return empty or null values, and both runQuery methods throw, so the model can be shown
 * but never re-run.
 */
package ncase.query;

import javax.swing.Icon;

import ncase.swing.BasicListModel;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.QueryException;

/**
 * List model holding an error instead of query results.
 */

public class ErrorListModel extends BasicListModel {

    /***********************************************************
     * MEMBERS
     ***********************************************************/
    protected QueryListModel errorQuery; // error log query
    protected String error; // last error


    /***********************************************************
     * CONSTRUCTORS
     ***********************************************************/

    /**
     * Constructor
     */
    public ErrorListModel(QueryListModel queryModel) {
        // The query model is stored before initFields runs, because initFields reads its last
        // query for the column header.
        errorQuery = queryModel;
        initFields();
    }

    /**
     * No query model is set here, so the header reads "ERROR:Query not Created" and the error text
     * is the only list element.
     */
    public ErrorListModel(String errorStr) {
        error = errorStr;
        initFields();
        this.addElement(errorStr);
    }
    /***********************************************************
     * METHODS
     ***********************************************************/

    public void initFields() {
        fields = new ListFields();
        ListField field=new ListField(0,256,0);
        String qString=null;
        if (errorQuery!=null) qString = errorQuery.getLastQuery();
        else qString = "Query not Created";
        if (qString == null) qString="Incomplete query";
        else {
            int p1,p2;
            if ((p1=qString.indexOf("://"))>0 && (p2=qString.indexOf(":",p1+3))>0) {
                // hide the password part of the connection URL
                int p3 = qString.indexOf("@",p2+1);
                String newStr=qString.substring(0,p2+1)+"*";
                if (p3>0) newStr += qString.substring(p3);
                qString=newStr;
            }
        }
        field.setName("ERROR:"+qString);
        fields.addField(field);
    }

    public String getStatus(int index) {
        return "";
    }

    /**
     * get status of the object
     */
    public String getStatus(String patid) {
        return "";
    }
    /**
     * get status names of the object
     */
    public String[] getStatusNames(String patid) {
        return null;
    }
    /**
     * get status edit names
     */
    public String[] getStatusEditNames(String patid) {
        return null;
    }
    public javax.swing.Icon[] getStatusIcons(String patid) {
        return null;
    }
    /**
     * returns format for date pattern
     */
    public String getDateFormat() {
        return null;
    }
    /**
     * returns the field name which is used for hard ordering
     */
    public String getOrderField() {
        return "ERROR";
    }
    public int getLevel() {
        return 0;
    }
    public String getQueryProcess() {
        return "error log";
    }
    /**
     * get query string from last query
     */
    public String getLastQuery() {
        // The wrapped query model takes precedence; the stored error text is only returned when
        // there is no query model.
        if (errorQuery!=null) return errorQuery.getLastQuery();
        return error;
    }

    public boolean canBeQueried() {
        return false;
    }
    public void runQuery(QueryResultListener qrl)
            throws ncase.util.QueryException {
        throw new QueryException("ErrorListModel: Cannot repeat a query",null);
    }
    public void runQuery(String qString,QueryResultListener qrl)
            throws ncase.util.QueryException {
        throw new QueryException("ErrorListModel: Cannot run a query",null);
    }

    public boolean isDataList() { return false;};
    public boolean isExpandable(String patid) {
        return false;
    }
    public boolean isDisplayable(String patid) {
        return false;
    }
    public String toText() {
        return "ErrorListModel:"+getLastQuery();
    }
    public String getLastError() {
        int i = getSize();
        // With no elements, the result is the last query followed by the error in angle brackets.
        // Otherwise it is the newest element, which for the text constructor is the error string
        // itself.
        if (i<1) return getLastQuery()+" <"+error+">";
        return (String)getElementAt(i-1);
    }

    public void dispose() {
        super.dispose();
        try {
            // errorQuery is null when the text constructor was used; the resulting exception is
            // caught and ignored.
            errorQuery.dispose();
        } catch (Exception ex) {}
        error=null;
    }
}
