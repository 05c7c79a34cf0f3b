package ncase.query;

import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.swing.BasicListModel;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/*
 * MergedQueryList
 *
 * Simple: the results of a number of other QueryList's
 *
 **/

public class MergedQueryList extends DefaultListModel {
	/**
	 * Sub-models whose rows are merged here. Null once disposed, and every method checks for that.
	 */
	private QueryListModel [] places;
	private ErrorListModel queryErrors; // errors collected from the sub queries during the last query

	public MergedQueryList(QueryListModel [] linames,Hashtable parameters) {
		// The list is built from sub-model results and is never queried directly.
		super("merge",parameters,false);
		
		places=linames;
		
		initFields();
		
		loadSubQueryResults();
	}
	
	/**
	 * Get merged lists level in tree
	 * @return the Merged list is a study level list
	 */
	public int getLevel() {
		return 2;
	}
	
	/**
	 * Query list style:
	 * The merged queries produced by this object are a list of studies
	 * @return true
	 */
	public boolean isStudyList() {
		return true;
	}
	
	public void initFields() {
		// Returns without building fields while places is still unset.
		if (places==null) { // yup.. can happen on 1st call
			return;
		}
		
		fields=new ListFields();
		ListField field;
		ListField subField;
		int nextStart=0;
		
		// Index field with width 4, occupying columns 0 to 3. Every merged row carries its own
		// position here.
		field=new ListField(0,4,0);
		field.setName("Index");
		field.setVisible(true);
		fields.addField(field);
		nextStart+=field.length();
		
		ListFields sublfs;
		
		for (int j=0;j<places.length;j++) { // go through each model (places)
			// associated with us, getting their fields
			
			sublfs=places[j].getFields();
			
			for (int k=0;k<sublfs.getNumberOfFields();k++) {
				subField=sublfs.getField(k);
				
				// Scheduled date/time fields are folded into the study date/time fields
				
				if (fields.getFieldIndex(normalizeField(subField.getName()))<0) { // is the field new?
					field=subField.copyField();
					field.setName(normalizeField(subField.getName()));
					
					int fieldLength=field.length();
					
					// Fields are packed end to end. For example, after Index (4 wide) a 10 wide
					// field covers columns 4 to 13.
					field.setStart(nextStart);
					field.setEnd(nextStart+(fieldLength-1));
					field.setFieldIndex(fields.getNumberOfFields());
					nextStart+=fieldLength;
					
					fields.addField(field);
				}
			}
		}
		
		// Keeps a copy of the computed layout as the original layout.
		originalFields = (ListFields) fields.clone(); // keep a copy of the initial layout
	}
	
	private String normalizeField(String fn) {
		if ("Scheduled Date".equalsIgnoreCase(fn)) { // XXX hack
		// definitely need some more generic mapping at this point
			return "Study Date";
		}
		
		if ("Scheduled Time".equalsIgnoreCase(fn)) {
			return "Study Time";
		}
		
		return fn;
	}
	
	private String otherFieldName(String fn) {
		if ("Study Date".equalsIgnoreCase(fn)) { // 'other' in normalizeField()
			return "Scheduled Date";
		}
		
		if ("Study Time".equalsIgnoreCase(fn)) {
			return "Scheduled Time";
		}
		
		return fn;
	}
	
	// Load merged items
	public void loadSubQueryResults() {
		removeAllElements();
		
		if (places==null) {
			return;
		}

		for (int j=0;j<places.length;j++) {
			for (int k=0;k<places[j].getSize();k++) {
				addElement((String)places[j].getElementAt(k),places[j]); 
			}
		}
		
		// The rows come from results the sub-models already hold, so loading counts as complete.
		percentThru=100;
	}
	
	public void setFieldPreferences(String fieldPrefs) {
		super.setFieldPreferences(fieldPrefs);
		
		if (places==null) {
			return;
		}
		
		for (int i=0;i<places.length;i++) {
			places[i].setFieldPreferences(fieldPrefs);
		}
	}
	
	// always disposes the sub query models too
	public void dispose() {
		dispose(true);
	}
	
