package ncase.query;

import java.util.Vector;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Field;
import ncase.hl7.Hl7Message;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder {
	
	private Hdr parseObservationRequest(int groupIndex, Hl7Message msg, String action) throws Hl7Exception {
		Hdr hdr = new Hdr();
		
		// 1 Set Id, Observation Request
		String ACC1 = msg.getString(groupIndex, "OBR", 1);
		
		String accession = getFillerNumber(hdr, msg, groupIndex, msg.getMessageClass());
		
		// When enabled for the calling AE, the accession becomes "X"+OBR-1+"-"+filler, e.g. set 2
		// with filler 555 gives "X2-555".
		if (getPrefixAccessionWithSetID(msg.getCallingAE()))
			hdr.put("[0x0008][0x0050]", "X"+ACC1+"-"+accession);
		else hdr.put("[0x0008][0x0050]", accession);
		
		// 24 Diagnostic Service ID
		String diagnosticServiceId = msg.getComponent(groupIndex, "OBR", 24, 0, 0);
		
		String examCode = "";
		String examDesc = "";
		String examVers = "";
		String codingScheme = "";
		
		// 4 Universal Service ID
		Hl7Field hl7Field = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0040][0x1001]", msg.getMessageClass());
		
		if (hl7Field != null) {
			if (hl7Field.getComponentCount() > 0) {
				examCode = msg.getComponent(groupIndex,
						hl7Field.getSeg(), hl7Field.getField(),
						hl7Field.getRepeatIndex(), hl7Field.getComponent(0));
			} else {
				examCode = msg.getComponent(groupIndex,
						hl7Field.getSeg(), hl7Field.getField(),
						hl7Field.getRepeatIndex(), 0);
			}
		} else {
			examCode = msg.getString(groupIndex, "OBR", 4);
		}
		
		// With no exam code from the mapping or OBR-4, the code falls back to OBX-3. If that is
		// also empty, XO, CA and HD may borrow the code from an existing order. Any other action
		// gets "NONE"/"UNSPECIFIED EXAM".
		if ( examCode.length() < 1 ) {
			//
			// No exam code
			//
			// 3 Observation Identifier
			String obxExamCode = msg.getString(groupIndex, "OBX", 3);
			
			if ( obxExamCode.length() < 1 ) {
				
				if ("XO".equals(action) || "CA".equals(action) || "HD".equals(action)) {
					//
					// There is allowed to be no exam code or description for a change
					//
					// Try to identify the existing order and update from it
					//
					String patId = getPatientId(msg);
					
					String[] accessions = 
						listOrdersWithAccessionNum(patId,accession);
					
					// If no order matches, the message still goes through under the placeholder
					// exam instead of failing. More than one match, or an order with no details or
					// no exam code, throws instead.
					if (accessions == null || accessions.length < 1) {
						
						NCaseUI.trace("PJRisClient",
								"parseObservationRequest - "+action+" could not find an existing order" +
										" for "+patId+" in "+msg.getInstancePath(),2);
						examCode = "NONE";
						examDesc = "UNSPECIFIED EXAM";
					} else {
						if (accessions.length > 1) {
							
							throw new Hl7Exception(action+" without exam details" +
									" references more than 1 exam"+accession+" @"+msg.getInstancePath());
							
						}
						
						Hdr ohdr = getOrderDetails(accessions[0]);
						if (ohdr == null || ohdr.size() < 1) {
							
							throw new Hl7Exception(action+" could not change the referenced order"
									+" "+accession+" @"+msg.getInstancePath());
						} 
							
						examCode = ohdr.getString("[0x0040][0x1001]","");
						if (examCode.length() < 1) {
							throw new Hl7Exception(action+" referenced order "+accession+" has no exam code @"+msg.getInstancePath());
						}
						examDesc = ohdr.getString("[0x0008][0x1030]","");
						
					}
				} else {  
					
					examCode = "NONE";
					examDesc = "UNSPECIFIED EXAM";
				
				}
			} else {
				
				// 3 Observation Identifier
				examCode = msg.getComponent(groupIndex, "OBX", 3, 0, 0);
				
				// 3 Observation Identifier
				examDesc = msg.getComponent(groupIndex, "OBX", 3, 0, 1);
				
				// 3 Observation Identifier
				codingScheme = msg.getComponent(groupIndex, "OBX", 3, 0, 2);
				
			}
			examVers = "1.0";
			
		} else {
			
			// This repeats the mapping lookup from above so the code is read component by
			// component. OBR-4 falls back to component 0, while the first read took the whole
			// field.
			Hl7Field hl7Field1 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0040][0x1001]", msg.getMessageClass());
			
			if (hl7Field1 != null) {
				if (hl7Field1.getComponentCount() > 0) {
					examCode = msg.getComponent(groupIndex,
							hl7Field1.getSeg(), hl7Field1.getField(),
							hl7Field1.getRepeatIndex(), hl7Field1.getComponent(0));
				} else {
					examCode = msg.getComponent(groupIndex,
							hl7Field1.getSeg(), hl7Field1.getField(),
							hl7Field1.getRepeatIndex(), 0);
				}
			} else {
				// 4 Universal Service ID
				examCode = msg.getComponent(groupIndex, "OBR", 4, 0, 0);
			}
			
			Hl7Field hl7Field2 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0032][0x1060]", msg.getMessageClass());
			
			if (hl7Field2 != null) {
				if (hl7Field2.getComponentCount() > 0) {
					examDesc = msg.getComponent(groupIndex,
							hl7Field2.getSeg(), hl7Field2.getField(),
							hl7Field2.getRepeatIndex(), hl7Field2.getComponent(0));
				} else {
					examDesc = msg.getComponent(groupIndex,
							hl7Field2.getSeg(), hl7Field2.getField(),
							hl7Field2.getRepeatIndex(), 0);
				}
			} else {
				// 2 Text
				
				examDesc = msg.getComponent(groupIndex, "OBR", 4, 0, 1);
			}
			
			Hl7Field hl7Field3 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0008][0x0102]", msg.getMessageClass());
			
			if (hl7Field3 != null) {
				if (hl7Field3.getComponentCount() > 0) {
					codingScheme = msg.getComponent(groupIndex,
							hl7Field3.getSeg(), hl7Field3.getField(),
							hl7Field3.getRepeatIndex(), hl7Field3.getComponent(0));
				} else {
					codingScheme = msg.getComponent(groupIndex,
							hl7Field3.getSeg(), hl7Field3.getField(),
							hl7Field3.getRepeatIndex(), 0);
				}
			} else {
				// 3 Name Of Coding System
				codingScheme = msg.getComponent(groupIndex, "OBR", 4, 0, 2);
			}
			
			examVers = "1.0";
		}
		
		// An empty coding scheme is stored as "LOCAL", so add and update never get a blank scheme.
		if (codingScheme.length() < 1) {
			
			codingScheme = "LOCAL";
			
		} 
		
		// 13 Relevant Clinical Information
		
		String patComment = "";
		
		Hl7Field hl7Field4 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0032][0x4000]", msg.getMessageClass());
		
		if (hl7Field4 != null) {
			if (hl7Field4.getComponentCount() > 0) {
				patComment = msg.getComponent(groupIndex,
						hl7Field4.getSeg(), hl7Field4.getField(),
						hl7Field4.getRepeatIndex(), hl7Field4.getComponent(0));
			} else {
				patComment = msg.getComponent(groupIndex,
						hl7Field4.getSeg(), hl7Field4.getField(),
						hl7Field4.getRepeatIndex(), 0);
			}
		} else {
			patComment = msg.getString(groupIndex, "OBR", 13);
		}
		
		if (patComment.length() > 0) {
			
			hdr.put("[0x0032][0x4000]",convertHl7Text(patComment));
			
		} 
		
		//
		// date/time
		//
		String s = "";
		
		Hl7Field hl7Field6 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0008][0x0020]", msg.getMessageClass());
		
		if (hl7Field6 != null) {
			if (hl7Field6.getComponentCount() > 0) {
				s = msg.getComponent(groupIndex,
						hl7Field6.getSeg(), hl7Field6.getField(),
						hl7Field6.getRepeatIndex(), hl7Field6.getComponent(0));
			} else {
				s = msg.getComponent(groupIndex,
						hl7Field6.getSeg(), hl7Field6.getField(),
						hl7Field6.getRepeatIndex(), 0);
			}
		} else {
			// 27 Quantity/Timing - start date/time
			s = msg.getComponent(groupIndex, "OBR", 27, 0, 3);
		}
		
		// The study date comes from the mapping or OBR-27 component 3. It falls back to OBR-7 and
		// then ORC-7 component 3, and if all are empty date and time stay "0".
		if (s.length() == 0) {
			
			// 7 Observation Date/Time
			s = msg.getString(groupIndex, "OBR", 7);

		}
		
		if (s.length() == 0) {
			
			s = msg.getComponent("ORC", 7, 0, 3);
			
		}
		
		String date = "0";
		String time = "0";
		
		// Everything past the first 8 characters is the time, padded or cut to 6 digits. For
		// example "2024031509" gives time "090000" and "20240315093015123" gives "093015". A value
		// of 8 characters or fewer is taken whole as the date and leaves time at "0".
		if (s.length() > 8) {
			date = s.substring(0, 8); // YYYYMMDD
			time = s.substring(8);
			if (time.length() > 6) {
				time = time.substring(0, 6); // HHMMSS
				
			} else if (time.length() < 6) {
				time = (time+"000000").substring(0, 6);
			}
		} else if (s.length() > 0) {
			date = s;
		}
		
		// 0008/0020 Study Date
		hdr.put("[0x0008][0x0020]", date);
		
		// 0008/0030 Study Time
		hdr.put("[0x0008][0x0030]", time);
		
		// 0032/0034 Requested Procedure Date
		
		s = msg.getString(groupIndex, "OBR", 7);
		// OBR-7 is split the same way, but the time part is not padded or cut. An empty value
		// stores "0" for both date and time.
		if (s.length() > 8) {
			hdr.put("[0x0032][0x0034]", s.substring(0, 8));
			hdr.put("[0x0032][0x0035]", s.substring(8));
		} else if(s.length() > 0){
			hdr.put("[0x0032][0x0034]",s);
			hdr.put("[0x0032][0x0035]","0");
		} else {
			hdr.put("[0x0032][0x0034]","0");
			hdr.put("[0x0032][0x0035]","0");
		}
		
		String tmpDate_a = msg.getComponent(groupIndex,"OBX",14,0,3);

		if (tmpDate_a.length() > 0){
			hdr.put("[0x0040][0xa032]", tmpDate_a);
		}
		
		int requestDelay = 0;
		
		//
		// Request delay from ORC-7 compared to the study time
		//
		s = msg.getComponent("ORC",7,0,4);

		if (s.length() > 8){
			String tmpDate = s.substring(0,8);
			String tmpTime = s.substring(8);
			if(tmpTime.length() > 6) {
				tmpTime = tmpTime.substring(0, 6); // HHMMSS
				
			}
			// The delay is only taken when ORC-7 falls on the same date as the study and a study
			// time exists. Only values above 0 and up to 7200 are kept; anything else leaves the
			// delay at 0.
			if(tmpDate.equals(date) && (!time.equals("0"))) {
				int delay = DateUtil.timeDifference(time,tmpTime);
				if(delay > 0 && delay <= 7200) { // 2 hours max
					requestDelay = delay;
				}
			}
						
		}
		
		// OBR-24 gives the modality. When it is empty the modality is looked up from the exam
		// code, and "EC" is stored as "US".
		String modality = diagnosticServiceId;
		if ("".equals(modality)) {
			if (examCode.length() > 0)
				modality = this.getModalityOfProcedure(examCode);
		} else if ("EC".equals(modality)) {
			modality = "US";
		}
		
		hdr.put("[0x0008][0x0061]", modality);
		
		// A result of -1 adds the exam code, but only when "orderadde" is allowed, and throws
		// otherwise. A result of 1 updates it only when "orderupdatee" is allowed. Values above 1
		// and 0 leave the exam table untouched.
		int nonMatch = checkExamConflict(examCode, examDesc, requestDelay);
		// nonMatch can be -1 exam code not in db, or > 0 exam code does not match existing exam code
		String examType = "GENERIC";
		if("injection".equalsIgnoreCase(modality))
			examType = "INJECTION";

		if (nonMatch == -1) {
			if (getTakeAction("orderadde",msg.getCallingFacApp(),msg.getCalledAE(),msg.getMessageClass())) {
				
				NCaseUI.trace("PJRisClient","parseObservationRequest " +
						"ExamCode " + examCode + " < " + examDesc + "," + requestDelay +
						"> is New and will be added as a " + examType + " [" + modality +"]",3);
				
				if (!addExamCode(examCode, examDesc, modality, examType, codingScheme,
						examVers,requestDelay)) {
					
					throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
					"> not added to db");
				
				}
			} else{
				throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
				"> Not in db & not added");
			}
		} else if (nonMatch >= 1) {
			if (nonMatch == 1 && getTakeAction("orderupdatee",msg.getCallingFacApp(),msg.getCalledAE(),msg.getMessageClass())) {
				
				NCaseUI.trace("PJRisClient","parseObservationRequest " +
						"ExamCode " + examCode + " < " + examDesc + "," + requestDelay +
						"> does not match existing db definition",3);
				
				if (!updateExamCode(examCode, examDesc, modality, examType, codingScheme,
						examVers,requestDelay)) {
					
					throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
					"> not modified in db");
					
				}
			}
		}
		
		hdr.put("[0x0040][0x1001]", examCode);
		
		s = msg.getString(groupIndex, "OBR", 5);
		
		hdr.put("[0x0040][0x1003]",s);
		
		
		
		s = msg.getComponent(groupIndex, "OBR", 16, 0, 0);
		s = msg.getComponent(groupIndex, "OBR", 16, 0, 1);
		if(s.length() > 0) {
			hdr.put("[0x0032][0x1032]", s);
			// The hdr is new in this method and nothing has set this key yet, so OBR-16 component
			// 1 is also stored here whenever it is non-empty.
			String s1 = hdr.getString("[0x0040][0x2008]");
			if ( (s1==null) || s1.replace('^',' ').trim().length() < 1)
			hdr.put("[0x0040][0x2008]", s);
		}
		
		
		s = diagnosticServiceId;
		
		Hl7Field hl7Field5 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0032][0x1020]", msg.getMessageClass());
		
		if (hl7Field5 != null) {
			if (hl7Field5.getComponentCount() > 0) {
				s = msg.getComponent(groupIndex,
						hl7Field5.getSeg(), hl7Field5.getField(),
						hl7Field5.getRepeatIndex(), hl7Field5.getComponent(0));
			} else {
			    s = msg.getComponent(groupIndex,
						hl7Field5.getSeg(), hl7Field5.getField(),
						hl7Field5.getRepeatIndex(), 0);
			}
		} else {
			// Without a mapping, PV1-11 replaces the OBR-24 value and is also stored as the
			// institution name. An empty PV1-11 leaves the OBR-24 value.
			String pv1Location = msg.getString("PV1",11);
			
			if (pv1Location.length() > 0){
				
				s = pv1Location;
				hdr.put("[0x0008][0x0080]",s);// Institution Name
				
			}
			
		}
		
		hdr.put("[0x0032][0x1020]",s);
		
		String resultStatus = msg.getString(groupIndex, "OBR", 25);
		
		if (resultStatus != null && resultStatus.trim().length()>0) {
			
			hdr.put("[0x0038][0x0008]", resultStatus);
			
		}
		
		
		s = msg.getString(groupIndex, "OBX", 11);
		
		// OBX-11 is used first, with OBR-25 as the fallback. This key is written even when both
		// are empty.
		if (s.length() > 0) {
			
			hdr.put("[0x4008][0x0212]", s);
			
		} else {
			
			hdr.put("[0x4008][0x0212]", resultStatus);
			
		}
		
		String tmp_givenName;
		String tmp_othername;
		String tmp_middlename;
		String tmp_suffixname;
		String tmp_prefixname;
		
		msg.getComponent(groupIndex, "OBR", 32, 0, 0);
		
		tmp_givenName = msg.getComponent(groupIndex, "OBR", 32, 0, 1);
		
		tmp_middlename = msg.getComponent(groupIndex, "OBR", 32, 0, 2);
		
		tmp_prefixname = msg.getComponent(groupIndex, "OBR", 32, 0, 3);
		
		tmp_suffixname = msg.getComponent(groupIndex, "OBR", 32, 0, 4);
		
		tmp_othername = msg.getComponent(groupIndex, "OBR", 32, 0, 5);
		
		// The names are built as "given suffix^middle^prefix^other". The trim drops the space when
		// the suffix is empty, e.g. "ANN^B^DR^" for given ANN, middle B, prefix DR.
		hdr.put("[0x0008][0x1060]",((tmp_givenName + " " + tmp_suffixname).trim())+ "^" + tmp_middlename + "^" +
				tmp_prefixname + "^" + tmp_othername);
		
		
		msg.getComponent(groupIndex, "OBR", 35, 0, 0);
		
		tmp_givenName = msg.getComponent(groupIndex, "OBR", 35, 0, 1);
		
		tmp_middlename = msg.getComponent(groupIndex, "OBR", 35, 0, 2);
		
		tmp_prefixname = msg.getComponent(groupIndex, "OBR", 35, 0, 3);
		
		tmp_suffixname = msg.getComponent(groupIndex, "OBR", 35, 0, 4);
		
		tmp_othername = msg.getComponent(groupIndex, "OBR", 35, 0, 5);
		
		hdr.put("[0x4008][0x010a]",((tmp_givenName + " " + tmp_suffixname).trim())+ "^" + tmp_middlename + "^" +
				tmp_prefixname + "^" + tmp_othername);
		
		s = msg.getString(groupIndex, "OBR", 46);
		
		if (s.length() > 0) {
			
			// The "REF^" prefix and the last "^"-separated component are dropped. For example
			// "REF^A^B^C" becomes "A^B". A "^" at index 0 is kept.
			if(s.startsWith("REF^")) {
				s = s.substring(4);
			}  
			int i = s.lastIndexOf("^");
			if (i > 0)
				s = s.substring(0,i);
			hdr.put("[0x0009][0x4000]", s);
			
		}
		
		return hdr;
		
	}
	
	/**
	 * Only OBX-3 and OBX-5 are stored. The other OBX reads leave their values unused.
	 */
	private Hdr parseReport(int groupIndex, Hl7Message msg) throws Hl7Exception {
		Hdr hdr = new Hdr();
		
		msg.getString(groupIndex, "OBX", 1);
		msg.getString(groupIndex, "OBX", 2);
		
		String s = msg.getString(groupIndex, "OBX", 3);
		hdr.put("[0x0009][0x5051]", s);
		
		msg.getString(groupIndex, "OBX", 4);
		
		s = msg.getString(groupIndex, "OBX", 5);
		hdr.put("[0x0009][0x5052]", s);
		
		return hdr;
	}
		
	/**
	 * This always returns an empty list.
	 */
	public Vector getSites() {
		return new Vector();
	}


	
}
