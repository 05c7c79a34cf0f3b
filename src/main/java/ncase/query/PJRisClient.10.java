package ncase.query;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Field;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7Tokenizer;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.EmptyStringTokenizer;
import ncase.util.EventRecorder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder
{
	/**
	 * Joins every non-blank repetition of an XTN field into one comma-separated string. A
	 * repetition that has component separators uses component 1 when it has text. Otherwise it is
	 * built from country, area and local number plus " ext " and the extension. If the local
	 * number is empty, the next component is used instead.
	 */
	private String parsePhoneNumber(String seg, Hl7Message msg)
	{
		String phoneNum = "";
		String tmpNum;
		String s;
		Hl7Tokenizer st = new Hl7Tokenizer(seg, msg.repeatChar, msg.escapeChar);
		int tc = st.countTokens();
		for (int i=0; i<tc; i++)
		{
			tmpNum = st.nextToken();
			if (tmpNum.trim().length() >= 1)
			{
				if (tmpNum.indexOf("^") >= 0)
				{
					EmptyStringTokenizer ct =
							new EmptyStringTokenizer(tmpNum, "^");
					try
					{
						// The tokenizer is walked in a fixed order: component 2 is skipped here,
						// and components 3 and 4 are skipped below. Removing any nextToken call
						// shifts country, area, local and extension onto the wrong components.
						s = ct.nextToken().trim();  //str 1 if it has text, use it
						ct.nextToken();
						if (s.length() < 1)
						{
							ct.nextToken();
							ct.nextToken();
							String country = ct.nextToken();
							String area = ct.nextToken();
							String local = ct.nextToken().trim();
							String ext = ct.nextToken();
							if (local.length() > 0)
							{
								tmpNum = (new StringBuffer().append(country).append(" ").append(area).append(" ").append(local)).toString().trim();
								if (ext!=null && ext.trim().length()>0)
								{
									tmpNum = (new StringBuffer().append(tmpNum).append(" ext ").append(ext)).toString();
								}
							}
							else
							{
								s = ct.nextToken();
								if (s!=null)
								{
									tmpNum = s;
									if (tmpNum.trim().length()<1)
									{
										// A repetition with no usable text adds nothing to the
										// list, so no empty entry and no stray comma appear.
										continue;
									}
								}
							}
						}
						else
						{
							tmpNum = s;
						}
					}
					catch (Exception e)
					{
						NCaseUI.trace("PJRisClient",
								new StringBuffer().append("failed to parse XTN @").append(msg.getInstancePath()).
																				toString(), 2);
						tmpNum=tmpNum.replace('^', ' ');
						tmpNum=tmpNum.trim();
					}
				}
				// Cuts at the last 'C' that is not at index 0. For example, "555 1234C" becomes
				// "555 1234". A leading 'C' is kept.
				s = "C";
				int j = tmpNum.lastIndexOf(s);
				if (j > 0)
				{
					tmpNum = tmpNum.substring(0,j);
				}
				if (phoneNum.length() > 0)
				{
					phoneNum = (new StringBuffer().append(phoneNum).append(",").append(tmpNum)).toString();
				}
				else
				{
					phoneNum = tmpNum;
				}
			}
		}
		return phoneNum;
	}

	/**
	 * Builds one order header from the ORC segment of record recNo and then merges in the OBR
	 * fields; SIU^S15 messages go to parseSIU instead. Each DICOM tag first looks for a configured
	 * HL7 mapping for the calling facility and message class, and falls back to a fixed ORC or PV1
	 * field only when no mapping exists.
	 */
	protected Hdr parseOrder(Hl7Message msg, int recNo) throws Hl7Exception
	{
		if ("SIU^S15".equals(msg.getMessageClass()))
		{
			return parseSIU(msg, recNo);
		}
		Hdr order = new Hdr();
		String Code = "";
		Hl7Field hf =null;
		String OC = msg.getComponent(recNo, "ORC", 1, 0, 0);
		// A blank order control is treated as "NW".
		if (OC.length() < 1)
		{
			OC="NW";
		}
		String AccNum="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2016]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}

		}
		else
		{
			AccNum =msg.getString(recNo, "PV1", 5);
		}
		if (AccNum.length()>0)
		{
			order.put("[0x0040][0x2016]", AccNum);
		}
		String StudyUid="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0020][0x0010]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			StudyUid = msg.getComponent(recNo, "ORC", 2,0,0 );
		}
		if (StudyUid.length()> 0) order.put("[0x0020][0x0010]", StudyUid);
		String accessionNum = getFillerNumber(order, msg, recNo, msg.getMessageClass());
		order.put("[0x0008][0x0050]", accessionNum);
		String pt1 = msg.getComponent(recNo, "ORC", 4, 0, 0);
		String stat = msg.getString(recNo, "ORC", 5);
		// A blank ORC-5 becomes SCHEDULED or WAITING depending on the ORM.BlankStatusIsScheduled
		// setting, so the status tag is always set.
		if (stat.length() == 0)
		{
			stat = NCaseUI.getBoolean("ORM.BlankStatusIsScheduled") ?
				"SCHEDULED" : "WAITING";
		}
		order.put("[0x0032][0x000a]", stat);
		String pt2 = msg.getString(recNo, "ORC", 6);
		String pt3 = msg.getString(recNo, "ORC", 7);
		// The duration is kept only when both ORC-7 times parse and the gap is between 1 and 7199
		// seconds. For example, 10:00 to 10:30 gives "1800". This reads the first record's ORC,
		// not recNo.
		if (pt3!=null && pt3.length() > 0) {
			long startTime = DateUtil.convertDicomDateTimeToSystemTime(msg.getComponent("ORC", 7,0, 3));
			long endTime = DateUtil.convertDicomDateTimeToSystemTime(msg.getComponent("ORC", 7, 0, 4));
			if (startTime > 0 && endTime > 0) {
				int duration = (int) ((endTime - startTime) / 1000L);
				if (duration > 0 && duration < 7200) {
					order.put("duration", "" + duration);
				}
			}
		}
		String d = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2004]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 9);
		}
		if (d.length()> 0)
		{
			// Values longer than 8 characters are cut to the first 8. An empty value is stored as
			// "0", so the tag is always present.
			if (d.length()> 8)
			{
				order.put("[0x0040][0x2004]", d.substring(0, 8));

			}
			else
			{
				order.put("[0x0040][0x2004]", d);
			}
		}
		else
		{
			order.put("[0x0040][0x2004]", "0");
		}

		d = "";
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2008]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 10);
		}
		order.put("[0x0040][0x2008]", d);
		d = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x1048]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 11);
		}
		order.put("[0x0008][0x1048]", d);
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0032][0x0032]",msg.getMessageClass());
		d = "";
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 15);
		}
		if (d.length() > 0)
		{
			if (d.length() > 8)
			{
				order.put("[0x0032][0x0032]", d.substring(0, 8));
			}
			else
			{
				order.put("[0x0032][0x0032]", d);
			}
		}
		else order.put("[0x0032][0x0032]", "0");
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0090]",msg.getMessageClass());
		String referrer = "", code = "", suffix="";
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				code = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
				// With a mapping, the name and suffix are read from the two components after the
				// mapped code component. Without one, they come from components 0, 1 and 2.
				referrer = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0) + 1);
				suffix = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0) + 2);
			}
			else
			{
				code = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
				referrer = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),1);
				suffix = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),2);
			}
		}
		else
		{
			code = msg.getComponent(recNo, "ORC", 12, 0, 0);
			referrer = msg.getComponent(recNo, "ORC", 12, 0, 1);
			suffix = msg.getComponent(recNo, "ORC", 12, 0, 2);
		}

		if ( suffix.length()>0)
		{
			referrer = (new StringBuffer().append(referrer).append(" ").append(suffix)).toString();
		}
		// If no name component is present, the whole ORC-12 string is used and the code checks are
		// skipped.
		if (referrer.length() < 1)
		{
			referrer = msg.getString(recNo, "ORC", 12);
		}
		else
		{
			// A named referrer with a blank code rejects the whole order unless
			// ris.allow.referrers.without.code is set.
			if ((code.trim().length()< 1) &&
					NCaseUI.getBoolean("ris.allow.referrers.without.code")==false)
			{
				throw new Hl7Exception("Order<" + AccNum +"," + accessionNum +
						"> referrer " + referrer + " has no code @" + msg.getInstancePath());
			}
			//check for referrer code consistency
			int res = checkReferrerConflict(code, referrer);
			// -1 adds the code/name pair. 0 means it is consistent. Any other result is logged,
			// and the stored entry is updated only if the updategp action is enabled. Failures to
			// add or update are logged and do not stop the order.
			switch (res)
			{
				case -1:
					try
					{
						addReferrer(code, referrer, msg.getCallingAE(), msg.getCalledAE());
					}
					catch (Exception e)
					{
						NCaseUI.trace("PJRisClient",
								new StringBuffer().append("parseOrder - gpCheck add reference for ").
								append(code).append(" as ").append(referrer).append(" Failed:").append(e).toString(),
								2);
					}
					break;
				case 0:
					//no problem
					break;
				default:
					NCaseUI.trace("PJRisClient",
							new StringBuffer().append("parseOrder - gpCheck found Inconsistent reference for ").
							append(code).append(" as ").append(referrer).append(" <").
							append(msg.getInstancePath()).append(">").toString(),
							2);
					boolean updateGP = getTakeAction("updategp", msg.getCallingFacApp(),
							msg.getCalledAE(), msg.getMessageClass());
					if (updateGP)
					{
						try
						{
							updateReferrer(code, referrer, msg.getCallingAE(), msg.getCalledAE());
						}
						catch (Exception e)
						{
							NCaseUI.trace("PJRisClient",
									new StringBuffer().append("parseOrder - gpCheck update reference for ").
									append(code).append(" as ").append(referrer).append(" Failed:").append(e).
									append(" <").append(msg.getInstancePath()).append(">").toString(), 2);
						}
					}
			}
		}
		order.put("[0x0008][0x0090]", referrer);
		order.put("Referrer Code", code);
		String comment = msg.getString(recNo, "ORC", 16);
		// Only cancelled or rejected orders copy the ORC-16 comment into the visit status tag.
		if (OC.startsWith("CA") || "REJECTED".equals(OC))
		{
			order.put("[0x0038][0x0008]", comment);  //Visit Status ID
		}
		order.put("[0x0040][0x1400]", comment);  //Requested Procedure Comments
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0032][0x4000]",msg.getMessageClass());
		// Study comments default to ORC-16 only when no mapping is configured for that tag. When a
		// mapping exists, this method does not set the tag.
		if (hf==null)
		{
			order.put("[0x0032][0x4000]", comment);  //Study Comments
		}
		String loc = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0080]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				loc = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				loc = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			loc = msg.getString(recNo,"ORC", 17);
		}
		order.put("[0x0008][0x0080]", loc);
		order.put("[0x0008][0x1070]", msg.getString(recNo, "ORC", 19));
		Hdr obr = parseObservationRequest(recNo, msg, OC);
		// The OBR values are copied last, so they may replace fields set above.
		order.copy(obr);
		return order;
	}

	/**
	 * Handles only S15 events and returns null for any other event type. The status is always set
	 * to "CA".
	 */
	protected Hdr parseSIU(Hl7Message msg, int recNo) throws Hl7Exception
	{
		String evt = msg.getEventType();
		if (!"S15".equals(evt))
		{
			return null;
		}
		Hdr order = new Hdr();
		order.put("[0x0032][0x000a]", "CA");
		String AccNum="";
		Hl7Field hf =null;
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2016]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			// Falls back to SCH-1, then SCH-2 when SCH-1 is empty.
			AccNum =msg.getString(recNo, "SCH", 1);
			if (AccNum.length()< 1)
			{
				AccNum = msg.getString(recNo, "SCH", 2);
			}
		}
		if (AccNum.length()>0)
		{
			order.put("[0x0040][0x2016]", AccNum);
		}
		// With no mapping, the study UID defaults to the value chosen for 0040,2016.
		String StudyUid=AccNum;
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0020][0x0010]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		if (StudyUid.length()> 0) order.put("[0x0020][0x0010]", StudyUid);
		String accessionNum ="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0050]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				accessionNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				accessionNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			accessionNum = msg.getString(recNo, "SCH", 2);
		}
		if (accessionNum.length() > 0) order.put("[0x0008][0x0050]", accessionNum);
		String s = msg.getString(recNo, "SCH", 6);
		if (s.length()>0) order.put("[0x0038][0x0008]", s);
		s =msg.getString(recNo, "SCH", 20);
		if (s.length()> 0) order.put("[0x0008][0x1070]", s);
		s = msg.getString(recNo, "SCH", 22);
		if (s.length()>0) order.put("[0x0008][0x0080]", s);
		return order;
	}


}