	// dispose doesn't dispose the other QueryListModel objects
	// unless asked to do so
	public void dispose(boolean killEmAll) {
		if (killEmAll && places!=null) {
			for (int z=0;z<places.length;z++) {
				try {
					places[z].dispose();
				} catch (Exception e) {
				}
			}
		}
		
		places=null;
		super.dispose();
	}
	
	// only refreshed on demand for merged
	// but.. a merged of merged might be possible..
	public boolean getUpdating() {
		if (queryActive()) {
			return true;
		}
		
		if (places==null) {
			return false;
		}
		
		for (int i=0;i<places.length;i++) {
			if (places[i] instanceof BasicListModel) {
				if (((BasicListModel)places[i]).queryActive()) {
					return true;
				}
			} else {
				System.out.println("MergedQueryList cannot check status of "+places[i]);
			}
		}
		
		return false;
	}
	
	// Turn the crank...
	private void doSubQuery() {
		// XXX locking really needs sorting out here..

		removeAllElements(); // idx set to 0
		
		QueryListModel subQuery=null;
		int endat; // number of queries to perform, basically
		
		// Copies the length under the lock, so a later dispose that nulls places cannot change the
		// loop bound.
		synchronized (this) {
			if (places==null) {
				return;
			}
			
			endat=places.length;
		}
		
		if (endat==0) {
			return;
		}
		
		for (int i=0;i<endat;i++) { // limit the loop to the places.length
		// that was there when we started
			try {
				subQuery=places[i];
				
				subQuery.setParameters(getParameters());
				
				places[i].doQuery();
			} catch (Exception e) {
				// With a null subQuery there is no model to record an error against, so the whole
				// query stops.
				if (subQuery==null) {
					NCaseUI.trace("MergedQueryList","doSubQuery "+i+" "+"Null query...",3);
					return;
				} else {
					NCaseUI.trace("MergedQueryList","doSubQuery "+i+" "+subQuery.getLastQuery()+"<"+e+">"+subQuery,2);
					
					// step the exception up through the caching system and out to the GUI
					if (queryErrors==null) {
						// Only the first failing sub-query is passed to the error model's
						// constructor. Later failures are added as messages.
						queryErrors=new ErrorListModel(subQuery);
					}
					
					queryErrors.addElement("MergedQueryList.doSubQuery "+i+" "+subQuery.getLastQuery()+"<"+e+">"+subQuery);
				}
			}
			
			// Stops once the loop meets a null subQuery, so later places are never read.
			if (subQuery==null) {
				return;
			}
			
			try {
				synchronized (subQuery) { // This can be a problem if the UI is using
					// subQuery also.. currently no way to be sure
					
					int sz=subQuery.getSize();
					
					for (int j=0;j<sz;j++) { 
						addElement((String)subQuery.getElementAt(j),subQuery);
					}
					
					// With 4 places, the value after each step is 24, 49, 74 and 99. doQuery sets
					// it to 100 when done.
					percentThru=(i+1)*100/endat-1;
				}
			} catch (Exception e) { // getSize probably, if other query performed
			// at same time
				NCaseUI.trace("MergedQueryList","doSubQuery - concurrent query? "+e,3);
			}
		}
	}
	
	/**
	 * Get up to date merged list
	 */
	public synchronized void doQuery(String line) {
		// A query that arrives while one is active is dropped rather than queued.
		if (queryActive()) {
			return;
		}
		
		// Errors reset on each query, so getErrors reports only the last run.
		queryErrors=null;
		
		setUpdating(true);
		
		long startTs=System.currentTimeMillis();
		
		doSubQuery();
		
		percentThru=100;
		setUpdating(false);
		
		long endTs=System.currentTimeMillis();
		double took=((double)(endTs-startTs))/1000;
		lastQueryTook=took;
	}
	
	/**
	 * Get up to date merged list
	 */
	public void doQuery() {
		doQuery(getLastQuery());
	}
	
	public ErrorListModel getErrors() {
		return queryErrors;
	}
	
	/**
	 * Merged lists are not relevent to any notion of query process
	 * @return always "Merged"
	 */
	public String getQueryProcess() {
		return "Merged";
	}
	
	/**
	 * Merge list is not deleteable
	 * @return false
	 */
	public boolean isDeletable(String line) {
		return false;
	}
	
