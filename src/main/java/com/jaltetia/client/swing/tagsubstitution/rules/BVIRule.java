/*
 * Turns a parsed rule into a BVI rule that keeps its tag, ae, direction and conditions.
 */
package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public  class BVIRule extends SubstitutionRule{

  protected BVIRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.BVI);
    setValue("");
  }
}
