/*
 * A SET rule copied from a parsed rule; its value stays empty until setValue gives one.
 */
package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public  class SetSubstitutionRule extends SubstitutionRule{

  protected SetSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.SET);
    setValue("");
  }
}
