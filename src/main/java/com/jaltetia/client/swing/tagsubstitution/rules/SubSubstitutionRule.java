package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public class SubSubstitutionRule extends AltSubstitutionRule{

  protected SubSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    // Replaces the ALT type set by the parent constructor, which must run first.
    setRuleType(SubstitutionRuleType.SUB);
  }

  /**
   * Returns the subList.
   */
  public String[] getSubList() {
    // Sub values share the alt list, so they are split and joined with commas in the same way.
    return super.getAltList();
  }

  /**
   * Sets the subList.
   * @param subList The subList to set.
   */
  public void setSubList(String[] subList) {
    super.setAltList(subList);
  }
}
