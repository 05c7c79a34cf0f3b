/*
 * Gathers procedure codes into one ordered Vector, flattening nested groups by copying their codes
 * in, and carries a group ID plus order, study and group references. The reference setters store
 * null for blank input, and the group and study setters also for "0". Equality compares string
 * forms, which list each member's toString in order.
 */
package ncase.util;

import java.util.Vector;

/**
 * Group of procedure codes with order, study and group references.
 *
 * @see ncase.util.ProcedureCode
 * 
 */
public class ProcedureGroup
{
	private Vector procedures;
	private String orderRef = null;
	private String studyID = null;
	private String studyRef = null;
	private String groupCode = null;

	/**
	 * Array entries are taken in order: codes are appended, groups are flattened via mergeGroup,
	 * and any other entry is traced and skipped.
	 */
	public ProcedureGroup(Object[] code){
		procedures = new Vector();
		for ( int i=0; i<code.length; i++ ){
			if (code[i] instanceof ProcedureCode){
				procedures.addElement(code[i]);
			}
			else if (code[i] instanceof ProcedureGroup){
				mergeGroup( (ProcedureGroup) code[i]);
			}
			else{
				NCaseUI.trace("ProcedureGroup", "init - cannot include "+ code[i], 3);
			}
		}
	}
	/**
	 * Adds the object without a type check; mergeGroup and hasRealExam later cast every element to
	 * ProcedureCode.
	 */
	public ProcedureGroup(Object code){
		procedures = new Vector();
		procedures.addElement(code);
	}

	public void setGroupID(String groupCode){
		this.groupCode = groupCode;
	}
	public String getGroupID(){
		return this.groupCode;
	}
	/**
	 * Appends the other group's codes after the existing ones; duplicates are kept and the other
	 * group is left unchanged.
	 */
	public void mergeGroup(ProcedureGroup group){
		Vector codes = group.getGroup();
		for ( int i=0; i<codes.size(); i++){
			ProcedureCode code = (ProcedureCode) (codes.elementAt(i));
			procedures.addElement(code);
		}
	}
	public void addProcedure(Object code){
		procedures.addElement(code);
	}
	public Vector getGroup(){
		// Returns the internal Vector itself, so changes made through it alter this group.
		return procedures;
	}
	/**
	 * Non-generic procedure code found.
	 */
	public boolean hasRealExam(){
		//True if any code has a body part other than "GENERIC"
		Vector nameA = getGroup();
		if ( null == nameA ) return false;

		// Stops at the first code whose body part differs from "GENERIC" ignoring case; an empty
		// group gives false.
		for ( int i=0; i<nameA.size(); i++ ){
			if ( !"GENERIC".equalsIgnoreCase(((ProcedureCode) nameA.elementAt(i)).bodypart) ) return true;
		}
		return false;
	}
	public String toString(){
		String v = "ProcedureGroup[";
		for ( int i=0; i<procedures.size(); i++ ){
			v += "<"+ procedures.elementAt(i).toString() +">";
		}
		return v +"]";
	}
	public boolean equals(Object o ){
		return (o instanceof ProcedureGroup) && (o.toString()).equals(this.toString());
	}
	public void setOrderReference(String orderRef){
		if ( null != orderRef && orderRef.trim().length() < 1 ){
			this.orderRef = null;
		}
		else{
			this.orderRef = orderRef;
		}
	}
	public String getOrderReference() {
		return this.orderRef;
	}
	public void setGroupReference(String studyID){
		if ( null != studyID && (studyID.trim().length() < 1 || "0".equals(studyID)) ){
			this.studyID = null;
		}
		else{
			this.studyID = studyID;
		}
	}

	public String getGroupReference() {
		return this.studyID;
	}
	public void setStudyReference(String studyRef){
		// "0" clears the study reference here, though ProcedureCode.setStudyReference keeps it.
		if ( null != studyRef && (studyRef.trim().length() < 1 || "0".equals(studyRef)) ){
			this.studyRef = null;
		}
		else{
			this.studyRef = studyRef;
		}
	}

	public String getStudyReference() {
		return this.studyRef;
	}
}
