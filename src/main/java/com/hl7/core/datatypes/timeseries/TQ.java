/*
 * Holds a timing/quantity value, built either from parsed text or from a quantity and start/end
 * times, and renders it back to HL7 text. Parsing keeps the raw field and sets original. After
 * that, getHL7String returns the raw text unchanged and ignores later setters. Otherwise compNum
 * records the highest component position filled so far. getHL7String then writes components 1
 * through compNum and leaves unset ones empty.
 */
package com.hl7.core.datatypes.timeseries;

import com.hl7.core.DataManager;
import com.hl7.core.datatypes.datetime.TS;
import com.hl7.core.datatypes.numerical.CQ;

public class TQ {

	private boolean original = false;
	/**
	 * Highest component position filled: 1 for quantity, 4 for start time, 5 for end time. Each
	 * guarded assignment only ever raises it, so setting the start time after the end time keeps
	 * it at 5.
	 */
	private int compNum = 0;

	// Composing components
	private CQ quantity = null;
	private String duration = null;
	private TS startDateTime = null;
	private TS endDateTime = null;

	private String field = null;

	//Protected constructor
	protected TQ(){

	}

	public TQ(CQ txt, TS startDateTime) {
		this.quantity = txt;
		compNum = (compNum < 1 && txt != null) ? 1 : compNum;

		this.startDateTime = startDateTime;
		compNum = (compNum < 4 && startDateTime != null) ? 4 : compNum;
	}

	public TQ(String field, String fS, String cS) {
		parseMessage(field, fS, cS);
	}

	private void parseMessage(String field, String componentSeparator, String subComponentSeparator){
		if (field == null || componentSeparator == null)
			return;

		original = true;
		this.field = field;

		String[] components = DataManager.split(field, componentSeparator);

		if (components.length > 0){
			// Only the first component becomes a quantity; the remaining components survive only
			// in the stored raw field.
			quantity = CQ.newInstance(components[0], subComponentSeparator);
			compNum = 1;
		}

		components = null;
	}

	public void setStartTime(String startTime, String timeFormat, String cS){
		startDateTime = TS.newInstance(startTime, timeFormat, cS);
		compNum = (compNum < 4 && startTime != null) ? 4 : compNum;
	}

	public void setEndTime(String endTime, String timeFormat, String cS){
		endDateTime = TS.newInstance(endTime, timeFormat, cS);
		compNum = (compNum < 5 && endTime != null) ? 5 : compNum;
	}

	public String getHL7String(String fieldSeparator, String componentSeparator){
		if (original)
			return field;

		// With no component set, two double-quote characters are returned, which is HL7's explicit
		// null.
		if (compNum == 0)
			return "\"\"";

		field = (quantity != null) ? quantity.getHL7String(componentSeparator, componentSeparator) : "";

		// Example: with a quantity and a start time set, compNum is 4. The output is the quantity,
		// a separator, a second separator, an empty duration, a third separator and then the start
		// time.
		if ( compNum > 1){
			field += fieldSeparator;

			if (compNum > 2){ //Duration
				field += fieldSeparator + ((duration != null)  ? duration : "");

				if (compNum > 3){ //Start Date/Time
					field += fieldSeparator + ((startDateTime != null) ? startDateTime.getHL7String(componentSeparator, null) : "");

					if (compNum > 4)//End Date/Time
						field += fieldSeparator + ((endDateTime != null) ? endDateTime.getHL7String(componentSeparator, null) : "");
				}
			}
		}

		return field;
	}

	public static TQ newInstance(String startTime, String endTime, String timeFormat, String separator){
		TQ tq = new TQ();
		tq.setStartTime(startTime, separator, separator);
		tq.setEndTime(endTime, separator, separator);

		return tq;
	}

	public static TQ newInstance(CQ quantity, TS startDateTime){
		return new TQ(quantity, startDateTime);
	}

	public static TQ newInstance(String field, String fS, String cS){
		if (field == null || fS == null) 
			return null;
		return new TQ(field, fS, cS);
	}
}