	/**
	 * Add elements lines from the given QueryListModel
	 * @param line formatted String line representing Merged entry
	 * @param subList the QueryListModel the entry is from
	 */
	public void addElement(String line,QueryListModel subList) {
		if (line==null || subList==null) {
			NCaseUI.trace("MergedQueryList","addElement: null line or model",2);
			return;
		}
		
		ListFields subLfs=subList.getFields();
		
		if (subLfs==null) { // XXX something else broke
			NCaseUI.trace("MergedQueryList","addElement: no model fields",2);
			return;
		}
		
		ListFields lfs=getFields();
		
		String mline="";
		ListField field;
		String val;
		int size=size();
		
		for (int k=0;k<lfs.getNumberOfFields();k++) { // pick it apart into fields, with padding
			field=lfs.getField(k);
			
			String fn=field.getName();
			
			if ("Index".equals(fn)) {
				// The row's position before it is added, which becomes its cache slot at
				// setCachedObject below.
				val=size+""; // it isn't in the other models fields.. use the position in this list
			} else {
				val=subLfs.getFieldValue(line,fn);
			}
			
			// A model that only knows Scheduled Date/Time still supplies Study Date/Time, and the
			// reverse.
			if (val==null) { // try the scheduled/study counterpart of the field
				val=subLfs.getFieldValue(line,otherFieldName(fn));
				
				if (val==null) {
					val="";
				}
			}
			
			// Every field is padded to its width, so the Index value can be read back by position.
			mline+=ListFields.padField(val,field.length());
		}
		
		addFixedElement(mline);
		
		// Keeps the source line and model, so expansion can be handed back to that model.
		setCachedObject(new MergedEntry(line,subList),size);
	}
	
	/**
	 * Do an expansion
	 * @param node the origin tree node
	 * @param expansionLevel level of structure to expand to 
	 */
	public void expand(DefaultMutableTreeNode node,int expansionLevel) {
		if (!(node instanceof PatientTreeNode)) {
			return;
		}
		
		PatientTreeNode ptn=(PatientTreeNode)node;
		
		DefaultListModel nextQl=(DefaultListModel)getExpansionInstance(ptn.toString());
		
		if (nextQl==null || nextQl.getRetrieving()) {
			// XXX should have an "Expanding bar.. thing"
			return;
		}
		
		expanding(nextQl,ptn,expansionLevel);
	}
	
	// Should pass this sort of thing to the sub query
	/**
	 * Simple expansion test.
	 * Fails to consider if expanding deeper than fields represents
	 * @param val String entry
	 */
	public boolean isExpandable(String val) {
		return true;
	}
	
	/**
	 * Gets the expansion instance from the sub query the given entry is from
	 * @param key String line from merged query
	 */
	public QueryListModel getExpansionInstance(String key) {
		ListFields flist=getFields();
		// The Index value parsed from the merged line selects the cached entry. A bad or missing
		// index returns null.
		String idxStr=flist.getFieldValue(key,"Index");
		
		try {
			int idx=Integer.parseInt(idxStr);
			MergedEntry me=(MergedEntry)cachedElementAt(idx);
			
			return me.model.getExpansionInstance(me.entry);
		} catch (Exception e) { // error or no more deep structure
			NCaseUI.trace("MergedQueryList","getExpansionInstance:"+e,2);
		}
		
		return null;
	}
	
	/**
	 * Output useful trace data
	 * @return useful trace data
	 */
	public String toString() {
		String s="MergedQueryList[Entries="+size()+",";
		
		if (places==null) {
			return s+"No Queries]";
		}
		
		s+="Queries="+places.length;
		
		for (int i=0;i<places.length;i++) {
			s+=",Q["+i+"]{"+places[i].size()+","+places[i].getUpdating()+"}="+places[i];
		}
		
		s+="]";
		return s;
	}
	
	/**
	 * Simple wrapper class used in caching sub query results
	 * @see QueryListModel
	 */
	private class MergedEntry {
		public QueryListModel model;
		public String entry;
		
		public MergedEntry(String s,QueryListModel ql) {
			entry=s;
			model=ql;
		}
	}
}
