package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

import ncase.util.StringUtil;

/**
 * ALT rule - tag[ae].[cond].![ncond].alt.in=value1,value2,...
 */
public class AltSubstitutionRule extends SubstitutionRule{

  /**
   * Returns the altList.
   */
  public String[] getAltList() {
    return altList;
  }

  /**
   * Sets the altList.
   * @param altList The altList to set.
   */
  public void setAltList(String[] altList) {
    this.altList = altList;
  }

  // The list of alerternative values.
  private String[] altList;

  public AltSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.ALT);
    // Starts empty so getValue returns "" rather than failing before setValue is called.
    altList = new String[0];
  }

  /**
   * Returns the alternative values joined with commas.
   */
  @Override
  public String getValue() {
    StringBuffer sb = new StringBuffer();
    for (int j = 0; j < altList.length; j++) {
      // Adds a comma only between items, so {"a","b"} gives "a,b" with no trailing comma.
      if (sb.length() > 0){
        sb.append(",");
      }
      sb.append(altList[j]);
    }
    return sb.toString();
  }

  /**
   * Splits a comma separated value into the alternative values.
   */
  @Override
  public void setValue(String value) {
    // The split list replaces the whole list; getValue joins it back with commas.
    altList = StringUtil.splitDelimitedString(value, ",");
  }

}
