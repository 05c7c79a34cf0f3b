/*
 * Holds one order's codes, status and milestone dates and times as public string fields that
 * callers set directly, and toString joins them into one bracketed, comma-separated line.
 */
package ncase.util;

public class OrderSummary {
	public String accession = null;
	public String procCode = null;
	public String currentStatus = null;
	public String referrerCode = null;
	public String referralSource = null;

	/**
	 * Date and time fields start as the string "0" rather than null, so toString prints 0 for any
	 * milestone never assigned.
	 */
	public String studyDate = "0";
	public String studyTime = "0";
	public String bookedDate = "0";
	public String referralDate = "0";
	public String attendDate = "0";
	public String attendTime = "0";
	public String startScanDate = "0";
	public String startScanTime = "0";
	public String completeDate = "0";
	public String completeTime = "0";

	public OrderSummary(	String accession, 
							String procCode,
							String referrerCode,
							String referralSource ) {
		this.accession = accession;
		this.procCode = procCode;
		this.referrerCode = referrerCode;
		this.referralSource = referralSource;
	}

	/**
	 * Each time comes before its date from attendTime onward, and currentStatus comes last,
	 * printing null until assigned.
	 */
	public String toString() {
		return  "OrderSummary["							+
				accession + "," 			+
				procCode + "," 			+
				referrerCode + "," 		+
				referralSource + ","		+
				studyDate + ","			+
				studyTime + ","			+
				referralDate + ","			+
				bookedDate + ","			+
				attendTime + ","			+
				attendDate + ","			+
				startScanTime + ","		+
				startScanDate + ","		+
				completeTime + ","		+
				completeDate + ","		+
				currentStatus + "]";
	}

}
