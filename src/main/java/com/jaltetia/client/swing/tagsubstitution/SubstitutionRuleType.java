/*
 * Models the kinds of tag substitution rule as a closed set of shared instances, each holding an
 * integer level from -1 to 6. The constructor is private, so only the eight constants below ever
 * exist, and every lookup returns one of them or null. RULES and RULE_STRINGS are parallel arrays
 * indexed by level. They let getRuleType(int), getRuleType(String) and toString convert between
 * level, short name and instance.
 */
package com.jaltetia.client.swing.tagsubstitution;

public class SubstitutionRuleType implements Comparable {
	public static final int UNDEFINED_RULE_LEVEL	= -1,
							ALTERNATE_LEVEL			= 0,
							SET_LEVEL				= 1,
							SWAP_LEVEL				= 2,
							SUBSTITUTE_LEVEL		= 3,
							DEFINE_LEVEL			= 4,
							IPP_LEVEL				= 5,
							BVI_LEVEL				= 6;
							
							
	public static final String UNDEFINED_RULE_STRING	= "undefined",
							   ALTERNATE_STRING			= "alt",
							   SET_STRING				= "set",
							   SWAP_STRING				= "swp",
							   SUBSTITUTE_STRING		= "sub",
							   DEFINE_STRING			= "def",
							   IPP_STRING				= "ipp",
							   BVI_STRING				= "bvi";
	
							
	public static final SubstitutionRuleType UNDEFINED 		= new SubstitutionRuleType(UNDEFINED_RULE_LEVEL),
											 ALT			= new SubstitutionRuleType(ALTERNATE_LEVEL),
											 SET			= new SubstitutionRuleType(SET_LEVEL),
											 SWAP			= new SubstitutionRuleType(SWAP_LEVEL),
											 SUB			= new SubstitutionRuleType(SUBSTITUTE_LEVEL),
											 DEF			= new SubstitutionRuleType(DEFINE_LEVEL),
											 IPP			= new SubstitutionRuleType(IPP_LEVEL),
											 BVI			= new SubstitutionRuleType(BVI_LEVEL);
	
	/**
	 * Each entry's position must equal its level, because getRuleType(int) indexes this array with
	 * the level; UNDEFINED is not in it.
	 */
	private static final SubstitutionRuleType[] RULES			= { ALT, SET, SWAP, SUB, DEF, IPP, BVI };
												
	/**
	 * Kept in the same order as RULES, so index i holds the name of the rule whose level is i.
	 */
	private static final String[] RULE_STRINGS 	= { ALTERNATE_STRING, SET_STRING, SWAP_STRING, SUBSTITUTE_STRING, DEFINE_STRING, IPP_STRING, BVI_STRING };
	
	
	public static final SubstitutionRuleType getRuleType(int ruleNumber) {
		if (ruleNumber == UNDEFINED_RULE_LEVEL)
			return UNDEFINED;
		
		// Any other number, such as 7 or -2, falls through to null.
		if ((ruleNumber >= ALTERNATE_LEVEL) && (ruleNumber < RULES.length))
			return RULES[ruleNumber];
			
		return null;
	}
	
	public static final SubstitutionRuleType getRuleType(String ruleName) {
		if (null == ruleName)
			return null;
					
		if (ruleName.equals(UNDEFINED_RULE_STRING))
			return UNDEFINED;
		
		// A match at index i is turned into an instance through the level lookup; for example
		// "swp" matches at 2 and gives SWAP, while an unknown name gives null.
		for (int i=0; i<RULE_STRINGS.length; ++i)
			if (ruleName.equals(RULE_STRINGS[i]))
				return getRuleType(i);
				
		return null;
	}
	
	private int mRule;
	
	private SubstitutionRuleType(int rule) {
		mRule = rule;
	}
	
	public String toString() {
		if (mRule == UNDEFINED_RULE_LEVEL)
			return UNDEFINED_RULE_STRING;
		else
			return RULE_STRINGS[mRule];
	}
	
	/**
	 * Compares by level only; any argument that is not a SubstitutionRuleType, null included,
	 * gives false.
	 */
	public boolean equals(Object obj) {
		return obj instanceof SubstitutionRuleType && mRule == ((SubstitutionRuleType)obj).mRule;
	}
	
	/**
	 * Orders by level, so UNDEFINED sorts before ALT; an argument of another type throws
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		int objRule = ((SubstitutionRuleType)obj).mRule;
		
		if (mRule == objRule)
			return 0;
		else if (mRule < objRule)
			return -1;
		else
			return 1;
	}
	
	public int getRuleType() {
		return mRule;
	}
	
	/**
	 * Returns a fresh array of the seven names, without "undefined", so callers can change it
	 * without touching RULE_STRINGS.
	 */
	public static String[] getRuleTypes() {
		String[] ruleStrings = new String[RULES.length];
		for (int i=0; i<ruleStrings.length; ++i)
			ruleStrings[i] = RULE_STRINGS[i];
			
		return ruleStrings;
	}
}
