/*
 * Holds one procedure's code, name, modality, body part and duration, plus optional order, study
 * and group references set after construction. Each constructor trims its string arguments, so a
 * null string throws NullPointerException. Body part defaults to "" and duration to 0.
 */
package ncase.util;

/**
 * Procedure code: code, description and modality.
 *
 *
 * @see	ProcedureGroup
 *
 */
public class ProcedureCode
{
	public String code;
	public String name;
	public String modality;
	public String bodypart;
	public int duration;

	private String orderRef = null;
	private String studyRef = null;
	private String studyID = null;
	
	public ProcedureCode(String code, String name, String modality){
		this.code = code.trim();
		this.name = name.trim();
		this.modality = modality.trim();
		this.duration = 0;
		this.bodypart = "";
	}
	public ProcedureCode(String code, String name, String modality, String bodypart){
		this.code = code.trim();
		this.name = name.trim();
		this.modality = modality.trim();
		this.duration = 0;
		this.bodypart = bodypart.trim();
	}
	public ProcedureCode(String code, String name, String modality, int duration){
		this.code = code.trim();
		this.name = name.trim();
		this.modality = modality.trim();
		this.bodypart = "";
		this.duration = duration;
	}
	public ProcedureCode(String code, String name, String modality, String bodypart, int duration){
		this.code = code.trim();
		this.name = name.trim();
		this.modality = modality.trim();
		this.bodypart = bodypart.trim();
		this.duration = duration;
	}

	public String toString(){
		return "ProcedureCode["+ code +"="+ name +","+ modality +","+ bodypart +"]";
	}
	/**
	 * Compares the toString forms, so codes match when code, name, modality and body part match;
	 * duration and the three references play no part.
	 */
	public boolean equals(Object o ){
		return (o instanceof ProcedureCode) && (o.toString()).equals(this.toString());
	}
	public void setOrderReference(String orderRef){
		// A blank or whitespace-only reference is stored as null, null stays null, and any other
		// value is kept untrimmed.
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
	public void setStudyReference(String studyRef){
		if ( null != studyRef && studyRef.trim().length() < 1 ){
			this.studyRef = null;
		}
		else{
			this.studyRef = studyRef;
		}
	}

	public String getStudyReference() {
		return studyRef;
	}
	public void setGroupReference(String studyID){
		// Unlike the order and study setters, the exact string "0" also clears the group
		// reference; " 0 " with spaces is kept.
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
}
