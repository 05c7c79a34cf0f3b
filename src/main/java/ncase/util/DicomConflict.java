package ncase.util;

/**
 * Repository of conflict value levels: based on (tagID, sourceAE, category).
 */

public class DicomConflict
{
	/** no conflict */
	public static final int NONE = 0;
	/** an instance level conflict */	
	public static final int INSTANCE_LEVEL = 1;
	/** a series level conflict */	
	public static final int SERIES_LEVEL = 2;
	/** a study level conflict */
	public static final int STUDY_LEVEL = 3;
	/** For instance, two images from same patient assigned to different study uids */	
	public static final int PATIENT_LEVEL = 4;
	/** Set to one of the above fields with conflict position */
	public int conflictLevel = NONE;


	public static final int CREATE_NEW = 0;
	public static final int USE_FIRST = 1;
	public static final int USE_LAST  = 2;
	public static final int USE_NEWEST    = 3;
	public static final int USE_OLDEST    = 4;
	public static final int USE_LONGEST   = 5;
	public static final int USE_SHORTEST  = 6;
	public static final int USE_HIGHEST   = 7;
	public static final int USE_LOWEST    = 8;
	/** this is a flag, will treat all fields as unique if there is
	 <br>a conflict detected. */
	public static final int IGNORE        = 999;
	
	// action names, indexed by the fix action values above
	public int fixAction = CREATE_NEW;
	public static final String[] actionNames = new String[] {
	  "createnew","usefirst","uselast","usenewest","useoldest","uselongest",
	  "useshortest","usehighest","uselowest","ignore"};
	public String tagID = null;
	public String value = null;
	public String expectedValue = null;
	public long timeOfValue;
	public long timeOfExpectedValue;
	public String sourceAE = null;
	public boolean logFix = true;
	public boolean fixAll = false;

    public DicomConflict(int level, String tagID1, String value1, String expectedValue1,
     long tValue, long tExpected, int fixAction1, String compareAE1, boolean logFix1, boolean fixAll1)
    {
        conflictLevel = level;
        tagID = tagID1;
        value = value1;
        expectedValue = expectedValue1;
        timeOfValue = tValue;
        timeOfExpectedValue = tExpected;
        fixAction = fixAction1;
        sourceAE = compareAE1;
		logFix = logFix1;
		fixAll = fixAll1;
    }


	/**
	 * Given a conflict AET and field tag, return a fix
	 */
	public static DicomConflict getRule(String compareAE, String conflictTagID, int level)
	{
		// user answers
		String tagUserAction = null;
		boolean tagUserLog = true;
		boolean userFixAll = false;

		// A rule for this tag and AE takes precedence; without it the rule for the tag alone is
		// used.
		String template = "DicomConflict" + conflictTagID + "[" + compareAE + "]";
		tagUserAction = NCaseUI.getString(template + ".action");

		if (tagUserAction == null)	{
			template = "DicomConflict" + conflictTagID;
			tagUserAction = NCaseUI.getString(template + ".action");
		}

		int tagAction = CREATE_NEW;
		boolean fixAll = false;
		
		// default if no one cares
		if (tagUserAction == null) {
			if (DicomDict.isDate(conflictTagID) || DicomDict.isTime(conflictTagID))	{
				if ("[0x0008][0x0023]".equals(conflictTagID) ||
				// content date and content time are okay to take NEWEST
				 ("[0x0008][0x0033]".equals(conflictTagID)))  {
					tagAction = USE_NEWEST;
					fixAll = false;
				}
				else  {
					// Other dates and times keep the oldest value across all fields.
					tagAction = USE_OLDEST;
					fixAll = true;
				}
			}
			else if ("[0x0008][0x103e]".equals(conflictTagID) || // series desc
			 "[0x0020][0x4000]".equals(conflictTagID) ||  // img comments
			 "[0x0054][0x0400]".equals(conflictTagID) ||  // img id
			 "[0x0018][0x0015]".equals(conflictTagID)) {   // body part
				tagAction = USE_LAST;
				fixAll = true;
			 }
			 else if ("[0x0020][0x0011]".equals(conflictTagID)) {   // series
				tagAction = USE_LOWEST;
				fixAll = true;
			 }
			else if ("[0x0020][0x0010]".equals(conflictTagID) ||  // study id
			 "[0x0008][0x1030]".equals(conflictTagID) ||  // study desc
			 "[0x0008][0x0050]".equals(conflictTagID)) {   // accession id
				tagAction = USE_FIRST;
				fixAll = true;
			 }
		}


		// overrides
		if (tagUserAction != null)	{
				tagUserLog = (NCaseUI.getBoolean(template + ".log", true));
				userFixAll = (NCaseUI.getBoolean(template + ".fixAll", true));
				fixAll = userFixAll;
				if ("ignore".equalsIgnoreCase(tagUserAction)) {
					tagAction = IGNORE;
				}
				else {
					// The action's index in actionNames is the action code; an unknown name leaves
					// CREATE_NEW.
					for (int j=0; j<actionNames.length; j++) {
						if (actionNames[j].equalsIgnoreCase(tagUserAction)) {
							tagAction = j;
							break;
						}
					}
				}
		}

		// Both timestamps start equal; value and expected value are left null for the caller to
		// fill in.
		long nowish = System.currentTimeMillis();
		return new DicomConflict(
		  level,conflictTagID,null,null,nowish,nowish,tagAction,compareAE,tagUserLog,fixAll);
	}

	public String toString() {
		return "DicomConflict["+tagID+"<"+expectedValue+"@"+timeOfExpectedValue+
		  ","+value+"@"+timeOfValue+">,Action="+fixAction+",FixAll="+fixAll+
		   ",AET="+sourceAE+"]";
	}
	
}
